/*
 * Drives the photo scan page inside a whole MainActivity under Robolectric with native graphics,
 * so views draw real pixels. Each test resets stored settings and the trial singleton before
 * building the activity. It then reaches the page through openPhotoPage, which grants the camera,
 * taps the sidebar entry and fires the preview's surface callbacks by hand. Shutter tests set the
 * camera.picture property so ShadowPictureCamera returns a real image, and run a local
 * FormulaServer for recognition. Because the upload runs off the main thread, they poll with
 * waitFor. Scan counts and the lock are read back from AppSettings, so every test relies on setUp
 * clearing them first.
 */
package com.calculator.calculatorplus.ui.main.photoscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.StartedScreens;
import com.calculator.calculatorplus.evaluator.async.FormulaServer;
import com.calculator.calculatorplus.prefs.AppSettings;
import com.calculator.calculatorplus.trial.TrialManager;
import com.calculator.calculatorplus.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The photo scan page, reached from the sidebar's photo entry of MainActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoScanJobsTest {

    /**
     * Read by relative path from the source tree, so it resolves only when tests run with the
     * module directory as working directory; the shutter test expects this picture to be
     * recognised as 3x-4=11.
     */
    private static final String EXERCISE = "src/test/resources/com/calculator/calculatorplus/photoscan/exercise_3x_4_11.png";

    /**
     * Kept so tearDown can take the same activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Settings are reset before buildActivity so MainActivity reads fresh values in onCreate,
        // and counts from an earlier test don't carry over.
        StartedScreens.resetSettings();
        // Drops TrialManager's cached instance, so the trial state is built again rather than kept
        // from an earlier test in the same JVM.
        StartedScreens.forget(TrialManager.class, "instance");
        AppSettings.setGestureGuidanceCount(1);
        // setup() runs create, start and resume, so the activity's views are laid out before any
        // test taps them.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Clearing the property makes a later test that sets none fall back to ShadowCamera's own
        // picture.
        controller.pause().stop().destroy();
        System.clearProperty(ShadowPictureCamera.PICTURE_PROPERTY);
    }

    @Test
    public void photoEntryAsksForTheCameraThenOpensThePreviewAndItsGuideOnce() {
        // The camera is not granted yet, so this first tap only asks for it and the pager stays on
        // page 0.
        activity.findViewById(R.id.photo).performClick();
        idle();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());

        // Once the camera is granted, the same tap switches the pager to page 2 and starts the
        // preview.
        openPhotoPage();
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(((CameraPreview) activity.findViewById(R.id.camera_surface)).getIsPreview());
        // The guide popup appears on the first visit only.
        PopupWindow guide = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(guide instanceof GuidancePopupWindow && guide.isShowing());
        guide.getContentView().findViewById(R.id.btn_confirm).performClick();

        // A second visit must show no new guide: the latest popup is still the dismissed one.
        activity.findViewById(R.id.photo).performClick();
        idle();
        assertSame(guide, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertFalse(guide.isShowing());
    }

    @Test
    public void cropResizesFromItsCornersTapFocusesFlashTogglesItsIcon() throws Exception {
        openPhotoPage();
        DragScaleView crop = activity.findViewById(R.id.camera_crop);
        // The frame starts at 280 by 160, so (left - 5, top + 80) is just outside its left edge at
        // mid height and (left + 140, top + 80) is its centre.
        assertEquals(280, crop.getWidth());
        assertEquals(160, crop.getHeight());
        // The preview shades the picture around the crop frame.
        View frame = (View) crop.getParent();
        Bitmap shot = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing the parent into a bitmap reads back the shading that the preview paints around
        // the crop.
        frame.draw(new Canvas(shot));
        assertEquals(activity.getResources().getColor(R.color.preview_mock), shot.getPixel(crop.getLeft() - 5, crop.getTop() + 80));
        assertEquals(Color.TRANSPARENT, shot.getPixel(crop.getLeft() + 140, crop.getTop() + 80));
        long down = SystemClock.uptimeMillis();
        // The drag starts 5 px inside the bottom-right corner so it grabs that corner rather than
        // the middle of the frame.
        float x = crop.getWidth() - 5, y = crop.getHeight() - 5;
        crop.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, x - 10, y - 10, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, x - 10, y - 10, 0));
        // Lets the layout pass that applies the new size run before the size is read.
        idle();
        // The bottom-right corner moves opposite sides too: 10 px in narrows it by 20; the height, below the frame's
        // least inner height at this density, goes up to that 200 px plus its two 20 px margins.
        assertEquals(260, crop.getWidth());
        assertEquals(240, crop.getHeight());

        // CameraPreview keeps its camera in a private field named camera; renaming that field
        // breaks this lookup.
        Field field = CameraPreview.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(activity.findViewById(R.id.camera_surface));
        // Clears any focus request made while the preview opened, so the check below can pass only
        // through the tap's own request.
        camera.cancelAutoFocus();
        crop.performClick();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        ImageView flash = activity.findViewById(R.id.camera_flash);
        // ShadowPictureCamera opens with the flash off, so the first tap turns on the torch and
        // the second turns it off again.
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.camera_flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.camera_flash_off, shadowOf(flash.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shutterShowsTheRecognisedFormulaAndItsAnswer() throws Exception {
        // The picture property is set before the page opens so that the shutter's jpeg callback
        // gets the exercise's bytes.
        System.setProperty(ShadowPictureCamera.PICTURE_PROPERTY, EXERCISE);
        // The server stays up only until the result dialog exists; the checks that follow need no
        // network.
        try (FormulaServer server = new FormulaServer()) {
            openPhotoPage();
            final ProgressButton shutter = activity.findViewById(R.id.take_upload);
            shutter.performClick();
            // The shutter is disabled at once, on the click itself, before any upload work runs.
            assertFalse(shutter.isEnabled());
            waitFor(() -> activity.findViewById(R.id.img_progress).getVisibility() == View.VISIBLE);
            // The button passes through state 1 while the scan is in progress; after the result it
            // is back at 0.
            waitFor(() -> shutter.getState() == 1);
            waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ScanResultFragment") != null);
        }
        DialogFragment result = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ScanResultFragment");
        WebView input = result.getDialog().findViewById(R.id.mv_input);
        WebView answer = result.getDialog().findViewById(R.id.mv_result);
        for (WebView page : new WebView[]{input, answer}) {
            // Robolectric's WebView renders nothing, so each page's onPageFinished is called by
            // hand to let the dialog reveal its views.
            shadowOf(page).getWebViewClient().onPageFinished(page, null);
        }
        // Runs the work the dialog posts, with delays of up to a second, after the pages finish.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, input.getVisibility());
        assertEquals(View.VISIBLE, answer.getVisibility());
        // The loaded HTML carries the recognised formula and the answer as LaTeX: 3x-4=11 gives x
        // = 5.
        assertTrue(shadowOf(input).getLastLoadDataWithBaseURL().data.contains("\\(3x-4=11\\)"));
        assertTrue(shadowOf(answer).getLastLoadDataWithBaseURL().data.contains("$$\\{\\{x\\to 5\\}\\}$$"));
        ProgressButton shutter = activity.findViewById(R.id.take_upload);
        // After the result the shutter is enabled again and back at state 0.
        assertTrue(shutter.isEnabled());
        assertEquals(0, shutter.getState());
    }

    @Test
    public void aFailedScanShowsItsMessageAndAnUnreachableServerGivesTheScanBack() throws Exception {
        // A plain white picture holds no formula, so the server reports a failed scan.
        System.setProperty(ShadowPictureCamera.PICTURE_PROPERTY, blankPicture());
        openPhotoPage();
        TextView failed = activity.findViewById(R.id.tv_failed);
        try (FormulaServer server = new FormulaServer()) {
            scanUntilFailed();
        }
        assertEquals(activity.getString(R.string.scan_failed), failed.getText().toString());
        // A scan that reached the server and failed still counts as one used scan.
        assertEquals(1, scansUsed());

        // Binding to port 0 gets a free port, and closing it at once leaves nothing listening, so
        // the next upload's connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            FormulaServer.pointAt(closed.getLocalPort());
        }
        scanUntilFailed();
        // A scan that never reached the server is given back, and the count stays at 1.
        assertEquals(1, scansUsed());
        assertTrue(activity.findViewById(R.id.take_upload).isEnabled());
    }

    @Test
    public void threeFreeScansThenTheLockAndAPayThatStaysUnpaid() throws Exception {
        System.setProperty(ShadowPictureCamera.PICTURE_PROPERTY, blankPicture());
        openPhotoPage();
        View lock = activity.findViewById(R.id.img_lock);
        try (FormulaServer server = new FormulaServer()) {
            // Three failed scans use up the free scans, and the lock stays hidden before each of
            // them.
            for (int i = 0; i < 3; i++) {
                assertEquals(View.GONE, lock.getVisibility());
                scanUntilFailed();
            }
        }
        assertEquals(View.VISIBLE, lock.getVisibility());

        // With the lock shown, the shutter opens the unlock popup instead of scanning.
        activity.findViewById(R.id.take_upload).performClick();
        PopupWindow unlock = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(unlock instanceof UnlockPopup && unlock.isShowing());
        // The log is cleared so that only the pay tap's PurchaseLauncher entry is counted.
        ShadowLog.clear();
        unlock.getContentView().findViewById(R.id.tv_pay_it).performClick();
        idle();
        assertFalse(unlock.isShowing());
        assertEquals(1, ShadowLog.getLogsForTag("PurchaseLauncher").size());
        assertTrue(ShadowLog.getLogsForTag("PurchaseLauncher").get(0).msg.contains("inapp com.calculatorplus.calculatorplus.mathscan"));
        // No purchase is ever delivered, so the lock stays.
        assertEquals(View.VISIBLE, lock.getVisibility());

        activity.findViewById(R.id.take_upload).performClick();
        PopupWindow again = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Each locked tap builds a new popup, and no scan is used: the count stays at 3.
        assertTrue(again instanceof UnlockPopup && again != unlock && again.isShowing());
        assertEquals(3, scansUsed());
    }

    /** Grants the camera, taps the sidebar's photo entry, and creates the preview's surface as the device does. */
    private void openPhotoPage() {
        // Granting the camera before the tap skips the permission request, so the page opens at
        // once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.photo).performClick();
        idle();
        CameraPreview preview = activity.findViewById(R.id.camera_surface);
        SurfaceHolder holder = preview.getHolder();
        // The callbacks are copied first, so a callback that registers or unregisters during the
        // loop doesn't break the iteration; surfaceChanged gets the view's own size, as on a
        // device.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.OPAQUE, preview.getWidth(), preview.getHeight());
        }
    }

    private void scanUntilFailed() throws Exception {
        View shutter = activity.findViewById(R.id.take_upload);
        View failed = activity.findViewById(R.id.tv_failed);
        shutter.performClick();
        // The message must be hidden right after the tap, so that an earlier failure's message
        // can't satisfy the wait below.
        assertEquals(View.INVISIBLE, failed.getVisibility());
        waitFor(() -> failed.getVisibility() == View.VISIBLE);
    }

    private static int scansUsed() {
        // Only the low 29 bits of the stored value count as used scans; any higher bits are masked
        // off.
        return AppSettings.getMathscanPayedScanTimes() & ((1 << 29) - 1);
    }

    private static String blankPicture() throws Exception {
        // The picture is 320 by 292, pure white, written as a lossless PNG to a temp file that is
        // deleted when the JVM exits.
        Bitmap blank = Bitmap.createBitmap(320, 292, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        File file = File.createTempFile("blank", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            blank.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private static void idle() {
        // Runs only the main looper tasks that are already due; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets real and looper time pass (background work and animations) until the condition holds, for at most 5 min. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each round, so a condition that already holds returns at
        // once. Each round sleeps 25 ms of real time for background threads and then advances the
        // looper clock by 25 ms for posted work and animations.
        for (long end = System.currentTimeMillis() + 300000; !condition.call() && System.currentTimeMillis() < end; ) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(25, TimeUnit.MILLISECONDS);
        }
        // The condition is checked once more, so a timeout fails the test instead of returning
        // quietly.
        assertTrue(condition.call());
    }
}
