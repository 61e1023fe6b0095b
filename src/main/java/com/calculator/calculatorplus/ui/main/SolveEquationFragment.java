/*
 * A fragment that solves one equation, or a system of two equations in x and y, typed on its own
 * keypad. Key taps edit whichever of two fields has focus, and the enter key animates the second
 * field in or out. A solve tap validates the text and normalizes it into evaluator syntax. One
 * equation goes through Equation.toSolveString; two become a Solve({...},{x,y}) call. The work
 * runs on AsyncEvaluator behind a progress dialog with a 15 s timeout, and the two result strings
 * go to EquationResultFragment. The solving flag, guarded by lock, ties together the dialog, the
 * timeout and the callbacks; once it is false, late results are dropped.
 */
package com.calculator.calculatorplus.ui.main;

import android.animation.Animator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.app.BaseFragment;
import com.calculator.calculatorplus.evaluator.EvalConfig;
import com.calculator.calculatorplus.evaluator.MathEvaluator;
import com.calculator.calculatorplus.evaluator.base.BaseSymbols;
import com.calculator.calculatorplus.evaluator.async2.AsyncEvaluator;
import com.calculator.calculatorplus.evaluator.async2.Computation;
import com.calculator.calculatorplus.evaluator.async2.EvalExecutor;
import com.calculator.calculatorplus.evaluator.exceptions.EquationValidator;
import com.calculator.calculatorplus.event.DecimalMarkChangedEvent;
import com.calculator.calculatorplus.event.VibrationChangedEvent;
import com.calculator.calculatorplus.model.Equation;
import com.calculator.calculatorplus.prefs.AppSettings;
import com.calculator.calculatorplus.symbols.SymbolConverter;
import com.calculator.calculatorplus.umeng.StatsLogger;
import com.calculator.calculatorplus.util.EditTextUtil;
import com.calculator.calculatorplus.util.FontHelper;
import com.calculator.calculatorplus.util.KeyboardUtil;
import com.calculator.calculatorplus.util.ScreenUtil;
import com.calculator.calculatorplus.util.text.TextUtil;
import com.calculator.calculatorplus.widget.Calculator.CalcButton;
import com.calculator.calculatorplus.widget.Calculator.CalculatorEditText;
import com.google.common.collect.Lists;
import com.ox.component.log.Logger;
import com.ox.component.utils.thread.ThreadPool;
import com.rey.material.widget.ProgressView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Every key view wired by setKeyListeners reports here through onClick and onLongClick. The view
 * fields are set in initViews, so they are usable only after onCreateView.
 */
public class SolveEquationFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener {

    private final static String TAG = SolveEquationFragment.class.getName();
    /**
     * Bundle key for whether the two-equation layout was open. It is written from the brace's
     * visibility in onSaveInstanceState and read in onViewStateRestored.
     */
    private final static String IS_MULTI_KEY = "IS_MULTI";
    /**
     * Duration in milliseconds of every animation in toggleMultiEquation, so the brace, slide and
     * fade finish together.
     */
    private static final long DELAY = 300L;

    private ViewGroup equationContainer;

    CalculatorEditText firstEquation;
    CalculatorEditText secondEquation;

    View braceView;
    private CalcButton dotButton;

    private ImageView enterButton;

    //Flag to make sure we don't have
    //simultaneous animation when turning equation mode on and off quickly.
    boolean animating;

    private boolean vibrateOnPress;

    private Vibrator vibrator;

    private LinearLayout keyboardLayout;
    private ViewGroup keyboardContainer;
    public SymbolConverter equationFormatter;
    ProgressDialog progressDialog;

    private ProgressView progressView;

    /**
     * Monitor shared by timeoutRunnable and hideProgressDialog. Checking the dialog, clearing
     * solving and dismissing happen as one step, whichever runs first.
     */
    final Object lock = new Object();

