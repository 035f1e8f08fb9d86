/*
 * Shows a full-screen, portrait-locked camera preview (or a chosen gallery image) with a swipeable
 * pager of cover images, and saves a result when the button is pressed. The button disables itself
 * and calls capture. In gallery mode, capture calls decodeCover with a GalleryCoverCallback at
 * once. In camera mode it takes a picture, and PictureCallback passes that picture to decodeCover
 * with a CapturedPhotoCallback. decodeCover loads the cover on the current page as a Bitmap on a
 * worker thread; the callbacks move back to the UI thread and call saveCover, which runs an
 * ImageSaveTask and finishes with the new file path under "IMAGE_PATH".
 */
package com.branelor.modules.cameracover;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.branelor.BaseActivity;
import com.branelor.R;
import com.branelor.util.OrientationUtil;
import com.branelor.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class CameraCoverActivity extends BaseActivity {

    /**
     * Cover entries from the EXTRA_CAMERA_COVERS extra, one per pager page; each is passed through
     * CoverFiles.resolveCoverPath before Glide loads it, both for its page and in decodeCover.
     */
    private ArrayList<String> covers = new ArrayList<>();
    FloatingActionButton takePictureButton = null;
    private RequestManager glideRequests;
    private ViewPager viewPager;
    /**
     * Target size for the cover Bitmap in decodeCover; onCreate overwrites both with the pager's
     * size.
     */
    private int viewWidth = 100;
    private int viewHeight = 100;
    private String imageGalleryPath;
    /**
     * Set when the gallery-image extra is non-empty; it picks the gallery branch both in onCreate
     * and in capture.
     */
    private boolean fromGallery = false;
    CameraView cameraView;
    ImageView coverSurface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        lockOrientation();

        setContentView(R.layout.camera_cover_overlay);

        cameraView = findViewById(R.id.camera);

        ActionBar supportAB = getSupportActionBar();
        if (supportAB != null) {
            supportAB.hide();
        }

        glideRequests = Glide.with(this);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            ArrayList<String> coversArrayList = extras.getStringArrayList(
                    CameraCoverFragment.EXTRA_CAMERA_COVERS);
            if (coversArrayList != null) {
                covers = coversArrayList;
            }
            imageGalleryPath = extras.getString(CameraCoverFragment.EXTRA_IMAGE_GALLERY_IMAGE);
            if (!TextUtils.isEmpty(imageGalleryPath)) {
                fromGallery = true;
            }
        }

        viewPager = findViewById(R.id.cover_view_pager);
        takePictureButton = findViewById(R.id.take_picture_button);

        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so a second press can't start another decode while one runs;
                // CapturedPhotoRunnable, CoverLoadRunnable and saveCover's directory failure turn
                // it back on.
                takePictureButton.setEnabled(false);
                capture(imageGalleryPath);
            }
        });

        ImageButton switchCameraButton = findViewById(R.id.sc_switch_camera);

        // With a single camera there is nothing to toggle to, so the switch button is hidden
        // instead of wired.
        if (Camera.getNumberOfCameras() == 1) {
            switchCameraButton.setVisibility(View.INVISIBLE);
        } else {
            switchCameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cameraView.toggleFacing();
                }
            });
        }

        // In gallery mode the preview is not bound to this lifecycle and no picture listener is
        // added; the chosen image is shown in coverSurface instead.
        if (fromGallery) {
            switchCameraButton.setVisibility(View.INVISIBLE);

            coverSurface = findViewById(R.id.cover_surface);
            glideRequests.load(imageGalleryPath).into(coverSurface);
            coverSurface.setVisibility(View.VISIBLE);
        } else {
            // Binding to the lifecycle lets the camera view open and close with this activity;
            // pictureCallback then receives each taken picture.
            cameraView.setLifecycleOwner(this);
            cameraView.addCameraListener(pictureCallback);
            glideRequests.load(
                    R.drawable.ic_cameracover_camera)
                    .into(takePictureButton);
        }

        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Pages are built on demand, one CoverPageFragment per covers entry; getCount ties
                // the page count to covers.size(), so an empty list gives an empty pager.
                return CoverPageFragment.newInstance(CoverFiles.resolveCoverPath(covers.get(position)));
            }

            @Override
            public int getCount() {
                return covers.size();
            }
        });

        viewWidth = viewPager.getWidth();
        viewHeight = viewPager.getHeight();

        // cancelled unless a cover gets saved
        setResult(Activity.RESULT_CANCELED);
    }

    private void lockOrientation() {
        // stay in reverse portrait if the screen is already there, otherwise lock to portrait
        if (OrientationUtil.getScreenOrientation() == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private static final String TAG = "CameraCoverActivity";

    /**
     * Both modes end in decodeCover; camera mode just goes through takePicture first and reaches
     * it from PictureCallback.onPictureTaken.
     */
    private void capture(String imageGalleryPath) {
        if (fromGallery) {
            decodeCover(new GalleryCoverCallback(this, imageGalleryPath));
        } else {
            cameraView.takePicture();
        }
    }

    interface BitmapCallback {
        void onBitmapDecoded(Bitmap b);
    }

    CameraListener pictureCallback = new PictureCallback(this);

    /**
     * Reads the selected page on the calling thread, then decodes that cover with Glide off the
     * main thread. With no covers there is nothing to load, and the callback gets null.
     */
    final void decodeCover(final BitmapCallback callback) {
        int currentPosition = viewPager.getCurrentItem();
        // Example: covers ["a", "b"] with page 1 showing gives resolveCoverPath("b"); an empty
        // list gives null without indexing.
        final String path = covers.isEmpty() ? null : CoverFiles.resolveCoverPath(covers.get(currentPosition));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap b = null;
                // The override asks Glide for a Bitmap of viewWidth by viewHeight, the pager size
                // read in onCreate.
                RequestBuilder<Bitmap> bitmapF = glideRequests.asBitmap()
                        .apply(RequestOptions.overrideOf(viewWidth, viewHeight));
                bitmapF.load(path);
                // get() blocks this worker thread, not the UI thread; on interruption or a failed
                // load b stays null and the callback still runs with null, which both callbacks
                // treat as a failed load.
                Future<Bitmap> future = bitmapF.submit();
                try {
                    b = future.get();
                } catch (InterruptedException | ExecutionException e) {
                    Log.e(TAG, "Decode bitmap", e);
                }
                if (callback != null) {
                    callback.onBitmapDecoded(b);
                }
            }
        });
        t.start();
    }

    /**
     * jpegData is the camera picture (null in gallery mode), path the gallery image (null in
     * camera mode), bmp the decoded cover, and width and height the size of the preview or gallery
     * view; all go to ImageSaveTask as given.
     */
    final void saveCover(byte[] jpegData, String path, Bitmap bmp, int width, int height) {
        File coverDir = new File(CoverFiles.COVERS_DIRECTORY);
        if (!coverDir.exists()) {
            // If the covers directory can't be made, this returns with the button on again, so the
            // user can retry, and the result still cancelled.
            if (!coverDir.mkdirs()) {
                takePictureButton.setEnabled(true);
                ToastUtil.show(this, R.string.cameracover_save_failed);
                return;
            }
        }

        // A new file path in the covers directory; on success this is what the caller gets back as
        // IMAGE_PATH.
        final String outputStoragePath = CoverFiles.createImagePath(CoverFiles.COVERS_DIRECTORY);

        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage(getResources().getString(R.string.cameracover_save_message));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        ImageSaveTask saveTask = new ImageSaveTask(outputStoragePath, jpegData, path, bmp, width, height);
        saveTask.setListener(new ImageSaveTask.SaveListener() {
            @Override
            public void onSaveFinished(int res) {
                progressDialog.dismiss();
                // Failures only show a toast, and the activity still finishes below with the
                // cancelled result set in onCreate; only a RESULT_OK code sets RESULT_OK with the
                // path, and any other code sets RESULT_CANCELED.
                if (res == ImageSaveTask.RESULT_SAVE_FAILED) {
                    ToastUtil.show(CameraCoverActivity.this, R.string.cameracover_save_failed);
                } else if (res == ImageSaveTask.RESULT_OUT_OF_MEMORY) {
                    ToastUtil.show(CameraCoverActivity.this, R.string.cameracover_out_of_memory);
                } else {
                    if (res == Activity.RESULT_OK) {
                        Intent intent = new Intent();
                        intent.putExtra("IMAGE_PATH", outputStoragePath);
                        CameraCoverActivity.this.setResult(Activity.RESULT_OK, intent);
                    } else {
                        CameraCoverActivity.this.setResult(Activity.RESULT_CANCELED);
                    }
                }
                CameraCoverActivity.this.finish();
            }

            @Override
            public void onSaveStarted() {
                progressDialog.show();
            }
        });
        // onSaveStarted shows the dialog; onSaveFinished dismisses it and finishes the activity on
        // every outcome.
        saveTask.execute();
    }

}
