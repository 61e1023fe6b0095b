/*
 * Drives MainActivity's sidebar and the FloatWindowManager singleton's bubble and calculator
 * window under Robolectric, idling the main looper after each action so posted work runs. setUp
 * forgets the manager's static instance, resets settings, initialises a fresh manager and starts a
 * MainActivity. tearDown destroys the manager, disables the feature and finishes the activity, so
 * each test starts with no overlay views attached. Touches are sent straight to the bubble or
 * window view, and positions are read from their WindowManager layout params.
 */
package com.calculator.calculatorplus.ui.floatwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.StartedScreens;
import com.calculator.calculatorplus.prefs.AppSettings;
import com.calculator.calculatorplus.ui.main.MainActivity;
import com.calculator.calculatorplus.util.text.TextUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.TimeUnit;

/** The floating calculator: switched on in the sidebar, bubble, calculator window, settings reaching it. */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Statics outlive a test: the manager with its views, the preferences cache and the separators.
        StartedScreens.forget(FloatWindowManager.class, "instance");
        StartedScreens.resetSettings();
        FloatWindowManager.getInstance().init(app);
        // Set to 1 so that start-up is not the first-run case, in which CalculatorJobsTest (with a
        // count of 0) sees the gesture guidance popup.
        AppSettings.setGestureGuidanceCount(1);
        // Re-reads the separators cached in TextUtil after the settings reset.
        TextUtil.refreshSeparators();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
    }

    @After
    public void tearDown() {
        FloatWindowManager.getInstance().destroy();
        // Also switched off because the enabled flag is static and isEnabled reads it.
        FloatWindowManager.setEnabled(false);
        controller.pause().stop().destroy();
        idle(0);
    }

    @Test
    public void windowToggleAsksForOverlayPermissionThenShowsTheBubbleAndRemembersItsPlace() throws Exception {
        sidebar(R.id.check_window);
        // Without overlay permission, the toggle only opens the permission screen and attaches no
        // bubble.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertNull(bubble().getParent());
        ShadowSettings.setCanDrawOverlays(true); // granted on the settings screen
        Intent back = null;
        // Waits in real time rather than by idling the looper: up to 100 × 20 ms = 2 s for the app
        // to start MainActivity again.
        for (int i = 0; i < 100 && back == null; i++) {
            Thread.sleep(20);
            back = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // A further real-time pause plus an idle lets the bubble attach.
        Thread.sleep(100);
        idle(0);
        assertNotNull(bubble().getParent());
        assertEquals(1f, bubble().getAlpha(), 0f);
        // Dragging the bubble down 60 px, then toggling it off and on, shows its place is
        // remembered: it comes back at y + 60.
        int y = at(bubble()).y;
        touch(bubble(), 0, 60);
        sidebar(R.id.check_window);
        assertNull(bubble().getParent());
        sidebar(R.id.check_window);
        assertNotNull(bubble().getParent());
        assertEquals(y + 60, at(bubble()).y);
    }

    @Test
    public void theBubbleOpensACalculatorThatComputesMinimisesMovesOpensHistoryAndCloses() {
        AppSettings.setShowMemoryButton(true);
        AppSettings.setDecimalStyle(TextUtil.COMMA_SYMBOL);
        TextUtil.refreshSeparators();
        ShadowSettings.setCanDrawOverlays(true);
        sidebar(R.id.check_window);
        // After this drag the bubble's x equals screenWidth minus its own width, which puts it
        // against the right edge.
        touch(bubble(), -150, 60);
        assertEquals(MainActivity.screenWidth - bubble().getWidth(), at(bubble()).x);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, at(bubble()).type); // Android 8 on
        int y = at(bubble()).y;
        // A touch with no movement counts as a tap. The bubble detaches and the calculator window
        // opens at the bubble's y.
        touch(bubble(), 0, 0);
        FloatWindowView window = FloatWindowManager.getInstance().getWindowView();
        assertNull(bubble().getParent());
        assertEquals(y, at(window).y);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, at(window).type);
        tap(R.id.digit_1, R.id.digit_dot, R.id.digit_5, R.id.digit_plus, R.id.digit_2, R.id.digit_equal);
        // With the comma decimal style, 1.5 + 2 shows as 3,5.
        assertEquals("3,5", text(R.id.et_input));
        assertTrue(window.findViewById(R.id.lly_memory_button).isShown());
        // Dragging the window moves it as well, and the bubble later reuses that y + 60.
        touch(window, -40, 60);
        assertEquals(y + 60, at(window).y);

        // Hiding the window brings back the bubble at the window's last y.
        tap(R.id.btn_hide);
        assertNull(window.getParent());
        assertEquals(y + 60, at(bubble()).y);
        touch(bubble(), 0, 0);
        tap(R.id.btn_history);
        // The history button starts MainActivity with EVENT_KEY_START_ACTIVITY set to 1 and
        // detaches the window.
        assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra(MainActivity.EVENT_KEY_START_ACTIVITY, 0));
        assertNull(window.getParent());
        touch(bubble(), 0, 0);
        // Closing removes both views and turns the feature off.
        tap(R.id.btn_close);
        assertNull(window.getParent());
        assertNull(bubble().getParent());
        assertFalse(FloatWindowManager.isEnabled());
    }

    @Test
    public void memoryVibrationAndDecimalMarkFromTheSidebarReachTheOpenCalculator() {
        ShadowSettings.setCanDrawOverlays(true);
        sidebar(R.id.check_window);
        touch(bubble(), 0, 0);
        tap(R.id.digit_1, R.id.digit_dot, R.id.digit_5);
        sidebar(R.id.check_memory);
        assertTrue(FloatWindowManager.getInstance().getWindowView().findViewById(R.id.lly_memory_button).isShown());
        sidebar(R.id.check_vibration);
        tap(R.id.digit_2);
        // With vibration on, each key press vibrates for 30 ms.
        assertEquals(30, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // A second page, as the app comes back from the permission screen: its sidebar hears the change too.
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        sidebar(R.id.ll_decimal_mark);
        // Comma is picked in the decimal-mark popup of the second page. After that page is
        // destroyed, the open window shows 1,52 and its dot key reads ",".
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.rrl_comma).performClick();
        idle(0);
        second.pause().stop().destroy();
        assertEquals("1,52", text(R.id.et_input));
        assertEquals(",", text(R.id.digit_dot));
    }

    /**
     * Advances the looper clock by ms and then runs whatever is due; idle(0) only runs tasks
     * already pending.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A view of the sidebar, tapped after opening it as the user does. */
    private void sidebar(int id) {
        // Tapping the title opens the drawer first, and the entry is then looked up inside it.
        controller.get().findViewById(R.id.tv_title).performClick();
        controller.get().findViewById(R.id.sidebar_drawer).findViewById(id).performClick();
        idle(0);
    }

    private FloatBubbleView bubble() {
        return FloatWindowManager.getInstance().getBubbleView();
    }

    /** Views of the floating calculator. */
    private void tap(int... ids) {
        for (int id : ids) {
            // Each key is clicked and the looper idled in turn, followed by 500 ms for delayed
            // updates.
            FloatWindowManager.getInstance().getWindowView().findViewById(id).performClick();
            idle(0);
        }
        idle(500);
    }

    private String text(int id) {
        return ((TextView) FloatWindowManager.getInstance().getWindowView().findViewById(id)).getText().toString();
    }

    private static WindowManager.LayoutParams at(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    /** A finger put down near the top left of the window, moved by dx, dy and lifted; 0, 0 is a tap. */
    private static void touch(View window, float dx, float dy) {
        // All the events share down time t and event time t.
        long t = SystemClock.uptimeMillis();
        // Down at (5, 40), then ten moves in equal steps (for example, dy 60 moves 6 px per step),
        // then up at the end point. The 500 ms idle lets any animation finish.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 40, 0));
        for (int i = 1; i <= 10; i++) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5 + dx * i / 10, 40 + dy * i / 10, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5 + dx, 40 + dy, 0));
        idle(500);
    }
}