    /**
     * True from showProgressDialog until a result, the timeout or any dismissal. The result
     * callbacks test it and discard results that arrive after it went false.
     */
    boolean solving = false;
    /**
     * Static and bound to the main looper, so timeoutRunnable runs on the UI thread, where the
     * dialog and the toast may be touched.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted for 15000 ms by showProgressDialog and removed by hideProgressDialog and the dismiss
     * listener. It acts only while the dialog still shows. Its dismiss also fires the dismiss
     * listener, which cancels the evaluator's pending work.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    solving = false;
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {

                    }
                    Toast.makeText(getContext(), "Sorry, Solve Equation Time Out", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup parent = (ViewGroup) inflater.inflate(R.layout.fragment_solve_equation, container, false);
        initViews(parent);
        return parent;
    }

    private void initViews(View parent) {

        equationFormatter = new SymbolConverter();

        equationContainer = parent.findViewById(R.id.rl_equation_container);
        keyboardContainer = parent.findViewById(R.id.layout_keyboard);
        firstEquation = parent.findViewById(R.id.et_first_equation);
        secondEquation = parent.findViewById(R.id.et_second_equation);
        braceView = parent.findViewById(R.id.img_brace);
        dotButton = parent.findViewById(R.id.digit_dot);
        enterButton = parent.findViewById(R.id.digit_enter);
        keyboardLayout = parent.findViewById(R.id.lly_keyboard);
        // Labels the dot key with the current decimal style before any key is pressed.
        updateDotButton();
        EditTextUtil.configure(firstEquation);
        EditTextUtil.configure(secondEquation);
        firstEquation.setCursorVisible(true);
        // The first field starts focused so key presses have a target; getFocusedEquation returns
        // null when neither field has focus.
        firstEquation.requestFocus();
        secondEquation.setCursorVisible(true);
        setKeyListeners(parent);

        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);

        // Sizes the keypad for the orientation at creation; onConfigurationChanged repeats this
        // after rotation.
        updateKeyboardHeight(getContext().getResources().getConfiguration());

        FontHelper.applyLcdFont(firstEquation, secondEquation);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The brace is visible exactly while the two-equation layout is open, so its visibility
        // serves as the saved mode flag.
        outState.putBoolean(IS_MULTI_KEY, braceView.getVisibility() == View.VISIBLE);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Only the open mode is restored, without animation, so animating stays false. With no
        // bundle or a false flag, the layout's defaults remain.
        if (savedInstanceState != null) {
            boolean isMulti = savedInstanceState.getBoolean(IS_MULTI_KEY, false);
            if (isMulti) {
                enterButton.setImageResource(R.drawable.icon_equation_enter_up);
                braceView.setVisibility(View.VISIBLE);
                secondEquation.setVisibility(View.VISIBLE);
            }
        }

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateKeyboardHeight(newConfig);
    }

    public void updateKeyboardHeight(Configuration configuration) {
        // Real screen height including system bars. Comparing it with the display-metrics height
        // shows whether a navigation bar currently takes space.
        int availableHeight = ScreenUtil.getRealHeight(getActivity());
        int maxHeight = getResources().getDisplayMetrics().heightPixels;
        double keyboardHeight;
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (ScreenUtil.hasNavigationBar(getContext())) {
                // Differing heights mean the bar is shown. For a real height of 2000 the keypad is
                // 1252 px with the bar and 1348 px without it.
                if (maxHeight != availableHeight) {
                    keyboardHeight = availableHeight * 0.626;// if navigation bar is displaying
                } else {
                    keyboardHeight = availableHeight * 0.674;// or not
                }
            } else {
                keyboardHeight = availableHeight * 0.674;
            }

        } else {
            // In landscape the height is taken from MainActivity.drawerWidth rather than from the
            // screen height.
            keyboardHeight = MainActivity.drawerWidth;
        }

        ViewGroup.LayoutParams layoutParams = keyboardLayout.getLayoutParams();
        // The cast truncates, so 1252.4 becomes 1252.
        layoutParams.height = (int) keyboardHeight;
        keyboardLayout.setLayoutParams(layoutParams);
    }

    private void setKeyListeners(View parent) {
        int equationButtonIds[] = ButtonIdGroups.getEquationButtonIds();
        int length = equationButtonIds.length;
        for (int i = 0; i < length; i++) {
            // A failure on one id is printed and the loop continues with the remaining ids.
            try {
                View view = parent.findViewById(equationButtonIds[i]);
                // Ids with no matching view in this layout are skipped.
                if (!(view == null)) {
                    view.setOnClickListener(this);
                    view.setOnLongClickListener(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Three ids have their own actions; any other CalcButton inserts the text it shows.
        switch (v.getId()) {
            case R.id.digit_clear:
                deleteCharacter();
                break;
            case R.id.digit_enter:
                toggleMultiEquation();
                break;
            case R.id.digit_solve:
                // Markers from an earlier attempt are cleared, so only the current validation's
                // error shows.
                firstEquation.setError(null);
                secondEquation.setError(null);
                // The system path is taken only when the second field is shown and holds text. In
                // two-field mode with an empty second field, only the first equation is solved.
                if (secondEquation.getVisibility() == View.VISIBLE
                        && !TextUtils.isEmpty(secondEquation.getText().toString())) {
                    solveMulti();
                } else {
                    solveSingle();
                }
                // The counter rises on every solve tap, including taps stopped by validation.
                AppSettings.setCalculateTime(AppSettings.getCalculateTime() + 1);
                break;
            default:
                if (v instanceof CalcButton) {
                    String text = ((CalcButton) v).getTextOnScreen();
                    if (text.length() >= 2) {//Insert function like sin, cos, 3rd root, log ...
                        insertText(text);
                    } else {
                        insertText(text);
                    }
                }
                break;
        }
        // A 30 ms pulse follows every click handled here while the vibration setting is on.
        if (vibrateOnPress) {
            vibrator.vibrate(30);
        }
        // Keys that show text are logged by that text; the clear and enter keys fall back to fixed
        // names.
        if (v instanceof TextView) {
            StatsLogger.logEquationButton(((TextView) v).getText().toString());
        } else if (v.getId() == R.id.digit_clear) {
            StatsLogger.logEquationButton("delete");
        } else if (v.getId() == R.id.digit_enter) {
            StatsLogger.logEquationButton("enter");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getInstance runs on a pool thread, so whatever setup the evaluator singleton needs
        // happens off the main thread before the first solve.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                MathEvaluator.getInstance();
            }
        });
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press on clear empties both fields. Returning true consumes the press, so the
        // click that would delete one token does not follow. Other keys return false and keep
        // their normal handling.
        switch (v.getId()) {
            case R.id.digit_clear:
                clearAll();
                return true;
            default:
                return false;
        }
    }

    /**
     * The first field is checked first. Null when neither has focus, which deleteCharacter and
     * insertText treat as nothing to do.
     */
    private CalculatorEditText getFocusedEquation() {
        if (firstEquation.isFocused()) {
            return firstEquation;
        } else if (secondEquation.isFocused()) {
            return secondEquation;
        } else {
            return null;
        }
    }

