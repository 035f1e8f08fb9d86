/*
 * Writes a Bitmap to a file at quality 90 in the given format. When the file cannot be opened or
 * written it logs the error and returns false.
 */
package com.branelor.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapUtil {

    private BitmapUtil() {
    }

    /** Writes bitmap to path in that format; true when written. */
    public static boolean saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // A false from compress, for a failed encode, is passed on as it is.
            return bitmap.compress(format, 90, out);
        } catch (IOException e) {
            Log.e("BitmapUtil", "save " + path, e);
            return false;
        }
    }
}
