/*
 * Lets one Int act as a Glide cache key, compared by value.
 */
package com.branelor.widget.cachekey

import com.bumptech.glide.load.Key
import java.nio.ByteBuffer
import java.security.MessageDigest

class IntKey(private val value: Int) : Key {

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // Digests all 32 bytes: the Int's four big-endian bytes, then 28 zeros.
        messageDigest.update(ByteBuffer.allocate(32).putInt(value).array())
    }

    override fun equals(other: Any?): Boolean {
        return other is IntKey && value == other.value
    }

    override fun hashCode(): Int {
        return value
    }
}
