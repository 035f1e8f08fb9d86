/*
 * Runs on the UI thread after the cover for a camera picture is decoded: it re-enables the button,
 * shows a toast if the cover Bitmap is null, and otherwise calls saveCover with the JPEG bytes and
 * the preview size.
 */
package com.branelor.modules.cameracover;

import android.graphics.Bitmap;

import com.branelor.R;
import com.branelor.util.ToastUtil;

class CapturedPhotoRunnable implements Runnable {
    CapturedPhotoRunnable(CapturedPhotoCallback callback, Bitmap b) {
        this.photoCallback = callback;
        this.bitmap = b;
    }

    @Override
    public void run() {
        this.photoCallback.pictureCallback.activity.takePictureButton.setEnabled(true);

        if (this.bitmap == null) {

            ToastUtil.show(this.photoCallback.pictureCallback.activity, R.string.cameracover_failed_to_load_cover);
            return;
        }

        this.photoCallback.pictureCallback.activity.saveCover(this.photoCallback.jpeg, null, this.bitmap,
                this.photoCallback.pictureCallback.activity.cameraView.getWidth(), this.photoCallback.pictureCallback.activity.cameraView.getHeight());

        // The preview is closed only after saveCover has returned.
        this.photoCallback.pictureCallback.activity.cameraView.close();
    }

    final CapturedPhotoCallback photoCallback;
    final Bitmap bitmap;
}
