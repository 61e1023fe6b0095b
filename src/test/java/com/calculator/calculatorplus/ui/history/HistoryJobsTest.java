/*
 * Tests the history page through MainActivity. Entries are added straight to HistoryStore or by
 * pressing equals, the page is opened by a synthetic downward drag on the activity, and rows are
 * read from the RecyclerView after each is scrolled into view. newProcess forgets HistoryStore's
 * static instance, so the next getInstance loads again from storage, which stands in for a process
 * restart. The 1000 ms idles after opening, restoring and closing give the page's slide time to
 * finish before the state is checked.
 */
package com.calculator.calculatorplus.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.StartedScreens;
import com.calculator.calculatorplus.db.ResultEntry;
import com.calculator.calculatorplus.prefs.AppSettings;
import com.calculator.calculatorplus.ui.main.DragLayout;
import com.calculator.calculatorplus.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The history page: pulled down over the calculator, lines grouped by day, restore, swipe, clear, close,
 * kept across a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {

    /**
     * Milliseconds in a day, used to date an entry three days back so it falls into a separate day
     * group.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * One timestamp per test instance, so entries dated now share a day group and match
     * formatTime(now).
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        // Forgotten before the activity starts, so the store loads fresh.
        newProcess();
        AppSettings.setGestureGuidanceCount(1);
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void linesComputedWithEqualsShowGroupedByDayInThePagePulledDown() {
        store().addEntry(new ResultEntry("1+1", "2", 0, now - 3 * DAY, 1));
        store().addEntry(new ResultEntry("4×5", "20", 0, now, 1));
        for (int id : new int[]{R.id.digit_2, R.id.digit_plus, R.id.digit_3, R.id.digit_equal}) {
            activity.findViewById(id).performClick();
            idle(0);
        }
        open();
        // Four rows: the two stored lines, the new 2+3 line, and the current-expression row.
        assertEquals(4, list().getAdapter().getItemCount());
        assertRow(0, "1+1", "2");
        assertRow(1, "4×5", "20");
        assertRow(2, "2+3", "5");
        assertRow(3, "5", "5");
        HistoryAdapter adapter = (HistoryAdapter) list().getAdapter();
        assertEquals(adapter.formatTime(now - 3 * DAY), text(0, R.id.history_date));
        assertEquals(adapter.formatTime(now), text(1, R.id.history_date));
        // Row 2 falls on the same day as row 1, so its date header is hidden.
        assertEquals(View.GONE, row(2).findViewById(R.id.history_date).getVisibility());
        // The last row's header is the current-expression title instead of a date.
        assertEquals(activity.getString(R.string.title_current_expression), text(3, R.id.history_date));
    }

    @Test
    public void theFloatingCalculatorsHistoryButtonIntentOpensThePage() {
        // Clears the queued starts so the next one read is the intent launchWithHistory makes.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        MainActivity.launchWithHistory();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller.pause().stop().destroy();
        // Restarts the activity with that intent; the 1500 ms idle lets the page finish opening.
        start(intent);
        idle(1500);
        assertTrue(activity.getFragmentManager().findFragmentByTag("HistoryFragment").isVisible());
        assertTrue(((DragLayout) activity.findViewById(R.id.drag_layout)).isOpened());
    }

    @Test
    public void tappingALineRestoresItInTheModeItWasSavedInAndClosesThePage() {
        // Type 2 restores into scientific mode and type 1 into basic mode, as the title assertions
        // show.
        store().addEntry(new ResultEntry("6÷3", "2", 0, now, 2));
        store().addEntry(new ResultEntry("1+1", "2", 0, now, 1));
        open();
        // A click on either the formula or the result of a row restores that line.
        row(0).findViewById(R.id.history_formula).performClick();
        idle(1000);
        assertClosed();
        assertEquals(activity.getString(R.string.science), title());
        assertEquals("6÷3", display(R.id.et_input));
        open();
        // Row 1 is 1+1 because 6÷3 was stored first.
        row(1).findViewById(R.id.history_result).performClick();
        idle(1000);
        assertClosed();
        assertEquals(activity.getString(R.string.base), title());
        assertEquals("1+1", display(R.id.et_input));
    }

    @Test
    public void swipingALineRemovesIt() {
        store().addEntry(new ResultEntry("1+1", "2", 0, now, 1));
        store().addEntry(new ResultEntry("4×5", "20", 0, now, 1));
        open();
        // Swiping the first row deletes 1+1 from both the store and the list.
        swipe(row(0));
        assertEquals(1, store().getEntries().size());
        assertEquals("4×5", store().getEntries().get(0).getExpression());
        assertRow(0, "4×5", "20");
    }

    @Test
    public void clearAsksForConfirmationThenEmptiesTheList() {
        store().addEntry(new ResultEntry("1+1", "2", 0, now, 1));
        open();
        activity.findViewById(R.id.iv_clear).performClick();
        idle(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button cancels, leaving the store untouched.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(1, store().getEntries().size());
        activity.findViewById(R.id.iv_clear).performClick();
        idle(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(store().getEntries().isEmpty());
        // An empty list shows a single TextView row holding the history_empty text.
        assertEquals(activity.getString(R.string.history_empty), ((TextView) row(0)).getText().toString());
    }

    @Test
    public void theBackKeyAndTheToolbarArrowCloseThePage() {
        open();
        activity.onBackPressed();
        idle(1000);
        assertClosed();
        open();
        ArrayList<View> arrow = new ArrayList<>();
        // The back arrow is found by its content description, key_back.
        activity.findViewById(R.id.history_toolbar).findViewsWithText(arrow, activity.getString(R.string.key_back),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        arrow.get(0).performClick();
        idle(1000);
        assertClosed();
        // Closing the page must not finish the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void historySurvivesARestartInOrder() throws Exception {
        store().addEntry(new ResultEntry("6÷3", "2", 0, now - 3 * DAY, 2));
        store().addEntry(new ResultEntry("1+1", "2", 0, now, 1));
        controller.pause().stop().destroy();
        // After the store is forgotten and the activity restarted, entries reload oldest first
        // with their type and time intact.
        newProcess();
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertEquals(2, store().getEntries().size());
        assertEquals(2, store().getEntries().get(0).getType());
        assertEquals(now - 3 * DAY, store().getEntries().get(0).getTime());
        open();
        assertRow(0, "6÷3", "2");
        assertRow(1, "1+1", "2");
    }

    /** Faults mended: the current-expression row kept no mode; after a rotation it stood in for the newest line. */
    @Test
    public void theCurrentExpressionRowKeepsTheModeAndIsNoSavedLine() {
        store().addEntry(new ResultEntry("6÷3", "2", 0, now, 2));
        open();
        // Restoring 6÷3 puts it in the display, so on reopening it appears as the
        // current-expression row at position 1, below the saved line.
        row(0).findViewById(R.id.history_formula).performClick();
        idle(1000);
        open();
        row(1).findViewById(R.id.history_formula).performClick();
        idle(1000);
        assertEquals(activity.getString(R.string.science), title());

        // Clearing empties the display, so after the recreate the list holds only the saved line,
        // and its header is a date rather than the current-expression title.
        activity.findViewById(R.id.digit_clear).performClick();
        open();
        controller.recreate();
        activity = controller.get();
        idle(1000);
        assertEquals(1, list().getAdapter().getItemCount());
        assertFalse(activity.getString(R.string.title_current_expression).equals(text(0, R.id.history_date)));
    }

    /** Faults mended: the newest line could not be swiped; rows below a swiped one restored no line. */
    @Test
    public void everySavedLineSwipesAwayAndRowsBelowRestoreTheirOwnLine() {
        // Stores four lines, 1+1 through 4+4, all dated now.
        for (int i = 1; i <= 4; i++) {
            store().addEntry(new ResultEntry(i + "+" + i, String.valueOf(i + i), 0, now, 1));
        }
        open();
        // Swiping the last, newest row leaves three lines. Swiping row 0 next leaves 2+2 and 3+3,
        // and row 1 must then restore 3+3.
        swipe(row(3));
        assertEquals(3, store().getEntries().size());
        swipe(row(0));
        row(1).findViewById(R.id.history_result).performClick();
        idle(1000);
        assertEquals("3+3", display(R.id.et_input));
    }

    private static void newProcess() throws Exception {
        StartedScreens.forget(HistoryStore.class, "instance");
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle(0);
    }

    private HistoryStore store() {
        return HistoryStore.getInstance(activity);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulls the display down, as a user opens the history page. */
    private void open() {
        // Down at (160, 200), ten moves of 25 px each 16 ms apart reaching y = 450, then up: a 250
        // px pull that opens the page.
        touch(MotionEvent.ACTION_DOWN, 160, 200);
        for (int i = 1; i <= 10; i++) {
            idle(16);
            touch(MotionEvent.ACTION_MOVE, 160, 200 + 25 * i);
        }
        touch(MotionEvent.ACTION_UP, 160, 450);
        idle(1000);
    }

    /**
     * The horizontal counterpart of open(): starts at the row's centre and moves 250 px to the
     * left.
     */
    private void swipe(View row) {
        int[] at = new int[2];
        // Window coordinates are needed because the events go to the activity rather than to the
        // row.
        row.getLocationInWindow(at);
        int x = at[0] + row.getWidth() / 2;
        int y = at[1] + row.getHeight() / 2;
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            idle(16);
            touch(MotionEvent.ACTION_MOVE, x - 25 * i, y);
        }
        touch(MotionEvent.ACTION_UP, x - 250, y);
        idle(1000);
    }

    private void touch(int action, int x, int y) {
        long time = SystemClock.uptimeMillis();
        // Dispatched to the activity, so whichever view lies under the point receives the event,
        // including the DragLayout.
        activity.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    private void assertClosed() {
        assertNull(activity.getFragmentManager().findFragmentByTag("HistoryFragment"));
        assertFalse(((DragLayout) activity.findViewById(R.id.drag_layout)).isOpened());
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.history_recycler_view);
    }

    /** The row at that position, scrolled into sight as a user would. */
    private View row(int position) {
        // An off-screen row has no view holder. Scrolling and idling let the list lay it out
        // before findViewHolderForAdapterPosition is called.
        list().scrollToPosition(position);
        idle(100);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private void assertRow(int position, String expression, String result) {
        assertEquals(expression, text(position, R.id.history_formula));
        assertEquals(result, text(position, R.id.history_result));
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.tv_title)).getText().toString();
    }

    private String display(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
