/*
 * Checks MathEvaluator end to end in three ways. shown() converts typed calculator input to
 * standard notation, passes it through the shared evaluator's callback, and applies the same
 * display formatting the calculator view uses, so each assertion compares the exact text a user
 * would see. formatResult is called directly for solve output in TeX, and isValidSyntax is called
 * directly for well-formedness. One evaluator instance is created lazily and reused by every test
 * in the class. Degree mode is a global AppSettings flag, so the degree test turns it on and must
 * turn it off again.
 */
package com.calculator.calculatorplus.evaluator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.model.Equation;
import com.calculator.calculatorplus.prefs.AppSettings;
import com.calculator.calculatorplus.symbols.SymbolConverter;
import com.calculator.calculatorplus.util.text.TextUtil;
import com.ox.component.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MathEvaluatorTest {

    // Symja's first start takes seconds: one engine for the class.
    private static MathEvaluator evaluator;

    /**
     * AppContext provides the Context used for EvalConfig.fromContext and for reading string
     * resources such as op_cbrt and no_root.
     */
    private final Context context = AppContext.getContext();

    /**
     * Created lazily on first use and then held in the static field, so later tests reuse the same
     * engine; no test can rely on fresh evaluator state.
     */
    private MathEvaluator evaluator() {
        if (evaluator == null) {
            evaluator = MathEvaluator.newInstance();
        }
        return evaluator;
    }

    /** The text the calculator shows for a typed input, as BaseCalculatorView.onResult/setTextResult make it. */
    private String shown(String input) {
        // A one-element array lets the anonymous listener store its answer. The value is read as
        // soon as evaluateWithCallback returns, so a null here means neither callback had run by
        // then.
        final String[] shown = {null};
        evaluator().evaluateWithCallback(TextUtil.toStandardNotation(input), new Evaluator.EvaluationListener() {
            @Override
            public void onError(Exception e) {
                shown[0] = "wrong";
            }

            @Override
            public void onResult(String expr, String result, int mode) {
                // Cube-root expressions use the looser isNumberChars check, while every other
                // result must pass isPlainNumber. A result failing its check shows "wrong", the
                // same text an error produces.
                if (expr.contains("cbrt") ? !TextUtil.isNumberChars(result) : !TextUtil.isPlainNumber(result)) {
                    shown[0] = "wrong";
                    return;
                }
                String text = new SymbolConverter().toDisplayForm(result);
                // Drops a trailing ".0" so a whole result such as "42.0" shows as "42". The raw
                // evaluateSafe assertion below still sees "1000000.0" because it skips this step.
                if (text.endsWith(".0")) {
                    text = text.substring(0, text.length() - 2);
                }
                shown[0] = TextUtil.formatNumbers(TextUtil.toLocalNotation(text.replaceAll("I", "i")));
            }
        }, EvalConfig.fromContext(context));
        return shown[0];
    }

    @Test
    public void typedInputShowsItsResult() {
        assertEquals("42", shown("12+30"));
        assertEquals("1,000,000", shown("1000×1000"));
        // Fractional results are cut to ten decimal places.
        assertEquals("0.3333333333", shown("1÷3"));
        assertEquals("-2", shown(context.getString(R.string.op_cbrt) + "(−8)"));
        // The 10% is read as 0.1 and added to 50, not taken as ten percent of 50.
        assertEquals("50.1", shown("50+10%"));
        assertEquals("120", shown("5!"));
        assertEquals("2", shown("log(100)"));
        assertEquals("1", shown("ln(e)"));
        // Division by zero shows "wrong", either through onError or through a result that fails
        // the number check.
        assertEquals("wrong", shown("1÷0"));
        // evaluateSafe returns the evaluator's raw string, with neither the ".0" trimming nor the
        // grouping that shown() adds.
        assertEquals("1000000.0", evaluator().evaluateSafe("999999+1"));
    }

    @Test
    public void degreeModeTakesDegrees() {
        // Radians by default, so this is the sine of 30 radians.
        assertEquals("-0.9880316241", shown("sin(30)"));
        AppSettings.setDegree(true);
        assertEquals("0.5", shown("sin(30)"));
        assertEquals("30", shown("sin⁻¹(0.5)"));
        // Reset here because the setting outlives the test and the other tests expect radians.
        AppSettings.setDegree(false);
    }

    @Test
    public void formatResultSolvesEquations() {
        // Fraction mode 1 keeps answers exact, giving x→2; the default config below gives x→2.0.
        EvalConfig exact = EvalConfig.create().setFractionMode(1);
        assertEquals("$$\\{\\{x\\to 2\\}\\}$$",
                evaluator().formatResult(new Equation("2x+1==5").toSolveString(), exact, context));
        assertEquals("$$\\{\\{x\\to 2.0\\}\\}$$",
                evaluator().formatResult(new Equation("2x+1==5").toSolveString(), EvalConfig.create(), context));
        assertEquals("$$\\{\\{Y\\to 2\\}\\}$$",
                evaluator().formatResult(new Equation("Y==2").toSolveString(), exact, context));
        assertEquals("$$\\{\\{x\\to 2,y\\to 1\\}\\}$$",
                evaluator().formatResult("Solve({x+y==3,x-y==1},{x,y})", exact, context));
        // An equation with no solution returns the no_root string instead of TeX.
        assertEquals(context.getString(R.string.no_root),
                evaluator().formatResult(new Equation("x+1==x").toSolveString(), exact, context));
    }

    @Test
    public void syntaxCheckPassesWellFormedInputOnly() {
        assertTrue(evaluator().isValidSyntax("Solve({x+y==3,x-y==1},{x,y})"));
        // The unbalanced "(" makes the check fail.
        assertFalse(evaluator().isValidSyntax("Solve({x+(==3,x-y==1},{x,y})"));
    }
}
