/*
 * Drives a calculator display made of an input field, a result field, a memory readout and one of
 * two lazily inflated keyboards. Each key press edits the input and hands the cleaned expression
 * to the evaluator, which reports back through onResult or onError to fill the result field.
 * Pressing equal marks the next result as final, so the result is copied into the input, may be
 * saved to history, and a failure shows the error text with a shake. Memory keys combine the
 * stored value with the shown result through the same evaluator. EventBus messages, received
 * between attach and detach, update memory, decimal mark, vibration and the DEG button.
 */
package com.calculator.calculatorplus.ui.main;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.model2.BooleanHolder;
import com.calculator.calculatorplus.event.CheckDegEvent;
import com.calculator.calculatorplus.event.ClearGestureGuidanceEvent;
import com.calculator.calculatorplus.event.DecimalMarkChangedEvent;
import com.calculator.calculatorplus.event.SaveMemoryEvent;
import com.calculator.calculatorplus.model2.StatusMessage;
import com.calculator.calculatorplus.event.VibrationChangedEvent;
import com.calculator.calculatorplus.db.ResultEntry;
import com.calculator.calculatorplus.evaluator.EvalConfig;
import com.calculator.calculatorplus.evaluator.Evaluator;
import com.calculator.calculatorplus.evaluator.MathEvaluator;
import com.calculator.calculatorplus.evaluator.base.BaseSymbols;
import com.calculator.calculatorplus.prefs.AppSettings;
import com.calculator.calculatorplus.symbols.SymbolConverter;
import com.calculator.calculatorplus.ui.history.HistoryStore;
import com.calculator.calculatorplus.umeng.StatsLogger;
import com.calculator.calculatorplus.util.EditTextUtil;
import com.calculator.calculatorplus.util.FontHelper;
import com.calculator.calculatorplus.util.text.TextUtil;
import com.calculator.calculatorplus.widget.Calculator.CalcButton;
import com.calculator.calculatorplus.widget.Calculator.CalculatorEditText;
import com.ox.component.AppContext;
import com.ox.component.utils.DensityUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Besides handling clicks, the view is the evaluator's callback target, the paste target of its
 * copy/paste popup and a Refreshable whose onRefresh persists memory settings.
 */
