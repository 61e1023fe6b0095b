/*
 * Drives the equation page of MainActivity under Robolectric by clicking its keypad buttons, then
 * reads the equation lines, error marks, toasts and the result dialog. setUp resets static
 * settings, builds the activity and switches to the equation page through the sidebar. tearDown
 * puts back the solver executor that a test may replace. Solving goes through solve(): it taps the
 * solve key, waits for the result fragment, then replays the WebView's page-finished callback so
 * the dialog reveals the LaTeX text the tests match. Each action is followed by idling the main
 * looper, so posted animations and callbacks run before the assertions.
 */
package com.calculator.calculatorplus.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.calculator.calculatorplus.StartedScreens.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.evaluator.async2.EvalExecutor;
import com.calculator.calculatorplus.prefs.AppSettings;
import com.calculator.calculatorplus.util.text.TextUtil;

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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** The equation page's jobs (sidebar, equation), each tapped through MainActivity as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class EquationJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The executor is captured when the test object is built, so tearDown can restore it after a
     * test swaps EvalExecutor.executor for one that only records solves.
     */
    private final Executor solver = EvalExecutor.executor;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        // Statics outlive a test: the preferences PrefsStore keeps (with the last mark chosen) and the separators.
        AppSettings.setDecimalStyle(TextUtil.DOT_SYMBOL);
        AppSettings.setGestureGuidanceCount(1);
        // Called after the decimal style is stored, so the separators it refreshes match the dot
        // mark set just above.
        TextUtil.refreshSeparators();
        // setup() runs create, start and resume, so the views exist before the sidebar is clicked.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Every test begins on the equation page; the 100 ms idle lets the work posted by the page
        // switch run first.
        sidebar(R.id.equation);
        idle(Duration.ofMillis(100));
    }

    @After
    public void tearDown() {
        // Undoes the swap made by the time-out test, so later tests solve on the real executor
        // again.
        EvalExecutor.executor = solver;
        EvalExecutor.resetExecutor(); // a solve's end shuts the pool it ran on down
        // Destroying the activity keeps its views and dialogs from carrying into the next test.
        controller.pause().stop().destroy();
    }

    private static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /**
     * Opens the drawer by clicking the title, then clicks the entry inside the drawer; idling for
     * zero runs only the work already due.
     */
    private void sidebar(int id) {
        controller.get().findViewById(R.id.tv_title).performClick();
        controller.get().findViewById(R.id.sidebar_drawer).findViewById(id).performClick();
        idle(Duration.ZERO);
    }

    /**
     * The equation page is taken as the parent of its container, so lookups stay inside this page
     * even though other pages reuse ids such as the digit keys.
     */
    private View page() {
        return (View) controller.get().findViewById(R.id.rl_equation_container).getParent();
    }

    /**
     * Clicks the ids in order and runs due main-thread work after each, so each line is updated
     * before the next key, as with a user typing.
     */
    private void tap(int... ids) {
        for (int id : ids) {
            page().findViewById(id).performClick();
            idle(Duration.ZERO);
        }
    }

    private TextView line(int id) {
        return (TextView) page().findViewById(id);
    }

    /**
     * Null while no result dialog is shown; tests use that to tell whether a solve gave a result
     * and whether the return button closed it.
     */
    private DialogFragment result() {
        return (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("EquationResultFragment");
    }

    /** Solves and returns the LaTeX page the result dialog shows, doing the device's part (the page loads). */
    private String solve() throws InterruptedException {
        tap(R.id.digit_solve);
        // The solve ends on EvalExecutor rather than the main thread, so the test polls for the
        // fragment instead of idling a fixed time.
        await(() -> result() != null);
        return shown();
    }

    /**
     * Also called on its own after the mode toggle, because each toggle renders the page again and
     * the load has to be replayed.
     */
    private String shown() {
        idle(Duration.ofMillis(1200)); // the dialog fades in, the result slides up and is rendered
        WebView view = result().getDialog().findViewById(R.id.mv_result);
        // Robolectric's WebView never finishes a load itself, so the client's callback is invoked
        // by hand with a null URL; the view is made visible only after it.
        shadowOf(view).getWebViewClient().onPageFinished(view, null);
        idle(Duration.ofMillis(600));
        assertEquals(View.VISIBLE, view.getVisibility());
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void oneEquationShowsExactAndDecimalRootsInTheResultDialog() throws Exception {
        // Typing 2x+1=5 gives x=2. The expected set is the escaped LaTeX the dialog renders, so
        // braces and backslashes are doubled in Java.
        tap(R.id.digit_2, R.id.digit_x, R.id.digit_plus, R.id.digit_1, R.id.digit_equal, R.id.digit_5);
        assertTrue(solve().contains("\\{\\{x\\to 2\\}\\}"));
        assertEquals("2x+1=5", ((TextView) result().getDialog().findViewById(R.id.tv_first_equation)).getText().toString());
        assertEquals(0, ((ViewGroup) result().getDialog().findViewById(R.id.ad_content_layout)).getChildCount());
        // The mode button switches the roots from exact to decimal form (2 becomes 2.0) and the
        // second click switches them back.
        result().getDialog().findViewById(R.id.iv_change_mode).performClick();
        assertTrue(shown().contains("x\\to 2.0"));
        result().getDialog().findViewById(R.id.iv_change_mode).performClick();
        assertTrue(shown().contains("x\\to 2\\}"));
        // Return dismisses the dialog and removes its fragment, so result() is null once the
        // pending work has run.
        result().getDialog().findViewById(R.id.iv_return).performClick();
        idle(Duration.ZERO);
        assertNull(result());

        // A long click on clear empties the line, so the second equation starts from nothing.
        page().findViewById(R.id.digit_clear).performLongClick();
        tap(R.id.digit_x, R.id.digit_power, R.id.digit_2, R.id.digit_minus, R.id.digit_4, R.id.digit_equal, R.id.digit_0);
        // x^2-4=0 has two roots, each listed as its own set: -2, then 2.
        assertTrue(solve().contains("\\{x\\to -2\\},\\{x\\to 2\\}"));
    }

    @Test
    public void twoEquationsOnTwoLinesSolveTogether() throws Exception {
        // Enter after a full first equation opens a second line with a brace; the 400 ms idle lets
        // them appear before isShown is checked.
        tap(R.id.digit_x, R.id.digit_plus, R.id.digit_y, R.id.digit_equal, R.id.digit_3, R.id.digit_enter);
        idle(Duration.ofMillis(400));
        assertTrue(page().findViewById(R.id.img_brace).isShown());
        assertTrue(line(R.id.et_second_equation).isShown());
        tap(R.id.digit_x, R.id.digit_minus, R.id.digit_y, R.id.digit_equal, R.id.digit_1);
        assertEquals("x+y=3", line(R.id.et_first_equation).getText().toString());
        // x+y=3 and x-y=1 solve together to x=2 and y=1, given in one set.
        assertTrue(solve().contains("x\\to 2,y\\to 1"));
        assertTrue(result().getDialog().findViewById(R.id.tv_second_equation).isShown());
    }

    @Test
    public void inputWithoutOneEqualsPerLineOrWithBadSyntaxIsRefused() throws Exception {
        // With no "=", solve only marks an error on the first line. Adding "==5" gives two equals
        // signs, which is refused the same way, and no dialog appears either time.
        tap(R.id.digit_2, R.id.digit_x, R.id.digit_plus, R.id.digit_1, R.id.digit_solve);
        assertNotNull(line(R.id.et_first_equation).getError());
        tap(R.id.digit_equal, R.id.digit_equal, R.id.digit_5, R.id.digit_solve);
        assertNotNull(line(R.id.et_first_equation).getError());
        assertNull(ShadowDialog.getLatestDialog());

        page().findViewById(R.id.digit_clear).performLongClick();
        // A line containing the digit_left key plus a valid second line gives the invalid-input
        // toast rather than an error mark, with neither a progress dialog nor a result.
        tap(R.id.digit_x, R.id.digit_plus, R.id.digit_left, R.id.digit_equal, R.id.digit_3, R.id.digit_enter);
        idle(Duration.ofMillis(400));
        tap(R.id.digit_x, R.id.digit_minus, R.id.digit_y, R.id.digit_equal, R.id.digit_1, R.id.digit_solve);
        assertEquals(app.getString(R.string.equation_input_invalid), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(result());
    }

    @Test
    public void noRootTimeOutAndBackKeyEndTheSolveWithoutAResult() throws Exception {
        // x=x+1 has no root. The no_root toast comes only after the solve ends on the executor, so
        // the test polls for it, then idles 1 s before checking that no result is shown.
        tap(R.id.digit_x, R.id.digit_equal, R.id.digit_x, R.id.digit_plus, R.id.digit_1, R.id.digit_solve);
        await(() -> app.getString(R.string.no_root).equals(ShadowToast.getTextOfLatestToast()));
        idle(Duration.ofSeconds(1));
        assertNull(result());

        List<Runnable> running = new ArrayList<>(); // solves that have not finished yet
        // running::add stores each solve instead of running it, so the solve never ends by itself
        // and the time-out and back-key paths can be reached.
        EvalExecutor.executor = running::add;
        tap(R.id.digit_solve);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // After 15 s of looper time the progress dialog has closed with the time-out toast, so the
        // time-out must be no longer than that.
        idle(Duration.ofSeconds(15));
        assertFalse(progress.isShowing());
        assertEquals("Sorry, Solve Equation Time Out", ShadowToast.getTextOfLatestToast());

        tap(R.id.digit_solve);
        // The same dialog object shows again, so the page reuses one progress dialog across
        // solves.
        assertTrue(progress.isShowing());
        View window = progress.getWindow().getDecorView();
        // Back is sent as a down/up pair to the dialog's window, which closes the progress dialog
        // without a result.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(Duration.ZERO);
        assertFalse(progress.isShowing());
        for (Runnable solve : running) {
            // Both stored solves are run only after they were given up (one by time-out, one by
            // the back key).
            solve.run(); // the cancelled solves come to their end: nothing is shown
        }
        idle(Duration.ofSeconds(1));
        // Exactly two solves were queued, one for each tap of solve after the swap.
        assertEquals(2, running.size());
        assertNull(result());
        // The latest toast is still the time-out one, so the late solves added no message of their
        // own.
        assertEquals("Sorry, Solve Equation Time Out", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteClearAndTheDecimalMarkApplyToTheEquationLines() throws Exception {
        // A short click on clear deletes one character: 1.5x=3 becomes 1.5x=, then 6 gives 1.5x=6.
        tap(R.id.digit_1, R.id.digit_dot, R.id.digit_5, R.id.digit_x, R.id.digit_equal, R.id.digit_3, R.id.digit_clear, R.id.digit_6);
        assertEquals("1.5x=6", line(R.id.et_first_equation).getText().toString());
        sidebar(R.id.ll_decimal_mark);
        // The decimal-mark entry opens a popup window; its rrl_comma row switches the mark to a
        // comma.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.rrl_comma).performClick();
        idle(Duration.ZERO);
        // Text already typed is rewritten with the new mark, and the dot key's label follows it.
        assertEquals("1,5x=6", line(R.id.et_first_equation).getText().toString());
        assertEquals(",", line(R.id.digit_dot).getText().toString());
        // 1,5x=6 gives x=4, shown in decimal form with the comma as 4,0.
        assertTrue(solve().contains("x\\to 4,0"));
        result().getDialog().findViewById(R.id.iv_return).performClick();
        idle(Duration.ZERO);

        tap(R.id.digit_enter);
        idle(Duration.ofMillis(400));
        tap(R.id.digit_7);
        // With both lines filled ("1,5x=6" and "7"), one long click on clear empties both; joining
        // the two texts checks them in one assertion.
        page().findViewById(R.id.digit_clear).performLongClick();
        assertEquals("", line(R.id.et_first_equation).getText().toString() + line(R.id.et_second_equation).getText());
    }
}