    public void toggleMultiEquation() {
        // Drops taps while an animation runs. In either branch the guard is cleared only in the
        // end listener of the second field's fade.
        if (animating) {
            return;
        }

        animating = true;

        // A hidden second field means this tap opens the two-equation layout; otherwise it closes
        // it.
        if (secondEquation.getVisibility() != View.VISIBLE) {
            // Slide up the second half of the equation editor from out of view.
            enterButton.setImageResource(R.drawable.icon_equation_enter_up);
            braceView.setVisibility(View.VISIBLE);
            // The brace starts shifted left by its own width and slides to its resting place.
            braceView.setTranslationX(-braceView.getWidth());
            braceView.animate()
                    .translationX(0)
                    .setDuration(DELAY)
                    .setListener(null)
                    .start();

            secondEquation.setVisibility(View.VISIBLE);
            // First set the top half initially to be below the second half. Then animate to be
            // in the top half location. This is to make a sliding up effect.
            firstEquation.setTranslationY((float) (firstEquation.getHeight() * 0.4));
            // For a field height of 100, the first field starts 40 px lower and one brace width to
            // the left, then slides into the top slot beside the brace.
            firstEquation.setTranslationX(-braceView.getWidth());
            firstEquation.animate()
                    .translationX(0)
                    .translationY(0)
                    .setDuration(DELAY)
                    .setListener(null)
                    .start();

            // Starts transparent so it fades in; its end listener releases the animating guard.
            secondEquation.setAlpha(0f);
            secondEquation.animate()
                    .alpha(1f)
                    .setDuration(DELAY)
                    .setListener(new EmptyAnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animating = false;
                        }
                    })
                    .start();

