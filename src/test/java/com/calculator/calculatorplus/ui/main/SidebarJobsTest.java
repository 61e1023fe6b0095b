/*
 * Drives MainActivity's sidebar and the prompts it shows when resumed: page switching from the
 * drawer, the about page and feedback mail, the rate prompt's daily rules, the update prompt fed
 * by a push, and the gift icon with the wifi toggle. setUp clears statics that outlive a test, so
 * each test starts from a fresh first open. Prompts are decided on resume, so tests change stored
 * preferences, call resumeAgain(), then read the latest dialog and the next started intent. The
 * main looper is idled after each action so posted work runs before checks.
 */
package com.calculator.calculatorplus.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.StartedScreens;
import com.calculator.calculatorplus.prefs.AppSettings;
import com.calculator.calculatorplus.prefs.PrefsStore;
import com.calculator.calculatorplus.ui.RateDialogHelper;
import com.calculator.calculatorplus.ui.settings.AboutActivity;
import com.daltarel.strategy.StrategyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The sidebar, about and feedback, the rate and update prompts, the gift icon (jobs 13 to 17), through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SidebarJobsTest {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the length of one day; the tests use it to move stored
     * times back one or two days.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        StartedScreens.resetBillingAndSettings();
        // Clears the static fields named here, so a rate dialog or strategy left by an earlier
        // test does not leak into this one.
        StartedScreens.forget(RateDialogHelper.class, "activeDialog");
        StartedScreens.forget(StrategyManager.class, "instance");
        AppSettings.setGestureGuidanceCount(1);
        // A device's clock is one clock: DateUtils reads the host's, the app System.currentTimeMillis().
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Builds and resumes the activity, then idles so any prompt posted during the first resume is
     * showing before the test looks.
     */
    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /**
     * A full pause, stop, restart and resume counts as another open of the app, which is what the
     * rate and update prompts are decided on.
     */
    private void resumeAgain() {
        controller.pause().stop().restart().resume();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A second of frames: the drawer slides as they are drawn. */
    private static void frames(MainActivity activity) {
        // Draws the decor into a bitmap of its own size 60 times, 16 ms apart, which is 960 ms of
        // looper time; each draw advances the drawer's slide.
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            decor.draw(canvas);
        }
    }

    private void sidebar(int id) {
        controller.get().findViewById(R.id.tv_title).performClick();
        controller.get().findViewById(R.id.sidebar_drawer).findViewById(id).performClick();
        idle();
    }

    private static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    /**
     * Each call takes the next started intent off the queue, so it returns null when nothing more
     * was started.
     */
    private Intent nextIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Stores when the rate prompt was last shown: 0 counts as long ago, while the current time
     * holds the prompt back for a day.
     */
    private static void lastRateShown(long time) {
        PrefsStore.getGlobal().putLong("RATE_DIALOG_LAST_SHOWN_TIME", time);
    }

    @Test
    public void logoAndTitleOpenTheSidebarBackClosesItEntriesSwitchPagesAndTheTitleFollows() {
        MainActivity activity = start();
        TextView title = activity.findViewById(R.id.tv_title);
        // The logo opens the sidebar just as the title does; isSidebarOpen turns true only after
        // the slide has run through the drawn frames.
        activity.findViewById(R.id.img_calculator_plus).performClick();
        frames(activity);
        assertTrue(activity.isSidebarOpen());
        // Back with the sidebar open closes the sidebar instead of finishing the activity.
        activity.onBackPressed();
        frames(activity);
        assertFalse(activity.isSidebarOpen());
        assertFalse(activity.isFinishing());

        // Each entry switches the page, and the title text follows the page chosen.
        sidebar(R.id.scientific);
        assertEquals(app.getString(R.string.science), title.getText().toString());
        sidebar(R.id.equation);
        assertEquals(app.getString(R.string.equation), title.getText().toString());
        sidebar(R.id.basic);
        assertEquals(app.getString(R.string.base), title.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.photo).getVisibility());
        assertEquals("V 1.3.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
    }

    @Test
    public void aboutOpensFromTheSidebarItsArrowGoesBackAndFeedbackMailsTheDeviceDetails() {
        start();
        sidebar(R.id.tv_about);
        Intent about = nextIntent();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        // Robolectric does not launch started activities, so the about page is built by hand from
        // the captured intent.
        AboutActivity page = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        ArrayList<View> arrow = new ArrayList<>();
        // The toolbar's back arrow is found by its content description, the key_back string,
        // rather than by an id.
        page.findViewById(R.id.toolbar).findViewsWithText(arrow, app.getString(R.string.key_back),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        arrow.get(0).performClick();
        assertTrue(page.isFinishing());

        // Feedback starts a mailto SENDTO intent whose text carries the device details, including
        // the app version.
        sidebar(R.id.tv_feedback);
        Intent mail = nextIntent();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Version: 13"));
    }

    @Test
    public void ratePromptFollowsItsDailyRulesAndItsButtons() throws Exception {
        start(); // the day's first open, with no visit yesterday: no prompt
        assertNull(ShadowDialog.getLatestDialog());
        resumeAgain(); // the second open today
        // The second resume of the same day shows the RateConfirmDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof RateDialogHelper.RateConfirmDialog);
        tap(dialog, R.id.iv_close);
        assertFalse(dialog.isShowing());
        resumeAgain(); // shown less than a day ago
        // Closed with iv_close less than a day ago, the prompt is not shown again, so the latest
        // dialog is still the closed one.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Two days back clears the wait; cancel on the new prompt leads to the feedback mail.
        lastRateShown(System.currentTimeMillis() - 2 * DAY);
        resumeAgain();
        tap(ShadowDialog.getLatestDialog(), R.id.cancel); // later: feedback
        assertEquals(Intent.ACTION_SENDTO, nextIntent().getAction());

        // A visit yesterday prompts on today's first open, with no other open or calculation.
        lastRateShown(0);
        // A first-in time a day ago with no opens today makes this resume the day's first open
        // after a visit yesterday.
        AppSettings.setFirstInTimeOfDay(System.currentTimeMillis() - DAY);
        AppSettings.setOpenAppCountPerDay(0);
        resumeAgain();
        tap(ShadowDialog.getLatestDialog(), R.id.ok); // the store, and this version is not asked again
        assertEquals("market://details?id=com.calculatorplus.calculatorplus", nextIntent().getDataString());
        // Even with the last-shown time cleared, no prompt appears, because OK recorded this
        // version.
        lastRateShown(0);
        resumeAgain();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // With the remote switch on, OK leads to the star dialog; four stars reach the threshold.
        PrefsStore.getGlobal().putString("RATE_DIALOG_CONFIRM_VERSION_NAME", "");
        StrategyManager.getInstance(); // the strategy the server sent last, as it is kept
        // commit writes synchronously, so the next resume reads this strategy with the rate switch
        // on and a threshold of 4.
        app.getSharedPreferences("strategy", Context.MODE_PRIVATE).edit().putString("service_23",
                "{configs: [{rate_mode: '1', rate_switch: '1', rate_threshold: 4}]}").commit();
        // With the confirmed version cleared and the last-shown time still 0, this resume shows
        // the prompt again.
        resumeAgain();
        tap(ShadowDialog.getLatestDialog(), R.id.ok);
        Dialog stars = ShadowDialog.getLatestDialog();
        assertTrue(stars instanceof RateDialogHelper.VirtualRateDialog);
        // With the switch on, OK opens no store page; it only shows the star dialog.
        assertNull(nextIntent());
        tap(stars, R.id.iv_star_4);
        // The star dialog closes after a delay, so 500 ms of looper time pass before checking.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertFalse(stars.isShowing());
        assertEquals(app.getString(R.string.toast_go_gp), ShadowToast.getTextOfLatestToast());
        // Four stars meet the threshold of 4, so the toast and the market intent follow.
        assertEquals("market://details?id=com.calculatorplus.calculatorplus", nextIntent().getDataString());
    }

    /**
     * Builds an update message from "type" plus key/value pairs read two at a time, so the
     * arguments must come in pairs.
     */
    private static void push(String... keyValues) throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("type", "update");
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        StartedScreens.push("Faster keys", data);
    }

    @Test
    public void updatePromptShowsOnTheResumeAfterThePushHandlerSavedItsInformation() throws Exception {
        start();
        lastRateShown(System.currentTimeMillis()); // no rate prompt in the way
        // Version 14 is newer than the app's own version, so the next resume shows the update
        // prompt with the pushed title.
        push("version", "14", "title", "Version 1.4", "url", "http://localhost/calculator.apk");
        resumeAgain();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Version 1.4", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // Update now closes the prompt and opens the pushed url.
        tap(dialog, R.id.update_now);
        assertFalse(dialog.isShowing());
        assertEquals("http://localhost/calculator.apk", nextIntent().getDataString());
        resumeAgain(); // once updated, not asked again
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        push("version", "14");
        resumeAgain();
        dialog = ShadowDialog.getLatestDialog();
        // Later closes the prompt without starting anything.
        tap(dialog, R.id.update_later);
        assertFalse(dialog.isShowing());
        resumeAgain(); // its one time is used up
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        push("version", "13"); // not newer than this version
        resumeAgain();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // With forcibly set to true, the prompt hides its later button.
        push("version", "14", "forcibly", "true", "frequency", "0");
        resumeAgain();
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.update_later).getVisibility());
    }

    @Test
    public void giftIconAndWifiScanToggleReachTheUnavailableScanAndBackStillLeaves() {
        MainActivity activity = start();
        // The gift icon is clicked first; the test checks only that the app stays usable after it.
        activity.findViewById(R.id.img_gif).performClick();
        idle();
        sidebar(R.id.check_wifi);
        // The wifi entry checks its checkbox and starts no activity.
        assertTrue(((android.widget.CheckBox) activity.findViewById(R.id.check_wifi)).isChecked());
        assertNull(nextIntent());
        activity.onBackPressed(); // closes the sidebar
        activity.onBackPressed();
        // With the sidebar already closed, the second back finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
