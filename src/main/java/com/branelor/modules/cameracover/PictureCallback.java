/*
 * Receives each picture cameraView takes in camera mode and starts decoding the current cover,
 * carrying the picture's bytes in a CapturedPhotoCallback.
 */
package com.branelor.modules.cameracover;

import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.PictureResult;

class PictureCallback extends CameraListener {
    PictureCallback(CameraCoverActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPictureTaken(PictureResult result) {
        this.activity.decodeCover(new CapturedPhotoCallback(this, result.getData()));
    }

    final CameraCoverActivity activity;
}
