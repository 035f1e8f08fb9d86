/*
 * Lists a page's saved covers and adds new ones through CameraCoverActivity. The list lives in
 * SharedPreferences named by the page id, as one string of paths each followed by "|"; loadCovers
 * reads it into covers, and every change updates covers, the adapter and storage together so the
 * two lists stay index-aligned. The pick dialog leads to the camera after a camera permission
 * check, or to the gallery after a storage permission check; a picked image is decoded on a worker
 * thread, copied as a JPEG into the covers directory and opened in CameraCoverActivity in gallery
 * mode. Whatever CameraCoverActivity returns under "IMAGE_PATH" is appended; tapping a cover opens
 * CoverViewerFragment.
 */
package com.branelor.modules.cameracover;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.branelor.App;
import com.branelor.BaseFragment;
import com.branelor.FragmentInfo;
import com.branelor.PageInfo;
import com.branelor.R;
import com.branelor.util.BitmapUtil;
import com.branelor.util.DialogUtil;
import com.branelor.util.PermissionUtil;
import com.branelor.util.ToastUtil;
import com.branelor.util.UriUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraCoverFragment extends BaseFragment implements CoverAdapter.CoverActionListener {

    /**
     * Keys under which onCoverSelected passes the cover list and the tapped index to
     * CoverViewerFragment.
     */
    static final String COVERS_ARRAY_IDENTIFIER = "COVERS_ARRAY_IDENTIFIER";
    static final String COVERS_INITIAL_INDEX_IDENTIFIER = "COVERS_INITIAL_INDEX_IDENTIFIER";
    /**
     * Names the SharedPreferences file holding the covers; initViews replaces it with the PAGE_ID
     * argument whenever arguments exist, and onCoverSelected uses it to look up the page.
     */
    private String pageId = "pageId";
    protected static final String COVERS_LIST_KEY = "COVERS_LIST_KEY";

    /**
     * Request codes: the gallery pick, the activity launched for the camera, and the activity
     * launched with a copied gallery image; onActivityResult handles the last two alike.
     */
    private static final int IMAGE_PICKER_SELECT = 1003;
    private static final int CAMERA_CAPTURE = 1001;
    private static final int IMAGE_PICKER_CAPTURE = 1002;

    /**
     * The user's saved cover paths, filled by loadCovers and kept in the same order as the
     * adapter's items.
     */
    private ArrayList<String> covers;
    private CoverAdapter adapter;
    private RequestManager glideRequests;
    /**
     * Forwarded to CoverViewerFragment; stays empty unless the EMAIL_TO_SEND argument is set.
     */
    private String emailToSend = "";

    private View rootView = null;

    /**
     * Cover entries from the EXTRA_CAMERA_COVERS argument, passed unchanged to CameraCoverActivity
     * as its pager pages; separate from the saved covers.
     */
    private ArrayList<String> coversArray = new ArrayList<>();
    public static final String EXTRA_IMAGE_GALLERY_IMAGE = "EXTRA_IMAGE_GALLERY_IMAGE";
    public static final String EXTRA_CAMERA_COVERS = "EXTRA_CAMERA_COVERS_ARRAY";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        glideRequests = Glide.with(this);

        rootView = inflater
                .inflate(R.layout.camera_cover_activity, parent, false);
        // initViews reads rootView, so it must run after inflation.
        initViews();

        return rootView;
    }

    protected void initViews() {
        Bundle args = getArguments();
        if (args != null) {
            ArrayList<String> coversArrayList = args.getStringArrayList(EXTRA_CAMERA_COVERS);
            if (coversArrayList != null) {
                coversArray = coversArrayList;
            }

            String emailToSend1 = args.getString("EMAIL_TO_SEND");
            if (emailToSend1 != null) {
                emailToSend = emailToSend1;
            }

            pageId = args.getString("PAGE_ID");
        }

        // Sets covers. If getActivity() is null here, covers stays null and the loop below throws.
        loadCovers();
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(llm);

        // use this option to have fixed size elements
        recyclerView.setHasFixedSize(true);

        // Add a divider between elements
        if (getContext() != null) {
            recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        }

        // use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        // This manager replaces llm set above, so the list uses a vertical LinearLayoutManager.
        recyclerView.setLayoutManager(layoutManager);

        Button takePictureButton = (Button) rootView.findViewById(R.id.take_picture_button);

        // specify an adapter
        List<Map<String, String>> dataSet = new ArrayList<>();
        // Each path becomes an item map with "title" set to the file name and "imagePath" to the
        // full path; e.g. "/c/a.jpg" gives title "a.jpg".
        for (int i = 0; i < covers.size(); i++) {
            String path = covers.get(i);
            Map<String, String> data = new HashMap<>();
            File file = new File(path);
            data.put("title", file.getName());
            data.put("imagePath", path);
            dataSet.add(data);
        }
        adapter = new CoverAdapter(dataSet, glideRequests, this);
        recyclerView.setAdapter(adapter);

        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPickDialog();
            }
        });
    }

    private void showPickDialog() {
        if (getContext() != null) {
            // The order in which items are added sets the click index: 0 is the gallery entry and
            // 1 the camera entry, as handled below.
            final ArrayAdapter<String> items = new ArrayAdapter<>(getContext(), android.R.layout.select_dialog_item);
            items.add(getString(R.string.photoeffect_button_gallery));
            items.add(getString(R.string.photoeffect_button_camera));

            AlertDialog.Builder pickDialog = new AlertDialog.Builder(getActivity());
            pickDialog.setTitle(R.string.photoeffect_button_choose_photo).setAdapter(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        checkStoragePermission();
                    } else if (which == 1) {
                        openCamera();
                    }
                }
            });
            pickDialog.show();
        }
    }

    private static final int PERM_REQ_CG_READ_EXTSTORAGE = 32;

    private void checkStoragePermission() {
        // When PermissionUtil says no runtime request is needed, or there is no activity, the
        // gallery opens at once; otherwise a missing permission triggers a request, and
        // onRequestPermissionsResult opens the gallery on grant.
        if (PermissionUtil.shouldRequestPermissions() && getActivity() != null) {
            boolean has = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (!has) {
                PermissionUtil.requestPermission(CameraCoverFragment.this,
                        PERM_REQ_CG_READ_EXTSTORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        new int[]{R.string.cameracover_permission_read_storage_rational,
                                R.string.cameracover_permission_read_storage_toast});
            } else {
                pickFromGallery();
            }
        } else {
            pickFromGallery();
        }
    }

    private void pickFromGallery() {
        // ACTION_PICK over the external image collection; the chosen content Uri comes back in
        // onActivityResult under IMAGE_PICKER_SELECT.
        Intent imagePickIntent = new Intent(Intent.ACTION_PICK);
        imagePickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(imagePickIntent, IMAGE_PICKER_SELECT);
    }

    private void loadCovers() {
        Context context = getActivity();
        // With no activity, covers is left as it was.
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(pageId, Context.MODE_PRIVATE);
            String savedCovers = sp.getString(COVERS_LIST_KEY, "");
            // split takes a regex, so the bar is escaped; trailing empty parts are dropped and
            // empty ones skipped, e.g. "a.jpg|b.jpg|" gives [a.jpg, b.jpg] and a missing value ""
            // gives an empty list.
            String[] coversArray = savedCovers.split("\\|");
            covers = new ArrayList<>();
            for (String cover : coversArray) {
                if (cover.length() > 0) {
                    covers.add(cover);
                }
            }
        }
    }

    private void saveCovers() {
        Context context = getActivity();
        if (context != null) {
            StringBuilder coverBuilder = new StringBuilder();
            // Every path is followed by "|", e.g. [a.jpg, b.jpg] becomes "a.jpg|b.jpg|", which
            // loadCovers reads back unchanged; apply writes in the background.
            for (int i = 0; i < covers.size(); i++) {
                coverBuilder.append(covers.get(i));
                coverBuilder.append("|");
            }
            SharedPreferences sp = context.getSharedPreferences(pageId, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(COVERS_LIST_KEY, coverBuilder.toString());
            editor.apply();
        }
    }

    @Override
    public void onCoverDeleteRequested(final int position) {
        // Not cancelable, so only Yes or No closes the prompt; Yes acts on the adapter item at the
        // position given when the prompt opened.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.cameracover_delete_prompt_message)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The file is deleted before the entry: if it exists but can't be deleted,
                        // the entry stays in the list; if it is already gone, only the entry is
                        // removed.
                        Map<String, String> cover = adapter.getItem(position);
                        String imagePath = cover.get("imagePath");
                        File file = new File(imagePath);
                        if (file.exists()) {
                            boolean deleted = file.delete();
                            if (deleted) {
                                removeCover(position);
                                return;
                            }
                        } else {
                            removeCover(position);
                        }
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onCoverSelected(int position) {
        Bundle bundle = new Bundle();
        // A copy, so the viewer's bundle doesn't share the fragment's covers list.
        bundle.putStringArrayList(COVERS_ARRAY_IDENTIFIER, new ArrayList<>(covers));
        bundle.putInt(COVERS_INITIAL_INDEX_IDENTIFIER, position);
        bundle.putString("EMAIL_TO_SEND", emailToSend);

        PageInfo page = App.appInfo.getPages().get(pageId);
        // Sharing is allowed unless the page parameter is "no", in any letter case. A missing
        // page or parameter allows it.
        bundle.putBoolean("allowSharingAndroid", page == null || !page.getParameters().containsKey("allowSharingAndroid") ||
                !page.getParameters().get("allowSharingAndroid").equalsIgnoreCase("no"));

        FragmentInfo info = new FragmentInfo(CoverViewerFragment.class.getName(), bundle);
        App.openFragment(info, this);
    }

    /**
     * Returns true only when the camera permission is missing and a request has just been started,
     * so openCamera stops and onRequestPermissionsResult reopens the camera on grant; false means
     * go ahead.
     */
    private boolean checkCameraPermission() {
        if (PermissionUtil.shouldRequestPermissions() && getActivity() != null) {
            boolean hasPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            if (!hasPermission) {
                // The request code passed here must match the one checked in
                // onRequestPermissionsResult.
                PermissionUtil.requestPermission(CameraCoverFragment.this,
                        31,
                        Manifest.permission.CAMERA,
                        new int[]{R.string.cameracover_permission_rational,
                                R.string.cameracover_permission_required_toast});
            }
            return !hasPermission;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each grant shows a toast and resumes the action that asked for the permission; each
        // denial shows the denied dialog after a 400 ms delay, and only if the fragment still has
        // an activity by then.
        if (requestCode == 31) {
            if (PermissionUtil.isPermissionGranted(permissions, grantResults, Manifest.permission.CAMERA)) {
                Toast.makeText(getActivity(), R.string.common_permission_granted, Toast.LENGTH_SHORT).show();
                openCamera();
            } else {
                new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            PermissionUtil.PermissionDeniedDialog.newInstance(false, R.string.cameracover_permission_denied)
                                    .show(getActivity().getSupportFragmentManager(), "permissionDialog");
                        }
                    }
                }, 400);
            }
        } else if (requestCode == PERM_REQ_CG_READ_EXTSTORAGE) {
            if (PermissionUtil.isPermissionGranted(permissions, grantResults, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Toast.makeText(getActivity(), R.string.common_permission_granted, Toast.LENGTH_SHORT).show();
                pickFromGallery();

            } else {
                new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            PermissionUtil.PermissionDeniedDialog.newInstance(false, R.string.cameracover_permission_read_storage_denied)
                                    .show(getActivity().getSupportFragmentManager(), "permissionDialog");
                        }
                    }
                }, 400);

            }
        }
    }

    protected void openCamera() {
        if (checkCameraPermission()) {
            return;
        }
        // Devices without a camera feature get an info message instead of CameraCoverActivity.
        boolean hasCamera = App.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        if (hasCamera) {
            Intent intent = new Intent(getActivity(),
                    CameraCoverActivity.class);
            // The activity receives coversArray as its overlay pages, not the saved covers.
            intent.putStringArrayListExtra(EXTRA_CAMERA_COVERS, coversArray);
            startActivityForResult(intent, CAMERA_CAPTURE);
        } else {
            DialogUtil.showMessage(getActivity(),
                    R.string.cameracover_info,
                    R.string.cameracover_no_camera);
        }
    }

    /**
     * Removes the same index from the adapter and covers, then persists; the two must hold the
     * same items in the same order for this to remove the right path.
     */
    public void removeCover(int position) {
        adapter.removeItem(position);
        covers.remove(position);
        saveCovers();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Both activity launches return the saved file path under "IMAGE_PATH"; a cancel,
            // missing data or missing path adds nothing.
            case CAMERA_CAPTURE:
            case IMAGE_PICKER_CAPTURE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String path = data.getStringExtra("IMAGE_PATH");
                    if (path != null) {
                        Map<String, String> data1 = new HashMap<>();
                        File file = new File(path);
                        data1.put("title", file.getName());
                        data1.put("imagePath", path);
                        // Appended to the adapter and covers alike to keep indices aligned, then
                        // persisted.
                        adapter.addItem(data1);
                        covers.add(path);
                        saveCovers();
                    }
                }
                break;
            case IMAGE_PICKER_SELECT:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    // The picked content Uri is turned into a file path; a null path gets an error
                    // toast and nothing is decoded.
                    final String path = UriUtil.getPath(getContext(), uri);
                    // Captured here on the UI thread for the worker below to post back to.
                    final Activity activity = getActivity();
                    if (path != null) {

                        // decode bitmap
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Bitmap bmp = null;
                                try {
                                    RequestBuilder<Bitmap> request = glideRequests.asBitmap();
                                    request.load(path);
                                    // submit().get() blocks the worker until Glide finishes; any
                                    // failure leaves bmp null, which ends in showSaveError.
                                    bmp = request.submit().get();
                                } catch (Exception e) {
                                    Log.e("CameraCoverFragment", "decode image from path:", e);
                                }
                                boolean saved = false;
                                // save it to covers storage
                                String resultPath = null;

                                if (bmp != null) {
                                    File coverDir = new File(CoverFiles.COVERS_DIRECTORY);
                                    if (!coverDir.exists()) {
                                        // If the covers directory can't be created, the error is
                                        // shown and the thread ends without opening the activity.
                                        if (!coverDir.mkdirs()) {
                                            showSaveError();
                                            return;
                                        }
                                    }
                                    // The decoded image is written as a JPEG copy; the copy's
                                    // path, not the picked file's, is what CameraCoverActivity
                                    // gets as its gallery image.
                                    resultPath = CoverFiles.createImagePath(CoverFiles.COVERS_DIRECTORY);
                                    saved = BitmapUtil.saveBitmap(bmp, Bitmap.CompressFormat.JPEG, resultPath);
                                }

                                if (saved) {
                                    final Intent intent = new Intent(activity,
                                            CameraCoverActivity.class);
                                    intent.putStringArrayListExtra(EXTRA_CAMERA_COVERS, coversArray);
                                    intent.putExtra(EXTRA_IMAGE_GALLERY_IMAGE, resultPath);
                                    // Started on the UI thread, and only if the user hasn't left this
                                    // screen while the image was decoded.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (isAdded()) {
                                                startActivityForResult(intent, IMAGE_PICKER_CAPTURE);
                                            }
                                        }
                                    });
                                } else {
                                    showSaveError();
                                }
                            }
                        }).start();
                    } else {
                        ToastUtil.show(getActivity(), R.string.common_error_with_message);
                    }
                }
        }
    }

    /**
     * Called from the worker thread, so the toast is posted to the UI thread; with no activity
     * attached nothing is shown.
     */
    private void showSaveError() {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.show(activity, R.string.common_error_with_message);
                }
            });
        }
    }
}
