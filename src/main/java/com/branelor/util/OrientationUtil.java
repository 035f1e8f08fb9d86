/*
 * Works out the ActivityInfo orientation constant for the way the screen is held now, from the
 * application context, so no activity is needed.
 */
package com.branelor.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

import com.branelor.App;

public final class OrientationUtil {

    private OrientationUtil() {
    }

    /**
     * The ActivityInfo.SCREEN_ORIENTATION_* constant of the screen's current orientation, from the
     * configuration's orientation and the display's rotation.
     */
    public static int getScreenOrientation() {
        Context context = App.getAppContext();
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        // A rotation of 180 or 270 counts as reversed: a landscape configuration with ROTATION_270
        // gives SCREEN_ORIENTATION_REVERSE_LANDSCAPE, and with ROTATION_90 gives
        // SCREEN_ORIENTATION_LANDSCAPE.
        boolean reversed = rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return reversed ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
        // Any configuration that is not portrait, undefined included, is treated as landscape.
        return reversed ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }
}
