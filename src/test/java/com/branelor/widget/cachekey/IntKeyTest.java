/*
 * Checks that IntKey equality and hash follow the wrapped int, and that updateDiskCacheKey feeds
 * the digest a 32-byte array holding the int big-endian, followed by zeros.
 */
package com.branelor.widget.cachekey;

import org.junit.Test;

import java.security.MessageDigest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class IntKeyTest {

    @Test
    public void equalValuesMakeEqualKeysAndTheDigestIsThe32ByteArray() throws Exception {
        assertEquals(new IntKey(7), new IntKey(7));
        assertEquals(new IntKey(7).hashCode(), new IntKey(7).hashCode());
        assertNotEquals(new IntKey(7), new IntKey(8));

        MessageDigest fromKey = MessageDigest.getInstance("SHA-256");
        // Each byte of 0x01020304 differs, so a reversed byte order would produce a different
        // digest.
        new IntKey(0x01020304).updateDiskCacheKey(fromKey);
        byte[] expected = new byte[32];
        expected[0] = 1;
        expected[1] = 2;
        expected[2] = 3;
        expected[3] = 4;
        // Array length counts too, so an update of only four bytes would fail.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(expected), fromKey.digest());
    }
}
