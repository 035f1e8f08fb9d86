/*
 * Keeps the gallery image path for gallery mode and moves the decoded cover from decodeCover's
 * worker thread to the UI thread through CoverLoadRunnable.
 */
package com.branelor.modules.cameracover;

import android.graphics.Bitmap;

class GalleryCoverCallback implements CameraCoverActivity.BitmapCallback {
    GalleryCoverCallback(CameraCoverActivity activity, String imagePath) {
        this.activity = activity;
        this.imagePath = imagePath;
    }

    @Override
    public void onBitmapDecoded(Bitmap b) {
        activity.runOnUiThread(new CoverLoadRunnable(this, b));
    }

    final CameraCoverActivity activity;
    final String imagePath;
}
