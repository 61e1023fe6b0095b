/*
 * Tests the calculator page through MainActivity's basic_view. Keys are clicked by id with the
 * main looper idled after each, sidebar entries are reached by first tapping the title, and popups
 * are taken as the application's latest PopupWindow. setUp resets static settings, marks the
 * guidance as seen, refreshes TextUtil's cached separators and empties HistoryStore. Each test
 * starts its own activity, and tearDown finishes the last one started. Results are compared as
 * displayed text, so grouping and decimal marks are part of every expectation.
 */
package com.calculator.calculatorplus.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.StartedScreens;
import com.calculator.calculatorplus.db.ResultEntry;
import com.calculator.calculatorplus.prefs.AppSettings;
import com.calculator.calculatorplus.ui.history.HistoryStore;
import com.calculator.calculatorplus.util.text.TextUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The calculator page's jobs, each tapped through MainActivity as a user reaches it. */
@RunWith(RobolectricTestRunner.class)
public class CalculatorJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Statics outlive a test: the preferences cache, the history store and the separators.
        StartedScreens.resetSettings();
        AppSettings.setGestureGuidanceCount(1);
        TextUtil.refreshSeparators();
        // Cleared because tests count the history entries made by their own equals presses.
        HistoryStore.getInstance(app).clear();
    }

    @After
    public void tearDown() {
        // Null when a test fails before calling start().
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Can be called again after a destroy to stand for a restart; controller then points at the
     * new activity.
     */
    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /**
     * Runs pending main-looper tasks without advancing the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View calculator() {
        // All key and display lookups are scoped to basic_view.
        return controller.get().findViewById(R.id.basic_view);
    }

    private void tap(int... ids) {
        for (int id : ids) {
            calculator().findViewById(id).performClick();
            idle();
        }
    }

    /** A view of the sidebar (the drawer), tapped as the user does after opening it. */
    private void sidebar(int id) {
        controller.get().findViewById(R.id.tv_title).performClick();
        controller.get().findViewById(R.id.sidebar_drawer).findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) calculator().findViewById(id)).getText().toString();
    }

    private PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void basicKeypadShowsLiveResultsAndSavesEqualsToHistory() {
        start();
        tap(R.id.digit_1, R.id.digit_2, R.id.digit_plus, R.id.digit_3, R.id.digit_0);
        // The live result appears before equals is pressed.
        assertEquals("42", text(R.id.et_result));
        tap(R.id.digit_equal);
        // After equals, the input shows the result and the expression is saved to history.
        assertEquals("42", text(R.id.et_input));
        ArrayList<ResultEntry> history = HistoryStore.getInstance(app).getEntries();
        assertEquals("12+30", history.get(history.size() - 1).getExpression());

        tap(R.id.digit_1, R.id.digit_0, R.id.digit_0, R.id.digit_0, R.id.digit_mul,
                R.id.digit_1, R.id.digit_0, R.id.digit_0, R.id.digit_0, R.id.digit_equal);
        assertEquals("1,000,000", text(R.id.et_input));
        tap(R.id.digit_1, R.id.digit_divide, R.id.digit_1, R.id.digit_0, R.id.digit_0, R.id.digit_0,
                R.id.digit_0, R.id.digit_0, R.id.digit_0, R.id.digit_equal);
        // 1 ÷ 1000000 is shown in scientific notation as 1.0E-6.
        assertEquals("1.0E-6", text(R.id.et_input));

        tap(R.id.digit_1, R.id.digit_divide, R.id.digit_0);
        TextView result = (TextView) calculator().findViewById(R.id.et_result);
        // Clicked without idling, so the shake animation is still attached when checked.
        calculator().findViewById(R.id.digit_equal).performClick();
        assertNotNull(result.getAnimation()); // the shake, which idling plays to its end
        assertEquals(app.getString(R.string.wrong), result.getText().toString());
        assertEquals(app.getResources().getColor(R.color.text_wrong), result.getCurrentTextColor());
        idle();
        // Three entries: 12+30, 1000×1000 and 1÷1000000. The failed 1÷0 and the typed 2+3 without
        // equals are not saved.
        tap(R.id.digit_clear, R.id.digit_2, R.id.digit_plus, R.id.digit_3); // typed, no equals: not saved
        assertEquals(3, HistoryStore.getInstance(app).getEntries().size());
    }

    @Test
    public void scientificKeypadComputesFunctionsAndTogglesDegrees() {
        AppSettings.setDegree(false);
        MainActivity activity = start();
        sidebar(R.id.scientific);
        assertEquals(app.getString(R.string.science), ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        // √16 + 3! + 2² + ∛27 + log(100) + 50% + 2³ = 4 + 6 + 4 + 3 + 2 + 0.5 + 8 = 27.5, so the
        // final key raises 2 to the power 3.
        tap(R.id.digit_sqrt, R.id.digit_1, R.id.digit_6, R.id.digit_right, R.id.digit_plus,
                R.id.digit_3, R.id.digit_factorial, R.id.digit_plus, R.id.digit_2, R.id.digit_square, R.id.digit_plus,
                R.id.digit_sqrt_3, R.id.digit_2, R.id.digit_7, R.id.digit_right, R.id.digit_plus,
                R.id.digit_log, R.id.digit_1, R.id.digit_0, R.id.digit_0, R.id.digit_right, R.id.digit_plus,
                R.id.digit_5, R.id.digit_0, R.id.digit_percent, R.id.digit_plus,
                R.id.digit_2, R.id.digit_times_square, R.id.digit_3);
        assertEquals("27.5", text(R.id.et_result));
        tap(R.id.digit_clear, R.id.digit_pi, R.id.digit_mul, R.id.digit_e);
        // π × e shown to ten decimal places.
        assertEquals("8.5397342227", text(R.id.et_result));

        tap(R.id.digit_clear, R.id.digit_sin, R.id.digit_3, R.id.digit_0);
        View deg = calculator().findViewById(R.id.tv_deg);
        // The radian/degree label is shown once sin is in the input and is gone after clearing and
        // typing 1.
        assertTrue(deg.isShown());
        assertEquals(app.getString(R.string.radian), text(R.id.tv_deg));
        // Tapping the label switches to degrees and re-evaluates sin(30) to 0.5.
        tap(R.id.tv_deg);
        assertEquals(app.getString(R.string.degree), text(R.id.tv_deg));
        assertEquals("0.5", text(R.id.et_result));
        tap(R.id.digit_clear, R.id.digit_1);
        assertFalse(deg.isShown());
    }

    @Test
    public void deleteRemovesATokenAndClearEmptiesBothDisplays() {
        start();
        sidebar(R.id.scientific);
        tap(R.id.digit_2, R.id.digit_plus, R.id.digit_sin);
        assertEquals("2+sin(", text(R.id.et_input));
        // Delete removes the whole "sin(" token, not a single character.
        tap(R.id.digit_delete);
        assertEquals("2+", text(R.id.et_input));
        tap(R.id.digit_sin, R.id.digit_9, R.id.digit_0);
        assertEquals("2+sin(90", text(R.id.et_input));
        tap(R.id.digit_clear);
        assertEquals("", text(R.id.et_input) + text(R.id.et_result));
        tap(R.id.digit_4, R.id.digit_2);
        // A long press on delete clears both displays.
        calculator().findViewById(R.id.digit_delete).performLongClick();
        assertEquals("", text(R.id.et_input) + text(R.id.et_result));
        tap(R.id.digit_sin); // a tap inside the function name, from its left, puts the cursor past it
        EditText input = (EditText) calculator().findViewById(R.id.et_input);
        // Moving the cursor to 0 and then to 2 places it inside "sin(", and the 3 still lands
        // after the "(".
        input.setSelection(0);
        input.setSelection(2);
        tap(R.id.digit_3);
        assertEquals("sin(3", text(R.id.et_input));
    }

    @Test
    public void memoryKeysKeepTheirValueAcrossPauseAndRestart() {
        start();
        sidebar(R.id.check_memory);
        View memoryRow = calculator().findViewById(R.id.lly_memory_button);
        assertTrue(memoryRow.isShown());
        // M+ stores 42 and shows the memory display; M− with 2 then leaves 40.
        tap(R.id.digit_4, R.id.digit_2, R.id.digit_m_plus);
        assertEquals("42", text(R.id.tv_memory));
        assertTrue(calculator().findViewById(R.id.ll_memory_layout).isShown());
        tap(R.id.digit_clear, R.id.digit_2, R.id.digit_m_minus);
        assertEquals("40", text(R.id.tv_memory));

        // The value survives pause and resume (40 + 1 = 41), and survives a full destroy and
        // restart.
        controller.pause().resume();
        idle();
        tap(R.id.digit_clear, R.id.digit_1, R.id.digit_m_plus);
        assertEquals("41", text(R.id.tv_memory));

        controller.pause().stop().destroy();
        start();
        assertEquals("41", text(R.id.tv_memory));
        // MR recalls 41 into the input; MC clears the memory and hides its display.
        tap(R.id.digit_m_r);
        assertEquals("41", text(R.id.et_input));
        tap(R.id.digit_m_c);
        assertFalse(calculator().findViewById(R.id.ll_memory_layout).isShown());

        // Toggling memory off again hides the memory key row.
        sidebar(R.id.check_memory);
        assertFalse(calculator().findViewById(R.id.lly_memory_button).isShown());
    }

    @Test
    public void resultPopupCopiesAndPastesNumbersInBothDecimalMarks() {
        start();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        tap(R.id.digit_1, R.id.digit_0, R.id.digit_0, R.id.digit_0, R.id.digit_mul,
                R.id.digit_1, R.id.digit_0, R.id.digit_0, R.id.digit_0, R.id.et_result);
        assertTrue(popup().isShowing());
        popup().getContentView().findViewById(R.id.copy).performClick();
        // The copied text keeps its grouping commas, and pasting 1,000,000 back is read as that
        // number.
        assertEquals("1,000,000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.copy_toast), ShadowToast.getTextOfLatestToast());
        paste();
        assertEquals("1,000,000", text(R.id.et_input));
        assertEquals("1,000,000", text(R.id.et_result));

        tap(R.id.digit_clear, R.id.digit_1, R.id.digit_divide, R.id.digit_3, R.id.digit_0, R.id.digit_0, R.id.digit_0,
                R.id.digit_0, R.id.digit_0, R.id.et_result);
        popup().getContentView().findViewById(R.id.copy).performClick();
        paste();
        // 1 ÷ 300000 is 3.3333333333E-6; pasted and multiplied by 3, it gives 9.9999999999E-6.
        assertEquals("3.3333333333E-6", text(R.id.et_input));
        tap(R.id.digit_mul, R.id.digit_3);
        assertEquals("9.9999999999E-6", text(R.id.et_result));

        // "1x5" is rejected with the paste error toast, and the input stays empty.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "1x5"));
        paste();
        assertEquals(app.getString(R.string.paste_error_toast), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(R.id.et_input));

        sidebar(R.id.ll_decimal_mark);
        popup().getContentView().findViewById(R.id.rrl_comma).performClick();
        tap(R.id.digit_1, R.id.digit_divide, R.id.digit_4, R.id.et_result);
        popup().getContentView().findViewById(R.id.copy).performClick();
        paste();
        // With the comma decimal mark, 1 ÷ 4 copies and pastes as 0,25.
        assertEquals("0,25", text(R.id.et_input));
        assertEquals("0,25", text(R.id.et_result));
    }

    /** Clears the displays, then pastes through the result field's popup. */
    private void paste() {
        // Clears first so the paste starts from an empty display.
        tap(R.id.digit_clear, R.id.et_result);
        popup().getContentView().findViewById(R.id.paste).performClick();
        idle();
    }

    @Test
    public void gestureGuidanceShowsOnceAndItsDemoValueGoes() {
        // A count of 0 makes the guidance popup show at start with a demo result of 100,000.
        // Confirming hides it and removes the value, and a restart shows neither again.
        AppSettings.setGestureGuidanceCount(0);
        start();
        PopupWindow guidance = popup();
        assertTrue(guidance.isShowing());
        assertEquals("100,000", text(R.id.et_result));
        guidance.getContentView().findViewById(R.id.btn_confirm).performClick();
        idle();
        assertFalse(guidance.isShowing());
        assertEquals("", text(R.id.et_result));

        controller.pause().stop().destroy();
        start();
        assertEquals("", text(R.id.et_result));
    }

    @Test
    public void decimalMarkFromTheSidebarChangesDisplaysMemoryAndGrouping() {
        MainActivity activity = start();
        sidebar(R.id.check_memory);
        tap(R.id.digit_1, R.id.digit_0, R.id.digit_0, R.id.digit_0, R.id.digit_m_plus, R.id.digit_clear);
        tap(R.id.digit_1, R.id.digit_2, R.id.digit_3, R.id.digit_4, R.id.digit_dot, R.id.digit_5,
                R.id.digit_plus, R.id.digit_1);
        // Grouping comma and decimal point, as in the default style.
        assertEquals("1,234.5+1", text(R.id.et_input));
        sidebar(R.id.ll_decimal_mark);
        popup().getContentView().findViewById(R.id.rrl_comma).performClick();
        idle();
        // The comma mark swaps both separators in the input and the live result: "." groups and
        // "," marks decimals.
        assertEquals("1.234,5+1", text(R.id.et_input));
        assertEquals("1.235,5", text(R.id.et_result));
        assertEquals(",", text(R.id.digit_dot));
        assertEquals(TextUtil.COMMA_SYMBOL,
                ((TextView) activity.findViewById(R.id.tv_decimal_style)).getText().toString());
        tap(R.id.digit_0, R.id.digit_0, R.id.digit_0);
        // Digits typed after the switch group with "." too: 1234.5 + 1000 = 2234.5.
        assertEquals("1.234,5+1.000", text(R.id.et_input));
        assertEquals("2.234,5", text(R.id.et_result));

        // The memory value 1000, stored before the switch, now shows as 1.000. MR + 1 gives 1.001,
        // and M+ with 5 gives 1.005.
        assertEquals("1.000", text(R.id.tv_memory));
        tap(R.id.digit_clear, R.id.digit_m_r, R.id.digit_plus, R.id.digit_1);
        assertEquals("1.001", text(R.id.et_result));
        tap(R.id.digit_clear, R.id.digit_5, R.id.digit_m_plus);
        assertEquals("1.005", text(R.id.tv_memory));
    }

    @Test
    public void keysVibrateOnlyWhenVibrationIsOn() {
        start();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        tap(R.id.digit_7);
        // No vibration by default; once turned on in the sidebar, each key vibrates for 30 ms.
        assertFalse(shadowOf(vibrator).isVibrating());
        sidebar(R.id.check_vibration);
        tap(R.id.digit_7);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(30, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void rotationKeepsModeAndBothDisplays() {
        start();
        sidebar(R.id.scientific);
        tap(R.id.digit_2, R.id.digit_plus, R.id.digit_3);
        // The land qualifier plus configurationChange rebuilds the page in landscape. The mode,
        // the input, the live result and the sin key all remain.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(app.getResources().getConfiguration())).visible();
        idle();
        assertEquals(app.getString(R.string.science),
                ((TextView) controller.get().findViewById(R.id.tv_title)).getText().toString());
        assertTrue(calculator().findViewById(R.id.digit_sin).isShown());
        assertEquals("2+3", text(R.id.et_input));
        assertEquals("5", text(R.id.et_result));
    }
}
