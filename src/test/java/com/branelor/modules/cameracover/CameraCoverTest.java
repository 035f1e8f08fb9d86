/*
 * Robolectric tests that work the camera-cover page from the launcher as a user would: tapping the
 * take-picture button, choosing Gallery or Camera, answering permission requests, then checking
 * saved files, rows, preferences, dialogs and toasts. Helpers stand in for the outside world.
 * storeCovers writes cover files and the 'cameracover' preference entry, haveCamera declares a
 * camera, answerPermission replies as the system's permission screen, and deliverPicture hands a
 * JPEG to CameraView's own callback. Saving runs on worker threads, so idleUntil idles the main
 * looper and sleeps in turns until a condition holds.
 */
package com.branelor.modules.cameracover;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.branelor.App;
import com.branelor.R;
import com.branelor.Start;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The page's jobs, run from the launcher as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraCoverTest {

    /**
     * Colour a saved image must show at (5,5), where the cover drawn over the photo shows;
     * assertColor allows for JPEG drift.
     */
    private static final int RED = 0xffe53935;
    /**
     * Extra keys under which Robolectric records the names in a permission request and expects the
     * names and results in the reply; answerPermission reads and writes them.
     */
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    /**
     * The same Application the launched activities use, so files and preferences written through
     * it are the ones the app reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherListsStoredCovers() throws Exception {
        storeCovers("first.jpg", "second.jpg");
        RecyclerView list = list(Start.launch());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("second.jpg", ((TextView) row(list, 1).findViewById(R.id.cover_title)).getText().toString());
    }

    @Test
    public void cameraPhotoIsSavedUnderTheCoverListedAndStored() throws Exception {
        haveCamera(true);
        FragmentActivity main = (FragmentActivity) Start.launch();
        chooseSource(main, 1);
        // capture returns the data the cover screen sent back; its IMAGE_PATH is where the
        // combined image was written.
        String path = capture(main, jpeg(Color.GREEN)).getStringExtra("IMAGE_PATH");

        Bitmap saved = BitmapFactory.decodeFile(path);
        assertColor(RED, saved.getPixel(5, 5));
        assertColor(Color.GREEN, saved.getPixel(5, saved.getHeight() / 2));
        assertEquals(1, list(main).getAdapter().getItemCount());
        assertEquals(path + "|", app.getSharedPreferences("cameracover", Context.MODE_PRIVATE).getString("COVERS_LIST_KEY", null));
        assertEquals(1, list(Start.launch()).getAdapter().getItemCount());
    }

    @Test
    public void undecodablePhotoShowsSaveFailedAndListsNothing() throws Exception {
        haveCamera(true);
        FragmentActivity main = (FragmentActivity) Start.launch();
        chooseSource(main, 1);
        assertNull(capture(main, "not a jpeg".getBytes()));
        assertEquals(app.getString(R.string.cameracover_save_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(0, list(main).getAdapter().getItemCount());
    }

    @Test
    public void galleryImageIsSavedUnderTheCoverAndListed() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        FragmentActivity main = (FragmentActivity) Start.launch();
        chooseSource(main, 0);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        File picked = writeJpeg(new File(app.getCacheDir(), "picked.jpg"), Color.BLUE);
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        String path = capture(main, null).getStringExtra("IMAGE_PATH");
        Bitmap saved = BitmapFactory.decodeFile(path);
        assertColor(RED, saved.getPixel(5, 5));
        assertColor(Color.BLUE, saved.getPixel(5, saved.getHeight() / 2));
        assertEquals(1, list(main).getAdapter().getItemCount());
    }

    @Test
    public void pickedUriWithoutPathOrImageShowsOneErrorEachAndListsNothing() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        FragmentActivity main = (FragmentActivity) Start.launch();
        File notAnImage = new File(app.getCacheDir(), "notes.jpg");
        Files.write(notAnImage.toPath(), "not an image".getBytes());
        for (Uri picked : new Uri[]{Uri.parse("content://media/external/images/media/7"), Uri.fromFile(notAnImage)}) {
            chooseSource(main, 0);
            ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
            shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        }
        // Errors may come from worker threads. Once two toasts appear, a short sleep and a last
        // idle give any extra toast time to show, so a count of exactly two rules out a duplicate.
        idleUntil(() -> ShadowToast.shownToastCount() >= 2);
        Thread.sleep(100);
        idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.common_error_with_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(0, list(main).getAdapter().getItemCount());
    }

    @Test
    public void coverScreenWithoutCoversToastsAndLetsTheUserRetry() throws Exception {
        File picked = writeJpeg(new File(app.getCacheDir(), "picked.jpg"), Color.BLUE);
        CameraCoverActivity screen = Robolectric.buildActivity(CameraCoverActivity.class, new Intent(app, CameraCoverActivity.class)
                .putExtra(CameraCoverFragment.EXTRA_IMAGE_GALLERY_IMAGE, picked.getPath())).setup().get();
        screen.findViewById(R.id.take_picture_button).performClick();
        // The button becoming enabled again marks the end of the failed attempt.
        idleUntil(screen.takePictureButton::isEnabled);
        assertEquals(app.getString(R.string.cameracover_failed_to_load_cover), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void tappedCoverOpensTheViewerWhoseShareMailsIt() throws Exception {
        File[] covers = storeCovers("first.jpg", "second.jpg");
        FragmentActivity main = (FragmentActivity) Start.launch();
        row(list(main), 1).performClick();
        idle();
        View viewer = main.getSupportFragmentManager().findFragmentById(android.R.id.content).requireView();
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) viewer.findViewById(R.id.cover_viewer_pager)).getCurrentItem());

        viewer.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertArrayEquals(new String[]{"covers@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(Uri.parse("content://com.branelor.fileprovider/covers/" + covers[1].getName()),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Back pops the viewer and brings back the list fragment. Setting allowSharingAndroid to
        // No in the live page settings before the next tap hides Share, so the flag is read on
        // each tap, not once at start.
        main.onBackPressed();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof CameraCoverFragment);
        App.appInfo.getPages().get("cameracover").getParameters().put("allowSharingAndroid", "No");
        row(list(main), 0).performClick();
        idle();
        View hidden = main.getSupportFragmentManager().findFragmentById(android.R.id.content).requireView();
        assertEquals(View.GONE, hidden.findViewById(R.id.share_button).getVisibility());
    }

    @Test
    public void listWithoutPageIdOpensTheViewerWithSharing() throws Exception {
        storeCovers("first.jpg");
        app.getSharedPreferences((String) null, Context.MODE_PRIVATE).edit().putString("COVERS_LIST_KEY",
                app.getSharedPreferences("cameracover", Context.MODE_PRIVATE).getString("COVERS_LIST_KEY", null)).commit();
        FragmentActivity main = (FragmentActivity) Start.launch();
        CameraCoverFragment withoutPage = new CameraCoverFragment();
        withoutPage.setArguments(new Bundle());
        main.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, withoutPage).commitNow();
        idle();
        row(list(main), 0).performClick();
        idle();
        View viewer = main.getSupportFragmentManager().findFragmentById(android.R.id.content).requireView();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.share_button).getVisibility());
    }

    @Test
    public void deleteAsksAndOnlyYesRemovesFileRowAndEntry() throws Exception {
        File[] covers = storeCovers("first.jpg", "second.jpg");
        FragmentActivity main = (FragmentActivity) Start.launch();
        answerDelete(main, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(covers[0].exists());
        assertEquals(2, list(main).getAdapter().getItemCount());

        answerDelete(main, DialogInterface.BUTTON_POSITIVE);
        assertFalse(covers[0].exists());
        assertEquals(1, list(main).getAdapter().getItemCount());
        assertEquals(covers[1].getPath() + "|",
                app.getSharedPreferences("cameracover", Context.MODE_PRIVATE).getString("COVERS_LIST_KEY", null));
    }

    @Test
    public void cameraPermissionRefusedShowsDeniedThenGrantedOpensCamera() throws Exception {
        haveCamera(false);
        FragmentActivity main = (FragmentActivity) Start.launch();
        chooseSource(main, 1);
        assertEquals(app.getString(R.string.cameracover_permission_required_toast), ShadowToast.getTextOfLatestToast());
        answerPermission(main, false);
        assertEquals(app.getString(R.string.cameracover_permission_denied), shownMessage());
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        chooseSource(main, 1);
        assertEquals(app.getString(R.string.cameracover_permission_rational), shownMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        answerPermission(main, true);
        assertEquals(app.getString(R.string.common_permission_granted), ShadowToast.getTextOfLatestToast());
        assertEquals(CameraCoverActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void deviceWithoutCameraShowsNoCameraMessage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        FragmentActivity main = (FragmentActivity) Start.launch();
        chooseSource(main, 1);
        assertEquals(app.getString(R.string.cameracover_no_camera), shownMessage());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void storagePermissionRefusedShowsDeniedThenGrantedOpensPicker() throws Exception {
        FragmentActivity main = (FragmentActivity) Start.launch();
        chooseSource(main, 0);
        answerPermission(main, false);
        assertEquals(app.getString(R.string.cameracover_permission_read_storage_denied), shownMessage());

        chooseSource(main, 0);
        answerPermission(main, true);
        assertEquals(Intent.ACTION_PICK, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
    }

    /**
     * Declares the camera feature and one camera, id 0, to Robolectric. granted decides whether
     * CAMERA is also given up front; with false, the request is left for answerPermission.
     */
    private void haveCamera(boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    }

    /** Saved covers of the test's own, stored in the page's preferences as the app stores them. */
    private File[] storeCovers(String... names) throws IOException {
        File dir = new File(app.getFilesDir(), "covers");
        // mkdirs returns false when the folder already exists, so storeCovers can run only once in
        // a test.
        assertTrue(dir.mkdirs());
        File[] files = new File[names.length];
        StringBuilder stored = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            files[i] = writeJpeg(new File(dir, names[i]), Color.GRAY);
            // Each path is followed by '|': two covers give "…/first.jpg|…/second.jpg|", the form
            // the assertions above expect the app to write.
            stored.append(files[i].getPath()).append('|');
        }
        app.getSharedPreferences("cameracover", Context.MODE_PRIVATE).edit().putString("COVERS_LIST_KEY", stored.toString()).commit();
        return files;
    }

    /**
     * Runs the cover screen that main started: its take-picture button, then the camera's shot
     * where photo is given, up to its result, which goes back to main. The result's data, or null.
     */
    private static Intent capture(FragmentActivity main, byte[] photo) throws Exception {
        // A one-element array lets the lambda hand back the request it found.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The cover screen starts only after background work, so wait until main has recorded it.
        idleUntil(() -> (started[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        // Robolectric does not run started activities by itself, so the test builds the cover
        // screen from the recorded intent.
        CameraCoverActivity screen = Robolectric.buildActivity(CameraCoverActivity.class, started[0].intent).setup().get();
        // With at most one camera declared in these tests, the switch-camera control must be
        // INVISIBLE.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.sc_switch_camera).getVisibility());
        screen.findViewById(R.id.take_picture_button).performClick();
        // Gallery runs pass null: the image came from the picker, so no shot is delivered.
        if (photo != null) {
            deliverPicture(screen.cameraView, photo);
        }
        // The screen finishes once its save is done on a worker thread, so finishing marks the
        // point where its result is set.
        idleUntil(screen::isFinishing);
        Intent result = shadowOf(screen).getResultIntent();
        // Hands the screen's result code and data to main under the original request, as the
        // system would.
        shadowOf(main).receiveResult(started[0].intent, shadowOf(screen).getResultCode(), result);
        idle();
        return result;
    }

    /** Plays the camera device: hands CameraView's own dispatch a JPEG, as a shot does. */
    private static void deliverPicture(CameraView cameraView, byte[] jpeg) throws Exception {
        // PictureResult.Stub is made through its non-public constructor, and only its data is set.
        Constructor<PictureResult.Stub> stubConstructor = PictureResult.Stub.class.getDeclaredConstructor();
        stubConstructor.setAccessible(true);
        PictureResult.Stub stub = stubConstructor.newInstance();
        stub.data = jpeg;
        // Reflection reaches CameraView's private callback object and its dispatchOnPictureTaken,
        // so the app gets the JPEG by the same route as a real shot; a rename of either in the
        // library breaks this helper.
        Field callbacks = CameraView.class.getDeclaredField("mCameraCallbacks");
        callbacks.setAccessible(true);
        Object dispatcher = callbacks.get(cameraView);
        Method dispatch = dispatcher.getClass().getMethod("dispatchOnPictureTaken", PictureResult.Stub.class);
        dispatch.setAccessible(true);
        dispatch.invoke(dispatcher, stub);
    }

    /** Taps the page's button and picks item 0 (Gallery) or 1 (Camera) in the dialog. */
    private static void chooseSource(Activity main, int item) {
        main.findViewById(R.id.take_picture_button).performClick();
        // The source chooser is the latest AlertDialog; idling afterwards lets the chosen action
        // run.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /** Answers the permission request that main made, as the system's permission screen does. */
    private static void answerPermission(Activity main, boolean granted) {
        // Robolectric records the permission request as an activity started for result, and the
        // reply has to carry the same names with matching results.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        String[] permissions = request.getStringArrayExtra(PERMISSION_NAMES);
        if (granted) {
            // Granting on the application as well makes later permission checks agree with this
            // answer.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        }
        // One result only, so this expects each request to ask for a single permission.
        int[] results = {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED};
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PERMISSION_NAMES, permissions).putExtra(PERMISSION_RESULTS, results));
        // idleFor runs main-looper tasks posted with delays of up to 400 ms, not only those due
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static void answerDelete(Activity main, int button) {
        // Always acts on row 0, the first cover.
        row(list(main), 0).findViewById(R.id.cover_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static String shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails if the latest dialog has already been dismissed, so a stale dialog from an earlier
        // step is not taken for the current message.
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null, and this line a NullPointerException, when
        // that row is not laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static byte[] jpeg(int color) {
        // A 60×80 image of one colour, so any pixel the photo shows through should match it.
        Bitmap photo = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private static File writeJpeg(File file, int color) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg(color));
        }
        return file;
    }

    /** JPEG colours are near, not exact. */
    private static void assertColor(int expected, int actual) {
        // Compares the blue, green and red bytes (shifts 0, 8 and 16) and ignores alpha; each must
        // be within 23. For RED 0xffe53935 the red byte is 0xe5, so a decoded 0xd0 (21 off) passes
        // and 0xc8 (29 off) fails. The message gives the actual colour in hex.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) < 24);
        }
    }

    private static void idle() {
        // Runs every main-looper task that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, while the app's worker threads go on. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after 1000 rounds of idling plus a 10 ms sleep, about ten seconds.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1000);
            idle();
            // The sleep lets the app's worker threads get on between idles, since the paused main
            // looper runs its tasks only when idled.
            Thread.sleep(10);
        }
    }
}
