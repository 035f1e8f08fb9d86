package com.branelor.modules.cameracover;

import com.otaliastudios.cameraview.CameraListener;

/**
 * Takes each captured photo and starts decoding the current cover to combine with it.
 */
class PictureCallback extends CameraListener {
    PictureCallback(CameraCoverActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPictureTaken(byte[] jpeg) {
        this.activity.decodeCover(new CapturedPhotoCallback(this, jpeg));
    }

    final CameraCoverActivity activity;
}