public class BaseCalculatorView extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener,
    Evaluator.EvaluationListener, CopyPastePopup.PasteListener, Refreshable {
    private static final String TAG = BaseCalculatorView.class.getSimpleName();
    /**
     * Bundle keys used by onSaveInstanceState and onRestoreInstanceState to wrap the superclass
     * state next to the state field.
     */
    private static final String KEY_DATA = "super_data";
    private static final String KEY_STATE = "STATE_KEY";
    /**
     * Resolved once, when the class is first loaded, from the application context rather than from
     * this view's context.
     */
    public static String multiplyTenLabel = AppContext.getContext().getString(R.string.mulTen);

    /**
     * The same values 1 and 2 also serve as keyboard modes in setKeyboardMode, where 1 selects the
     * basic keyboard and 2 the normal one.
     */
    private static final int STATE_TYPING = 1;
    private static final int STATE_SHOWED_RESULT = 2;
    private static final int STATE_INSERT_PAREN = 3;
    private static final int STATE_ERROR = 4;

    /**
     * The default value is displayed in the text
     */
    public static String defaultDisplay = "0";
    /**
     * Memory value view
     */
    public TextView memoryText;
    /**
     * View for entering expressions
     */
    private CalculatorEditText inputEditText;
    /**
     * View for showing the result
     */
    private CalculatorEditText resultEditText;
    /**
     * Whether the memory key is displayed
     */
    private boolean memoryVisible;
    private ViewGroup displayLayout;
    /**
     * M text information display
     */
    public LinearLayout memoryLayout;
    /**
     * M text view
     */
    private TextView memoryCharText;
    /**
     * M key layout
     */
    private LinearLayout memoryButtonLayout;
    /**
     * Keyboard layout
     */
    private LinearLayout keyboardLayout;
    /**
     * DEG button view
     */
    private TextView degText;
    /**
     * Formatting class
     */
    public SymbolConverter resultFormatter;
    /**
     * M storage value
     */
    private String memoryValue;
    /**
     * One instance serves both the live evaluation of the input and the memory arithmetic of M+
     * and M−.
     */
    private MathEvaluator evaluator;
    /**
     * History manager
     */
    private HistoryStore historyDb = HistoryStore.getInstance(getContext());

    /**
     * Enable device vibration
     */
    private boolean vibrationEnabled;
    /**
     * Whether the next successful result is saved to history
     */
    private boolean pendingHistorySave;
    private Vibrator vibrator;

    /**
     * Anchored to the result field; a paste comes back through onPaste.
     */
    private CopyPastePopup copyPastePopup;
    /**
     * Whether the shown result came from the equal key
     */
    private int resultState = STATE_TYPING;

    /**
     * Current screen style
     */
    private int viewStyle = 1;

    /**
     * The equal key only acts while this is STATE_TYPING, and it is the only status saved across
     * recreation; resultState instead decides whether a digit starts a new input and whether a
     * result is copied into the input.
     */
    private int state = STATE_TYPING;

    /**
     * basic keyboard
     */
    private View basicKeyboardLayout;
    /**
     * Normal keyboard
     */
    private View normalKeyboardLayout;
    /**
     * Current Keyboard Style
     */
    private int keyboardMode;
    /**
     * Current screen direction
     */
    private int screenOrientation;

    /**
     * Holds the gesture guidance count, but restoreMemory and onUpdateMemory also overwrite it
     * with their passed code.
     */
    private int usageCount;
    /**
     * Points at the dot key of whichever keyboard was fetched last, so updateDotLabel relabels
     * only that keyboard.
     */
    private CalcButton dotButton;


    /**
     * Long press on delete clears everything
     */
    @Override
    public boolean onLongClick(View v) {
        // Only the delete key consumes a long press; returning false for other views lets normal
        // click handling continue.
        boolean isConsumed = false;
        switch (v.getId()) {
            case R.id.digit_delete:
                clearAll();
                isConsumed = true;
                break;
            default:
                break;
        }
        return isConsumed;
    }

    public BaseCalculatorView(Context context) {
        this(context, null);
    }

    public BaseCalculatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseCalculatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Views exist only after inflation, so all lookups and setup happen here rather than in the
     * constructors.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        displayLayout = findViewById(R.id.lly_display);
        memoryCharText = findViewById(R.id.tv_char_m);
        memoryText = findViewById(R.id.tv_memory);
        memoryLayout = findViewById(R.id.ll_memory_layout);
        keyboardLayout = findViewById(R.id.lly_keyboard);
        inputEditText = findViewById(R.id.et_input);
        resultEditText = findViewById(R.id.et_result);

        inputEditText.setShowComma(true);
        resultEditText.setShowComma(true);
        // Long press on the input is disabled; copying and pasting go through the popup on the
        // result field instead.
        inputEditText.setLongClickable(false);

        EditTextUtil.configure(inputEditText);
        EditTextUtil.configure(resultEditText);

        // keyboardMode starts at 0, so this call always differs, inflates the basic keyboard,
        // binds its buttons and sets memoryButtonLayout and dotButton.
        setKeyboardMode(STATE_TYPING);

        evaluator = MathEvaluator.newInstance();
        resultFormatter = new SymbolConverter();

        memoryButtonLayout = findViewById(R.id.lly_memory_button);
        degText = findViewById(R.id.tv_deg);
        degText.setOnClickListener(this);

        // Must follow the lookup of resultEditText, which the popup is attached to.
        copyPastePopup = new CopyPastePopup(resultEditText, getContext(), this);

        // memoryValue may already hold a value set by restoreMemory before inflation finished;
        // null or empty leaves the memory row as laid out.
        if (!"".equals(memoryValue) && null != memoryValue) {
            memoryText.setText(memoryValue);
            memoryLayout.setVisibility(View.VISIBLE);
        }
        setState(STATE_TYPING);
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Cached once; setMemoryVisible passes this orientation to the text size adjustment.
        screenOrientation = getContext().getResources().getConfiguration().orientation;

        FontHelper.applyLcdFont(resultEditText, inputEditText, memoryCharText, memoryText, degText);

        resultEditText.setShadowLayer(DensityUtils.dpToPx(2.0f), DensityUtils.dpToPx(2.0f), 0, Color.TRANSPARENT);
        inputEditText.setShadowLayer(DensityUtils.dpToPx(2.0f), DensityUtils.dpToPx(2.0f), 0, Color.TRANSPARENT);
    }

    /**
     * Runs on every attach, but only shows the sample value and guidance popup while the stored
     * count is below 1; raising the count to 1 makes later attaches skip it.
     */
    private void showWelcomeValue() {
        usageCount = AppSettings.getGestureGuidanceCount();
        if (viewStyle == 1 && usageCount < 1) {
            // A sample value to demonstrate the gestures; a ClearGestureGuidanceEvent later wipes
            // it through clearAll.
            resultEditText.setText("100,000");
            inputEditText.setText("");
            GestureGuidancePopup gestureWindow = new GestureGuidancePopup(getContext()); //Pop-ups showing operational guidance
            gestureWindow.show(resultEditText);
            usageCount++;
            AppSettings.setGestureGuidanceCount(usageCount);
        }
    }

    public int getViewStyle() {
        return viewStyle;
    }

    public void setViewStyle(int style) {
        viewStyle = style;
    }

    public void resetCalculator() {
        if (copyPastePopup != null) {
            copyPastePopup.dismiss();
        }
    }

    /**
     * True only while the copy/paste popup is showing; false before inflation, when the popup is
     * null.
     */
    public boolean isCalculating() {
        return null != copyPastePopup ? copyPastePopup.isShowing() : false;
    }

    /**
     * Binds click listeners to the keyboard buttons under the given view
     */
    private void bindButtonListeners(View rootView) {
        // The id list covers both keyboards, so ids missing from this layout return null and are
        // skipped.
        int[] buttonIds = ButtonIdGroups.getCalculatorButtonIds();
        for (int id : buttonIds) {
            try {
                View buttonView = rootView.findViewById(id);
                if (buttonView != null) {
                    buttonView.setOnClickListener(this);
                    // Delete is the only key that also gets a long-click listener, which clears
                    // everything.
                    if (buttonView.getId() == R.id.digit_delete) {
                        buttonView.setOnLongClickListener(this);
                    }
                }
            } catch (Exception e) {
                // A failure on one id is printed and the loop goes on with the remaining ids.
                e.printStackTrace();
            }
        }
    }

    /**
     * Sizes are in raw pixels, and only ids found as TextView under the given root are changed.
     */
    public static void setButtonTextSize(View rootView, float textSize) {
        int[] buttonIds = ButtonIdGroups.getCalculatorButtonIds();
        for (int id : buttonIds) {
            try {
                View buttonView = rootView.findViewById(id);
                if (buttonView instanceof TextView) {
                    ((TextView) buttonView).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_deg:
                // Flips the stored angle unit, relabels the key, then re-evaluates so the live
                // result uses the new unit.
                boolean isDegree = !AppSettings.isDegree();
                degText.setText(getContext().getString(isDegree ? R.string.degree : R.string.radian));
                AppSettings.setDegree(isDegree);
                evaluateInput();
                break;
            case R.id.digit_m_c:
                // Memory becomes empty rather than null, so M+ and M− still run afterwards while
                // MR is blocked until memory has a value.
                memoryValue = "";
                memoryLayout.setVisibility(INVISIBLE);
                break;
            case R.id.digit_m_plus:
                // Remember the current value of the interface + the original value
                if (memoryValue != null && !resultEditText.getCleanText().isEmpty()
                    && !resultEditText.getCleanText().equals(getContext().getString(R.string.wrong))) {
                    // The stored value without group separators, the plus label and the shown
                    // result form one expression, e.g. memory 1,200 and result 5 give 1200+5 for
                    // the evaluator.
                    String expr = TextUtil.stripGroupSeparator(memoryValue)
                        + getContext().getString(R.string.plus) + resultEditText.getCleanTextTrimComma();
                    // The sum replaces memory; M+ does nothing while memoryValue is null, an empty
                    // result or the error text is shown.
                    memoryValue = evaluator.evaluateSafe(TextUtil.toStandardNotation(expr));
                    memoryValue = TextUtil.normalizeInput(memoryValue);
                    memoryText.setText(memoryValue);
                    memoryLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.digit_m_minus:
                // Remember the original value - the current value of the interface
                if (memoryValue != null && !resultEditText.getCleanText().isEmpty()
                    && !resultEditText.getCleanText().equals(getContext().getString(R.string.wrong))) {
                    // Same scheme as M+ with the minus label, e.g. memory 10 and result 3 give
                    // 10−3.
                    String expr = TextUtil.stripGroupSeparator(memoryValue)
                        + getContext().getString(R.string.minus) + resultEditText.getCleanTextTrimComma();
                    memoryValue = evaluator.evaluateSafe(TextUtil.toStandardNotation(expr));
                    memoryValue = TextUtil.normalizeInput(memoryValue);
                    memoryText.setText(memoryValue);
                    memoryLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.digit_m_r:
                // Put the stored value into the current input box
                if (memoryValue != null && !"".equals(memoryValue)) {
                    // MR fills both fields with the stored value and resets their colors, which
                    // clears an error look left by onError.
                    inputEditText.setText(memoryValue);
                    // Result value added
                    resultEditText.setText(memoryValue);
                    // Restore fonts
                    resultEditText.setTextColor(getContext().getResources().getColor(R.color.text_display_result));
                    inputEditText.setTextColor(getContext().getResources().getColor(R.color.text_display_input));
                }
                break;
            case R.id.digit_clear:
                clearAll();
                break;
            case R.id.digit_delete:
                onDelete();
                evaluateInput();
                break;
            case R.id.digit_equal:
                // Equal only works while typing; after a result or an error, state is no longer
                // STATE_TYPING, so a repeated press returns below without vibrating or logging.
                if (state == STATE_TYPING) {
                    resultState = STATE_SHOWED_RESULT;
                    // The history flag is only raised when the input holds a recognised symbol, so
                    // a bare number evaluated with equal is not stored.
                    if (TextUtil.containsKnownSymbol(inputEditText.getCleanText())) {
                        pendingHistorySave = true;
                    }
                    // Set before evaluateInput so the callback sees STATE_SHOWED_RESULT, copies
                    // the result into the input and, on failure, shows the error.
                    setState(STATE_SHOWED_RESULT);
                    evaluateInput();
                    AppSettings.setCalculateTime(AppSettings.getCalculateTime() + 1);
                    // The DEG button is refreshed after 300 ms, by which time the posted result
                    // has replaced the input text.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateDegButton();
                        }
                    }, 300);
                    break;
                }
                // Returns instead of breaking, which skips the vibration and key logging below.
                return;
            default:
                // Any other key of type CalcButton puts the view back into typing, which
                // re-enables the equal key.
                if (v instanceof CalcButton) {
                    setState(STATE_TYPING);

                    String textOnScreen = ((CalcButton) (v)).getTextOnScreen();
                    // A digit after a shown result starts a new input
                    if (resultState == STATE_SHOWED_RESULT && (TextUtils.isDigitsOnly(textOnScreen))) {
                        // After a final result, a digit starts a fresh expression, while an
                        // operator keeps the result as the left operand.
                        inputEditText.clearText();
                    }
                    // Clear a previous error result
                    if (TextUtils.equals(getContext().getString(R.string.wrong), resultEditText.getCleanTextTrimComma())) {
                        // An error text is removed and the normal colors come back before the new
                        // token is added.
                        resultEditText.clearText();
                        resultEditText.setTextColor(getContext().getResources().getColor(R.color.text_display_result));
                        inputEditText.setTextColor(getContext().getResources().getColor(R.color.text_display_input));
                    }
                    // From here on results are live previews again, so setTextResult no longer
                    // copies them into the input.
                    resultState = STATE_TYPING;
                    // Because && binds before ||, labels of two or more characters other than the
                    // three power labels, and the square root label, get a left parenthesis, e.g.
                    // sin becomes sin( while 7 stays 7.
                    if (textOnScreen.length() >= 2 && !TextUtils.equals(getContext().getString(R.string.power_neg_one), textOnScreen)
                        && !TextUtils.equals(getContext().getString(R.string.power_two), textOnScreen)
                        && !TextUtils.equals(getContext().getString(R.string.power_three), textOnScreen)
                        || TextUtils.equals(getContext().getString(R.string.sqrt_sym), textOnScreen)) {
                        // Functions get an opening parenthesis
                        appendText(textOnScreen + getContext().getString(R.string.leftParen));

                    } else {
                        appendText(textOnScreen);
                    }
                    // set Deg button 's show or hide and set Deg button is Deg Or Rad state
                    updateDegButton();
                    evaluateInput();
                }
                break;
        }
        // Vibrates 30 ms after every handled key except an ignored equal press.
        if (vibrationEnabled) {
            vibrator.vibrate(30);
        }

        // Statistical logging of keypad buttons
        if (v instanceof TextView) {
            // Keys that are TextView log their label; the delete key is only matched by id when it
            // is not a TextView.
            StatsLogger.logKeyboardButton(((TextView) v).getText().toString());
        } else if (v.getId() == R.id.digit_delete) {
            StatsLogger.logKeyboardButton("delete");
        }
    }

    /**
     * Set DEG button visibility, set state
     */
    public void updateDegButton() {
        // DEG is shown only while the input holds a trigonometric function, and its label then
        // matches the stored unit.
        boolean containsTrig = TextUtil.containsTrigFunction(inputEditText.getCleanTextTrimComma());

        setViewVisible(degText, containsTrig);
        
        // Set DEG button state
        if (containsTrig) {
            degText.setText(getContext().getString(AppSettings.isDegree() ? R.string.degree : R.string.radian));
        }
    }

    /**
     * A ViewStub can be inflated once, so the inflated keyboard is cached and listeners are bound
     * only on that first call.
     */
    private View getBasicKeyboardLayout() {
        if (basicKeyboardLayout == null) {
            ViewStub layoutViewStub = findViewById(R.id.view_stub_keyboard_basic);
            basicKeyboardLayout = layoutViewStub.inflate();
            bindButtonListeners(basicKeyboardLayout);
        }
        // Re-pointed on every call so the memory row and dot key used elsewhere belong to the
        // keyboard now shown.
        memoryButtonLayout = basicKeyboardLayout.findViewById(R.id.lly_memory_button);
        dotButton = basicKeyboardLayout.findViewById(R.id.digit_dot);
        updateDotLabel();
        return basicKeyboardLayout;
    }

    /**
     * Same lazy inflation as the basic keyboard, for the normal keyboard stub.
     */
    private View getNormalKeyboardLayout() {
        if (normalKeyboardLayout == null) {
            ViewStub layoutViewStub = findViewById(R.id.view_stub_keyboard_normal);
            normalKeyboardLayout = layoutViewStub.inflate();
            bindButtonListeners(normalKeyboardLayout);
        }
        memoryButtonLayout = normalKeyboardLayout.findViewById(R.id.lly_memory_button);
        dotButton = normalKeyboardLayout.findViewById(R.id.digit_dot);
        updateDotLabel();
        return normalKeyboardLayout;
    }


    public void updateDotLabel() {
        if (dotButton != null) {
            // Shows a dot when the stored decimal style is the dot symbol and a comma otherwise.
            if (TextUtils.equals(AppSettings.getDecimalStyle(), TextUtil.DOT_SYMBOL)) {
                dotButton.setText(R.string.dot);
            } else {
                dotButton.setText(R.string.comma);
            }
        }
    }

    /**
     * Set keyboard style
     */
    public void setKeyboardMode(int keyboardStyle) {
        // Asking for the current mode changes nothing; a real switch empties both fields.
        if (keyboardMode != keyboardStyle) {
            keyboardMode = keyboardStyle;
            inputEditText.clearText();
            resultEditText.clearText();

            // Mode 1 shows the basic keyboard and hides the normal one, mode 2 the reverse; a
            // keyboard not yet inflated is null and skipped by setViewVisible.
            switch (keyboardMode) {
                case STATE_TYPING:
                    setViewVisible(getBasicKeyboardLayout(), true);
                    setViewVisible(normalKeyboardLayout, false);
                    break;

                case STATE_SHOWED_RESULT:
                    setViewVisible(basicKeyboardLayout, false);
                    setViewVisible(getNormalKeyboardLayout(), true);
                    break;

                // Any other value only records the mode and clears the fields.
                default:
                    break;
            }
        }
    }

    /**
     * Hiding uses GONE and only applies to a view that is currently VISIBLE, so an INVISIBLE view
     * stays INVISIBLE; showing fixes any non-visible state.
     */
    private void setViewVisible(View view, boolean visible) {
        if (view != null) {
            if (visible && view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            } else if (!visible && view.getVisibility() == View.VISIBLE) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Delete operation, calculate the result after execution
     */
    public void onDelete() {
        // Deletes one token rather than one character and ends any final-result mode, so the next
        // result is a live preview again.
        inputEditText.deleteToken();
        resultState = STATE_TYPING;
        inputEditText.setTextColor(getContext().getResources().getColor(R.color.text_display_input));
        // When the deletion leaves the input empty, evaluateInput does nothing and the result
        // field keeps its old text.
        evaluateInput();

        // Check and update DEG button visibility and usage status
        updateDegButton();
    }

    /**
     * Insert contents in the input box
     */
    public void appendText(String text) {
        // True when the selection start equals the clean text length plus one.
        boolean isEndSelect =
            inputEditText.getSelectionStart() == inputEditText.getCleanText().length() + 1;
        // In that position a non-operator replaces the whole input, while an operator is inserted
        // and extends it.
        if (!BaseSymbols.isOperator(text) && isEndSelect) {
            inputEditText.clearText();
        }
        inputEditText.insertText(text);
    }

    /**
     * Reset Interface Values
     */
    public void clearAll() {
        // Besides emptying both fields, this restores the normal colors an error had set and
        // re-enables the equal key.
        inputEditText.clearText();
        resultEditText.clearText();
        resultEditText.setTextColor(getContext().getResources().getColor(R.color.text_display_result));
        inputEditText.setTextColor(getContext().getResources().getColor(R.color.text_display_input));
        setState(STATE_TYPING);
    }


    /**
     * Evaluation is asynchronous: the answer comes back through onResult or onError on this view.
     */
    public void evaluateInput() {
        String expr = inputEditText.getCleanTextTrimComma();
        // An empty input is not evaluated, so the result field keeps whatever it shows.
        if (!TextUtils.isEmpty(expr)) {
            // Local notation is turned into standard notation first, and the evaluator config is
            // read from the current context on every call.
            evaluator.evaluateWithCallback(TextUtil.toStandardNotation(expr), this, EvalConfig.fromContext(getContext()));
        }
    }

    public void showResult(String result) {
        // Backslashes and line breaks are removed from the raw result before formatting.
        String displayText = result.replace("\\", "").replace("\n", "");
        setTextResult(displayText);

        // Set Font
        resultEditText.setTextColor(getContext().getResources().getColor(R.color.text_display_result));
    }

    public void setTextResult(final String result) {
        // Posting to the result field runs the update on the UI thread, after the current callback
        // returns.
        resultEditText.post(new Runnable() {
            @Override
            public void run() {
                // Worked case: a result of 12.0 is converted to display form, the trailing .0 is
                // dropped to give 12, then the text is localised and grouped.
                String formattedResult = resultFormatter.toDisplayForm(result);
                // Drop a trailing ".0"
                if (formattedResult.endsWith(".0")) {
                    formattedResult = formattedResult.substring(0, formattedResult.length() - 2);
                }
                formattedResult = formattedResult.replaceAll("I", "i");
                // Switch to Localized Symbols
                resultEditText.setText(TextUtil.formatNumbers(TextUtil.toLocalNotation(formattedResult)));
                if (resultState == STATE_SHOWED_RESULT) {
                    // Copy the result into the input box
                    inputEditText.setText(resultEditText.getText());
                    // After the input text is replaced, its token ranges are rebuilt so later
                    // token deletion works on the new text.
                    inputEditText.updateTokenRanges();
                    // The result is shown in both fields after equal, so both cursors are hidden.
                    hideCursors(); // Make sure the display box cursor is hidden
                }
            }
        });
    }

    @Override
    public void onResult(String expressionInput, String result, int resultStatus) {
        // Status 1 means the evaluation succeeded; any other value takes the failure branch.
        if (resultStatus == 1) {
            //Simple detection of the format of the result to see if it is "double" or "Long
            boolean cbrtCheck = expressionInput.contains("cbrt");

            // Even a success is rejected unless the result looks numeric; expressions with cbrt
            // get the looser number-character check.
            if (cbrtCheck ? !TextUtil.isNumberChars(result) : !TextUtil.isPlainNumber(result)) {
                // Like a failed evaluation, it drops any queued history save.
                pendingHistorySave = false;
                if (resultState == STATE_SHOWED_RESULT) {
                    onError(null);
                } else {
                    resultEditText.clearText();
                }
                return;
            }
            // After equal, state leaves STATE_TYPING, so another equal press is ignored until a
            // key, clear or MR resets it.
            if (resultState == STATE_SHOWED_RESULT) {
                setState(STATE_INSERT_PAREN);
            }
            // showResult only posts its update, so the input field still holds the expression when
            // the history entry below reads it.
            showResult(result);

            // Saved once per equal press; the flag is cleared here and on every failure path.
            if (pendingHistorySave) {
                ResultEntry entry = new ResultEntry(inputEditText.getCleanTextTrimComma(), result, 0, System.currentTimeMillis(), keyboardMode);
                historyDb.addEntry(entry);
                pendingHistorySave = false;
            }
            return;
        } else {
            // A failed final evaluation shows the error; a failed live preview just empties the
            // result field.
            pendingHistorySave = false;
            if (resultState == STATE_SHOWED_RESULT) {
                onError(null);
            } else {
                resultEditText.clearText();
            }
        }
    }

    @Override
    public void onError(Exception exception) {
        // Errors during live typing are ignored here; only a final result triggers the error
        // display.
        if (resultState == STATE_SHOWED_RESULT) {
            showErrorColors();
            // Switching back to typing means the next result is a live preview again, and
            // STATE_ERROR keeps the error colors across recreation.
            resultState = STATE_TYPING;
            final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.shake_anim);
            resultEditText.startAnimation(animation);
            setState(STATE_ERROR);
        }
    }

    private void showErrorColors() {
        resultEditText.setText(getContext().getString(R.string.wrong));
        resultEditText.setTextColor(getContext().getResources().getColor(R.color.text_wrong));
        inputEditText.setTextColor(getContext().getResources().getColor(R.color.text_wrong));
    }

    /**
     * Limits decimal places to two places
     */
    public static void setPricePoint(final EditText editText) {
        // Keeps a price-like field to two decimals, e.g. 3.14159 is cut to 3.14 and the cursor
        // moves to the end.
        editText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Setting text inside onTextChanged fires the watcher again; that second pass sees
                // text that is already corrected.
                if (s.toString().contains(".")) {
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString().subSequence(0, s.toString().indexOf(".") + 3);
                        editText.setText(s);
                        editText.setSelection(s.length());
                    }
                }
                // A lone dot becomes 0. with the cursor after the dot.
                if (s.toString().trim().substring(0).equals(".")) {
                    s = "0" + s;
                    editText.setText(s);
                    editText.setSelection(2);
                }

                // A leading zero followed by anything but a dot is cut back to 0, e.g. 07 becomes
                // 0.
                if (s.toString().startsWith("0") && s.toString().trim().length() > 1) {
                    if (!s.toString().substring(1, 2).equals(".")) {
                        editText.setText(s.subSequence(0, 1));
                        editText.setSelection(1);
                        return;
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on attach and unregistered on detach, so events only reach a view that is on
        // screen.
        EventBus.getDefault().register(this);
        showWelcomeValue();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMemory(StatusMessage msg) {
        // Memory and the usage count come from the message; an empty message does not hide a row
        // that is already shown.
        memoryValue = msg.getMessage();
        usageCount = msg.getCode();
        if (!"".equals(memoryValue) && null != memoryValue) {
            memoryText.setText(memoryValue);
            memoryLayout.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDecimalMarkChanged(DecimalMarkChangedEvent event) {
        updateDotLabel();
        // Both fields and the stored memory swap separators so the text matches the new decimal mark.
        inputEditText.setText(TextUtil.swapSeparators(inputEditText.getCleanText()));
        // Both fields and the stored memory swap separators so the text matches the new decimal
        // mark.
        resultEditText.setText(TextUtil.swapSeparators(resultEditText.getCleanText()));
        memoryValue = TextUtil.swapSeparators(memoryValue);
        memoryText.setText(memoryValue);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVibrationChange(VibrationChangedEvent event) {
        // The event carries no value; the flag is re-read from the saved settings.
        setVibration(AppSettings.isVibrate());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClearGestureGuidanceText(ClearGestureGuidanceEvent event) {
        clearAll();
    }

    /**
     * Persists memory through onRefresh when asked to save.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSaveMemory(SaveMemoryEvent event) {
        onRefresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckDeg(CheckDegEvent checkDeg) {
        updateDegButton();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowMemoryButton(BooleanHolder event) {
        setMemoryVisible(event.getFlag());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Saves the current memory text and the memory row flag to settings.
     */
    @Override
    public void onRefresh() {
        // Currently showing M value
        AppSettings.setMemoryCount(memoryValue);
        // Whether M is shown
        AppSettings.setShowMemoryButton(memoryVisible);
    }

    /**
     * Same effect as onUpdateMemory, for callers that hold the values directly.
     */
    public void restoreMemory(String memory, int usageCount) {
        memoryValue = memory;
        this.usageCount = usageCount;
        if (!"".equals(memoryValue) && null != memoryValue) {
            memoryText.setText(memoryValue);
            memoryLayout.setVisibility(View.VISIBLE);
        }
    }

    public void setVibration(boolean vibrate) {
        vibrationEnabled = vibrate;
    }


    /**
     * memoryButtonLayout is the row of the keyboard fetched last, so only that keyboard's memory
     * row changes here.
     */
    public void setMemoryVisible(boolean visible) {
        memoryVisible = visible;
        if (memoryVisible) {
            memoryButtonLayout.setVisibility(View.VISIBLE);
            BasicCalculatorFragment.adjustButtonTextSize(false, basicKeyboardLayout,
                screenOrientation);
            BasicCalculatorFragment.adjustButtonTextSize(false, normalKeyboardLayout,
                screenOrientation);
        } else {
            memoryButtonLayout.setVisibility(View.GONE);
            // Hiding the memory keys also discards the stored value and empties its display.
            memoryValue = "";
            memoryText.setText("");
            memoryLayout.setVisibility(INVISIBLE);
            // Button text sizes are recomputed for both keyboards, since a shown or hidden memory
            // row changes the space left.
            BasicCalculatorFragment.adjustButtonTextSize(true, basicKeyboardLayout,
                screenOrientation);
            BasicCalculatorFragment.adjustButtonTextSize(true, normalKeyboardLayout,
                screenOrientation);

        }
    }

    @Override
    public void onPaste(String pasteValue) {
        // A paste replaces the whole input and is evaluated at once.
        inputEditText.setText(pasteValue);
        evaluateInput();
    }

    public CalculatorEditText getInputEditText() {
        return inputEditText;
    }

    public CalculatorEditText getResultEditText() {
        return resultEditText;
    }

    /**
     * Returns the keyboard container found at inflation, not the basic or normal keyboard inside
     * it.
     */
    public LinearLayout getKeyboadrLayout() {
        return keyboardLayout;
    }

    /**
     * Only this status is saved in instance state; resultState is not.
     */
    void setState(int state) {
        this.state = state;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The superclass state is wrapped with the state field so both come back in
        // onRestoreInstanceState.
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_DATA, super.onSaveInstanceState());
        bundle.putInt(KEY_STATE, state);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Assumes the Parcelable is the Bundle built by onSaveInstanceState.
        Bundle bundle = (Bundle) state;
        Parcelable superState = bundle.getParcelable(KEY_DATA);
        setState(bundle.getInt(KEY_STATE, STATE_TYPING));
        // A saved error status restores the error colors; any other status restores the normal
        // colors.
        if (bundle.getInt(KEY_STATE, STATE_TYPING) == STATE_ERROR) {
            // Error colors
            resultEditText.setTextColor(getContext().getResources().getColor(R.color.text_wrong));
            inputEditText.setTextColor(getContext().getResources().getColor(R.color.text_wrong));
        } else {
            // Normal colors
            resultEditText.setTextColor(getContext().getResources().getColor(R.color.text_display_result));
            inputEditText.setTextColor(getContext().getResources().getColor(R.color.text_display_input));
        }
        // The superclass is restored last with its own unwrapped state.
        super.onRestoreInstanceState(superState);
    }


    /**
     * Null checks allow a call before inflation has set the fields.
     */
    public void hideCursors() {
        if (inputEditText != null) {
            inputEditText.setCursorVisible(false);
        }
        if (resultEditText != null) {
            resultEditText.setCursorVisible(false);
        }
    }
}
