/*
 * Runs on the UI thread after the cover for a gallery image is decoded, and calls saveCover with
 * the gallery path and coverSurface's size.
 */
package com.branelor.modules.cameracover;

import android.graphics.Bitmap;

import com.branelor.R;
import com.branelor.util.ToastUtil;

class CoverLoadRunnable implements Runnable {
    CoverLoadRunnable(GalleryCoverCallback callback, Bitmap b) {
        this.galleryCallback = callback;
        this.bitmap = b;
    }

    @Override
    public void run() {
        // A failed decode and a missing gallery path each turn the button back on and show a
        // different toast, so the user can try again; the decode check comes first.
        if (this.bitmap == null) {
            this.galleryCallback.activity.takePictureButton.setEnabled(true);
            ToastUtil.show(this.galleryCallback.activity, R.string.cameracover_failed_to_load_cover);
            return;
        } else if (this.galleryCallback.imagePath == null) {
            this.galleryCallback.activity.takePictureButton.setEnabled(true);
            ToastUtil.show(this.galleryCallback.activity, R.string.common_error_with_message);
            return;
        } else {
            this.galleryCallback.activity.saveCover(null, this.galleryCallback.imagePath, this.bitmap, this.galleryCallback.activity.coverSurface.getWidth(), this.galleryCallback.activity.coverSurface.getHeight());
            return;
        }
    }

    final GalleryCoverCallback galleryCallback;
    final Bitmap bitmap;
}