            // Focus should be on the second equation.
            firstEquation.clearFocus();
            // New input goes to the newly shown second field.
            secondEquation.requestFocus();
        } else {
            // Slide down the second half of the equation editor off screen.
            enterButton.setImageResource(R.drawable.icon_equation_enter_down);
            // The brace slides left out of view and is set GONE only at the end, so it stays
            // visible during the slide.
            braceView.setTranslationX(0);
            braceView.animate()
                    .translationX(-braceView.getWidth())
                    .setDuration(DELAY)
                    .setListener(new EmptyAnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            braceView.setVisibility(View.GONE);
                        }
                    })
                    .start();

            // Move the first half of the equation editor down into view.
            firstEquation.setTranslationY(0);
            firstEquation.setTranslationX(0);
            // Default target is half the field's height lower, e.g. 50 px for a height of 100.
            float translationY = (float) (firstEquation.getHeight() * 0.5);
            // Only when the first field is empty and the second holds text is the text moved up
            // before the collapse.
            if (TextUtils.isEmpty(firstEquation.getText().toString())
                    && !TextUtils.isEmpty(secondEquation.getText().toString())) {
                // If the first equation is empty, we take the text from the second equation and
                // put it in the first equation.
                firstEquation.setText(secondEquation.getText().toString());
                secondEquation.clearText();
                // The first equation starts where the second equation is. And the
                // second equation moves to where the first equation is and then disappears.
                float distance = secondEquation.getY() - firstEquation.getY();
                firstEquation.setTranslationY(distance);
                secondEquation.setTranslationY(-distance);
                // Store it in a local variable to calculate the final location of firstEquation
                // after it is moved.
                translationY = (float) (distance - firstEquation.getHeight() * 0.5);
            }

            // Slides left by the brace width plus its margin. At the end all translations return
            // to zero, so the views rest on their layout positions.
            firstEquation.animate()
                    .translationX(-braceView.getWidth() -
                            getResources().getDimension(R.dimen.equation_brace_margin_right))
                    .translationY(translationY)
                    .setDuration(DELAY)
                    .setListener(new EmptyAnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            firstEquation.setTranslationX(0);
                            firstEquation.setTranslationY(0);
                            secondEquation.setTranslationY(0);
                        }
                    })
                    .start();

            // Fade out second equation.
            secondEquation.setAlpha(1f);
            // Fades out, then is set GONE and releases the animating guard at the end.
            secondEquation.animate()
                    .alpha(0f)
                    .setDuration(DELAY)
                    .setListener(new EmptyAnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            secondEquation.setVisibility(View.GONE);
                            animating = false;
                        }
                    })
                    .start();

            // Input returns to the first field once the second is closing.
            firstEquation.requestFocus();
            secondEquation.clearFocus();
        }
    }

    public void deleteCharacter() {
        CalculatorEditText target = getFocusedEquation();
        if (target != null) {
            // Removes one token from the focused field; nothing happens when no field has focus.
            target.deleteToken();
        }
    }

    public void insertText(String text) {
        CalculatorEditText target = getFocusedEquation();
        if (target != null) {
            int cursorplacecondition = 0;
            // The flag is set when the selection start sits one past the clean text's length. A
            // non-operator key then clears the field before inserting; an operator is appended to
            // the existing text.
            if (target.getSelectionStart() == target.getCleanText().length() + 1)
                cursorplacecondition = 1;
            if (!BaseSymbols.isOperator(text) && cursorplacecondition == 1)
                target.clearText();
            target.insertText(text);
        }
    }

    public void clearAll() {
        firstEquation.clearText();
        secondEquation.clearText();
        // Focus goes back to the first field, so the next key press has a target even if the
        // second had focus.
        firstEquation.requestFocus();
    }

    public void solveSingle() {
        // Empty text, or anything other than exactly one "=", marks the first field with an error
        // and stops before any evaluation.
        if (firstEquation.getText().toString().isEmpty()
                || !isValidEquation(firstEquation.getCleanText())) {
            firstEquation.requestFocus();
            firstEquation.setError("error");
            return;
        }

        try {
            // The validator throws for input it rejects; the keyboard is then hidden and the solve
            // stops before any dialog opens.
            EquationValidator.validate(firstEquation.getCleanText());
        } catch (Exception e) {
            KeyboardUtil.hideKeyboard(getContext(), firstEquation);
            return;
        }

        // Null from getNormalizedText means the text could not be turned into a solve string.
        String input = getNormalizedText(firstEquation);
        if (input == null) {
            Toast.makeText(getContext(), R.string.equation_input_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        Logger.d(TAG, input);
        // The dialog opens before evaluation starts, so solving is already true when a result can
        // arrive.
        showProgressDialog();
        Computation<ArrayList<String>, String> function = createSolveFunction();
        new AsyncEvaluator(EvalConfig.fromContext(getContext()), new EvalExecutor.ResultCallback() {
            @Override
            public void onResult(ArrayList<String> result) {
                // Results arriving after the timeout or a dismissal are discarded, because solving
                // is false by then.
                if (solving) {
                    Logger.i(TAG, "onSuccess: " + result.toString());
                    hideProgressDialog();
                    // Needs two entries: index 0 formatted with fraction mode 1, index 1 with
                    // fraction mode 0.
                    if (result != null && result.size() >= 2) {
                        String result0 = result.get(0);
                        String result1 = result.get(1);
                        String solve1 = result0;
                        String solve2 = result1;
                        // Dots become the user's separator only when the second entry has text and
                        // no entry equals a no-root message; with a comma style, "1.5" becomes
                        // "1,5".
                        if (!TextUtils.isEmpty(result1) && !result.contains(getString(R.string.no_root)) && !result.contains(getString(R.string.not_find_root))) {
                            solve1 = result0.replaceAll("\\.", TextUtil.getDecimalSeparator());
                            solve2 = result1.replaceAll("\\.", TextUtil.getDecimalSeparator());
                        }
                        // Passes the container height, both results and the equation as typed.
                        EquationResultFragment.showResult(getFragmentManager(), equationContainer.getHeight(), solve1, solve2, firstEquation.getText().toString());
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                hideProgressDialog();
                Logger.e(TAG, "onError: " + e.getMessage());
                Toast.makeText(getContext(), R.string.equation_input_invalid, Toast.LENGTH_SHORT).show();

            }
        }).execute(function, input);

    }

    public void solveMulti() {
        // Each field is checked only when it has text. An empty field passes here, and
        // buildSolveInput leaves it out.
        if (!firstEquation.getText().toString().isEmpty() && !isValidEquation(firstEquation.getCleanText())) {
            firstEquation.requestFocus();
            firstEquation.setError("error");
            return;
        } else if (!secondEquation.getText().toString().isEmpty() && !isValidEquation(secondEquation.getCleanText())) {
            secondEquation.requestFocus();
            secondEquation.setError("error");
            return;
        }

        // The built Solve call must pass the evaluator's syntax check before the dialog opens.
        String input = buildSolveInput();
        if (!MathEvaluator.getInstance().isValidSyntax(input)) {
            Toast.makeText(getContext(), R.string.equation_input_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        Logger.d(TAG, input);
        showProgressDialog();
        Computation<ArrayList<String>, String> function = createThrowingSolveFunction();
        new AsyncEvaluator(EvalConfig.fromContext(getContext()), new EvalExecutor.ResultCallback() {

            @Override
            public void onResult(ArrayList<String> result) {
                if (solving) {
                    StringBuilder builder = new StringBuilder();
                    for (String r : result) {
                        // The joined string is used only for the log line.
                        builder.append(r).append("</br>").append("<hr>");
                    }
                    Logger.i(TAG, "onSuccess: " + builder.toString());
                    hideProgressDialog();
                    if (result != null && result.size() >= 2) {
                        String result0 = result.get(0);
                        String result1 = result.get(1);
                        String solve1 = result0;
                        String solve2 = result1;
                        if (!TextUtils.isEmpty(result1) && !result.contains(getString(R.string.no_root)) && !result.contains(getString(R.string.not_find_root))) {
                            solve1 = result0.replaceAll("\\.", TextUtil.getDecimalSeparator());
                            solve2 = result1.replaceAll("\\.", TextUtil.getDecimalSeparator());
                        }
                        // Same handling as the single path, but both equation texts are passed on.
                        EquationResultFragment.showResult(getFragmentManager(), equationContainer.getHeight(), solve1, solve2, firstEquation.getText().toString(), secondEquation.getText().toString());
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                Logger.e(TAG, "onError: " + e.getMessage());
                Toast.makeText(getContext(), R.string.equation_input_invalid, Toast.LENGTH_SHORT).show();
                hideProgressDialog();
            }
        }).execute(function, input);
    }

    /**
     * True only when the text has an "=" and no further "=" after it. "x+1=3" is true; "x+1" and
     * "x=y=2" are false; "x==3" is false because the remainder "=3" still contains "=".
     */
    private boolean isValidEquation(String equation) {
        final int equl = equation.indexOf("=");
        boolean isvalid = false;
        if (equl == -1)
            return isvalid;

        final String substr = equation.substring(equl + 1);
        if (substr.indexOf("=") == -1)
            isvalid = true;
        return isvalid;
    }

    private String buildSolveInput() {

        ArrayList<String> expressions = new ArrayList<>();

        // Commas become dots before conversion, so "1,5" is read as 1.5 whatever the decimal
        // style.
        final String computeForm1 = equationFormatter.toComputeForm(firstEquation.getCleanText().replaceAll(",", "."));
        String expr1 = normalizeExpression(computeForm1);
        // Empty results are skipped, so a blank field adds no entry to the system.
        if (!expr1.isEmpty())
            expressions.add(expr1);


        final String computeForm2 = equationFormatter.toComputeForm(secondEquation.getCleanText().replaceAll(",", "."));
        String expr2 = normalizeExpression(computeForm2);
        if (!expr2.isEmpty())
            expressions.add(expr2);

        // Normalized expressions A and B give "Solve({A,B},{x,y})"; only A gives
        // "Solve({A},{x,y})". The unknowns are always x and y.
        StringBuilder builder = new StringBuilder();
        builder.append("Solve({");
        for (int i = 0; i < expressions.size(); i++) {
            String expr = expressions.get(i);
            if (i != expressions.size() - 1) {
                builder.append(expr);
                builder.append(",");
            } else {
                builder.append(expr);
            }
        }
        builder.append("}");
        builder.append(",");
        //"Solve({x^3+y+1==0,x+y^2-3==0},{x,y})"
        builder.append("{").append("x,y}");
        builder.append(")");

        return builder.toString();
    }

    private String normalizeExpression(String text) {
        if (!TextUtils.isEmpty(text)) {
            // Runs only when x or y is directly followed by a digit.
            if (Pattern.matches(".*(x|y)\\d.*", text)) {
                // Insert an explicit multiplication between a variable and a following digit.
                for (char i = 48; i <= 57; i++) {
                    char number = (char) i;
                    text = text.replaceAll("x" + number, "x*" + number);
                    text = text.replaceAll("y" + number, "y*" + number);
                }
            }
            // "2x3+xy=5" becomes "2x*3+x*y=5" after these steps, then "2x*3+x*y==5" below. A "yx"
            // is also written as "x*y".
            text = text.replaceAll("xy", "x*y").replaceAll("yx", "x*y");

            // Single "=" becomes "==" only when no "==" is present, e.g. "x=3" gives "x==3".
            if (!text.contains("=="))
                text = text.replace("=", "==");
            // Text that already held "===" keeps shrinking until no triple remains.
            while (text.contains("==="))
                text = text.replace("===", "==");
        }
        // Null or empty input comes back unchanged.
        return text;
    }


    /**
     * Commas become dots, the text is normalized, and Equation builds the solve string.
     * solveSingle treats a null result as invalid input.
     */
    protected String getNormalizedText(CalculatorEditText editText) {
        String text = normalizeExpression(editText.getCleanText().replaceAll(",", "."));
        return new Equation(text).toSolveString();
    }

    /**
     * The Computation that AsyncEvaluator applies to the solve string. It returns two formatted
     * results, index 0 in fraction mode 1 and index 1 in mode 0, the order the result callbacks
     * read.
     */
    public Computation<ArrayList<String>, String> createSolveFunction() {
        return new Computation<ArrayList<String>, String>() {
            @Override
            public ArrayList<String> apply(String s) {
                // The config is read from the context each time apply runs, so the current
                // settings are used.
                EvalConfig config = EvalConfig.fromContext(getContext());
                int fraction = 0;
                String decimal = MathEvaluator.getInstance().formatResult(s, config.setFractionMode(
                        1), getContext());

                String solveComplex = MathEvaluator.getInstance().formatResult(s, config.setFractionMode(fraction), getContext());
                return Lists.newArrayList(decimal, solveComplex);
            }
        };
    }

    /**
     * Builds the same two-entry result for the system path. apply declares throws Exception, so
     * evaluator failures leave it as exceptions instead of being handled here.
     */
    public Computation<ArrayList<String>, String> createThrowingSolveFunction() {
        return new Computation<ArrayList<String>, String>() {
            @Override
            public ArrayList<String> apply(String s) throws Exception {
                EvalConfig config = EvalConfig.fromContext(getContext());
                String decimal = MathEvaluator.getInstance().formatResult(s, config.setFractionMode(
                        1), getContext());
                String solveComplex = MathEvaluator.getInstance().formatResult(s, config.setFractionMode(
                        0), getContext());
                return Lists.newArrayList(decimal, solveComplex);
            }
        };
    }


    private void showProgressDialog() {
        // Set before the early return, so a repeat call while the dialog shows still marks solving
        // but posts no second timeout.
        solving = true;
        if (progressDialog != null && progressDialog.isShowing())
            return;

        // The dialog is built once and reused; later calls only show it again.
        if (progressDialog == null) {
            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_progress, null, false);
            progressView = dialogView.findViewById(R.id.save_progress);
            progressDialog = new ProgressDialog(getActivity(), 1);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The back key can cancel it but a touch outside cannot; a cancel dismisses it and so
            // runs the listener below.
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // -2 is WRAP_CONTENT, -1 is MATCH_PARENT and 17 is Gravity.CENTER in the platform's
            // constants.
            params.height = -2;
            params.width = -1;
            params.gravity = 17;
            progressDialog.show();
            progressDialog.setContentView(dialogView, params);

            // Every dismissal ends solving, cancels all pending evaluator tasks, resets the
            // executor and removes the pending timeout.
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    solving = false;
                    AsyncEvaluator.cancelAll();
                    AsyncEvaluator.resetExecutor();
                    handler.removeCallbacks(timeoutRunnable);
                }
            });
        } else {
            progressDialog.show();
        }
        progressView.start();
        // The timeout fires after 15 s unless hideProgressDialog or a dismissal removes it first.
        handler.postDelayed(timeoutRunnable, 15000l);
    }

    private void hideProgressDialog() {
        // Same lock as timeoutRunnable, so only one of them dismisses; the other finds the dialog
        // no longer showing.
        synchronized (lock) {
            solving = false;
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                    progressView.stop();
                } catch (Exception e) {
                }
            }
        }

        // The timeout is removed even when the dialog had already closed.
        handler.removeCallbacks(timeoutRunnable);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so the subscriber methods below run only in
        // that span, on the main thread.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDecimalMarkChanged(DecimalMarkChangedEvent event) {
        updateDotButton();
        // Both fields get their text back with the separators swapped to the new style.
        firstEquation.setText(TextUtil.swapSeparators(firstEquation.getCleanText()));
        secondEquation.setText(TextUtil.swapSeparators(secondEquation.getCleanText()));
    }

    private void updateDotButton() {
        // Guard for a call before initViews has found the key.
        if (dotButton != null) {
            if (TextUtils.equals(AppSettings.getDecimalStyle(), TextUtil.DOT_SYMBOL)) {
                dotButton.setText(R.string.dot);
            } else {
                dotButton.setText(R.string.comma);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume, because the setting can change while this fragment is not
        // shown.
        setVibrateOnPress(AppSettings.isVibrate());
    }

    public void setVibrateOnPress(boolean vibrateOnPress) {
        this.vibrateOnPress = vibrateOnPress;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEquationVibrationChange(VibrationChangedEvent event) {
        // Reads the setting again rather than from the event.
        setVibrateOnPress(AppSettings.isVibrate());
    }

    /**
     * No-op listener, so each anonymous subclass overrides only onAnimationEnd.
     */
    class EmptyAnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }
}
