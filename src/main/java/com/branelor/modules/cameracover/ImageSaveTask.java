/*
 * Combines a photo and a cover bitmap into one image and writes it to outputPath as a JPEG on a
 * new thread. The photo comes from jpegData when that is non-null, otherwise from the file at
 * path. execute reports onSaveStarted at once, runs save on the worker thread, then posts
 * onSaveFinished with RESULT_OK, RESULT_SAVE_FAILED or RESULT_OUT_OF_MEMORY to the main looper.
 * setListener has to be called before execute.
 */
package com.branelor.modules.cameracover;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.branelor.util.BitmapUtil;

/**
 * Draws the photo, from JPEG data or from an image file, with the cover over it, and writes the
 * result as a JPEG off the UI thread. The listener hears of it on the UI thread.
 */
class ImageSaveTask {

    /**
     * Counting from RESULT_FIRST_USER keeps these codes apart from Activity.RESULT_OK and
     * RESULT_CANCELED.
     */
    static final int RESULT_SAVE_FAILED = Activity.RESULT_FIRST_USER;
    static final int RESULT_OUT_OF_MEMORY = Activity.RESULT_FIRST_USER + 1;

    interface SaveListener {
        void onSaveStarted();

        void onSaveFinished(int result);
    }

    private final String outputPath;
    private final byte[] jpegData;
    private final String path;
    private final Bitmap cover;
    private final int width;
    private final int height;
    private SaveListener listener;

    ImageSaveTask(String outputPath, byte[] jpegData, String path, Bitmap cover, int width, int height) {
        this.outputPath = outputPath;
        this.jpegData = jpegData;
        this.path = path;
        this.cover = cover;
        this.width = width;
        this.height = height;
    }

    void setListener(SaveListener listener) {
        this.listener = listener;
    }

    /** Called on the UI thread. */
    void execute() {
        listener.onSaveStarted();
        // The handler is bound to the main looper here, so onSaveFinished runs on the UI thread
        // whatever thread ran save.
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int result = save();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSaveFinished(result);
                    }
                });
            }
        }).start();
    }

    private int save() {
        try {
            Bitmap photo = jpegData != null
                    ? BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length)
                    : BitmapFactory.decodeFile(path);
            if (photo == null) {
                return RESULT_SAVE_FAILED;
            }
            int w = width;
            int h = height;
            // A zero width or height means keep the photo's own size: width 0 and height 1080 with
            // a 600×800 photo gives 600×800.
            if (w == 0 || h == 0) {
                w = photo.getWidth();
                h = photo.getHeight();
            }
            Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            Rect bounds = new Rect(0, 0, w, h);
            // With a null source rect, both bitmaps are scaled into the same w×h bounds. The cover
            // is drawn second, so it covers the photo wherever it is opaque.
            canvas.drawBitmap(photo, null, bounds, null);
            canvas.drawBitmap(cover, null, bounds, null);
            return BitmapUtil.saveBitmap(result, Bitmap.CompressFormat.JPEG, outputPath)
                    ? Activity.RESULT_OK : RESULT_SAVE_FAILED;
        } catch (OutOfMemoryError e) {
            return RESULT_OUT_OF_MEMORY;
        }
    }
}
