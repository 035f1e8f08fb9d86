/*
 * Carries a camera picture's JPEG bytes through decodeCover and, once the cover Bitmap is ready on
 * the worker thread, posts a CapturedPhotoRunnable to the activity's UI thread.
 */
package com.branelor.modules.cameracover;

import android.graphics.Bitmap;

class CapturedPhotoCallback implements CameraCoverActivity.BitmapCallback {
    CapturedPhotoCallback(PictureCallback pictureCallback, byte[] jpeg) {
        this.pictureCallback = pictureCallback;
        this.jpeg = jpeg;
    }

    @Override
    public void onBitmapDecoded(Bitmap b) {
        pictureCallback.activity.runOnUiThread(new CapturedPhotoRunnable(this, b));
    }

    final PictureCallback pictureCallback;
    final byte[] jpeg;
}
