/*
 * Wraps an ExprEvaluator that holds function definitions and variables, and turns calculator input
 * into numeric or LaTeX results. The constructor adds the Comb, Perm, cbrt and Ceil helpers to
 * that evaluator. evaluateWithCallback and evaluateSafe use the same order of steps: preprocess
 * the text with the parser, replace "ans" with the stored answer, then evaluate it numerically.
 * getInstance returns one shared object, while newInstance builds a separate evaluator whose
 * definitions and variables are its own.
 */
package com.calculator.calculatorplus.evaluator;

import android.content.Context;
import android.text.TextUtils;

import com.calculator.calculatorplus.R;
import com.ox.component.log.Logger;

import org.matheclipse.core.eval.ExprEvaluator;
import org.matheclipse.core.eval.TeXUtilities;
import org.matheclipse.core.interfaces.IExpr;
import org.matheclipse.parser.client.SyntaxError;
import org.matheclipse.parser.client.math.MathException;

/**
 * 公式计算器
 */

public class MathEvaluator extends Evaluator {

    private final ExprEvaluator exprEvaluator;

    private static final MathEvaluator instance = new MathEvaluator();

    private final TeXUtilities texUtilities;

    public static MathEvaluator newInstance() {
        return new MathEvaluator();
    }

    public static MathEvaluator getInstance() {
        return instance;
    }

    private MathEvaluator() {
        exprEvaluator = new ExprEvaluator();
        // Each argument is rounded up before the factorials: Comb(5,2) gives 120/(2*6)=10, and
        // Comb(4.2,2) uses 5, 2 and Ceiling(2.2)=3, so it also gives 10.
        exprEvaluator.evaluate("Comb(n_, k_):=(factorial(Ceiling(n)) / (factorial(Ceiling(k)) * factorial(Ceiling(n - k))))");
        // Perm(5,2) gives 120/3! = 120/6 = 20.
        exprEvaluator.evaluate("Perm(n_, k_):=(factorial(Ceiling(n)) / (factorial(Ceiling(n - k))))");
        exprEvaluator.evaluate("cbrt(x_):= x^(1/3)");
        exprEvaluator.evaluate("Ceil(x_):=Ceiling(x)");

        // The TeX helper is built on the same engine, so it sees the helper definitions above.
        texUtilities = new TeXUtilities(exprEvaluator.getEvalEngine(), true);
    }


    @Override
    public IExpr evaluateWithPrecision(String expr, EvalConfig conf) {
        // A fraction mode of 0 wraps the input in N(...) to force a decimal result (1/3 becomes
        // 0.333...). Any other value keeps the exact form.
        return conf.getFractionMode() == 0 ? evaluate("N(" + expr + ")") : evaluate(expr);
    }

    @Override
    public TeXUtilities getTeXUtilities() {
        return texUtilities;
    }

    @Override
    public IExpr evaluate(String expr) {
        return exprEvaluator.evaluate(expr);
    }

    @Override
    public void evaluateWithCallback(String inputText, EvaluationListener listener, EvalConfig config) {
        // Empty input is reported with status 2 and an empty result and is never evaluated. Status
        // 1 at the onResult below marks a computed result.
        if (inputText.isEmpty()) {
            listener.onResult(inputText, "", 2);
        } else {
            Logger.log("calculator", "输入公式：" + inputText);
            inputText = ExpressionPreprocessor.process(inputText, parser);
            inputText = substituteAnswer(inputText);
            String cleanText;
            try {
                Logger.log("calculator", "解析公式：" + inputText);
                cleanText = replaceCubeRoots(inputText);
                // onResult is called inside the try block, so an exception thrown by the listener
                // is also passed to onError.
                listener.onResult(inputText, cleanText, 1);
                Logger.log("calculator", "计算结果：" + cleanText);
            } catch (Exception e) {
                listener.onError(e);
            }
        }
    }

    /**
     * Evaluates the text numerically after evaluating each cbrt argument first, recursively, so
     * nested roots are resolved from the inside out. A negative argument is moved outside the
     * root. For "cbrt(-8)", the argument "-8" becomes "-8.0", and the text is rewritten to
     * "(-cbrt(8.0))" before the final evaluation. The method expects "(" to follow "cbrt"
     * directly.
     */
    public String replaceCubeRoots(String input) {
        String result;
        if (TextUtils.isEmpty(input)) {
            result = "";
        } else if (!input.contains("cbrt")) {
            result = evaluateNumeric(input);
        } else {
            StringBuilder resultBuilder = new StringBuilder(input);

            // The search restarts 4 characters after the match. A rewritten "(-cbrt(" puts the new
            // cbrt two characters to the right, so it is skipped and not processed again.
            for (int index = resultBuilder.indexOf("cbrt", 0); index != -1; index = resultBuilder.indexOf("cbrt", index + 4)) {
                int bracketCount = 0;
                int terminalIndex = index + 4;

                // find the bracket that closes the cbrt argument
                for (; terminalIndex < resultBuilder.length(); terminalIndex++) {
                    // The scan starts on the '(', so the count is 1 at the start. If the brackets
                    // never close, terminalIndex stops at the end of the text.
                    if ('(' == resultBuilder.charAt(terminalIndex)) {
                        bracketCount++;
                    } else if (')' == resultBuilder.charAt(terminalIndex)) {
                        bracketCount--;
                    }
                    if (bracketCount == 0) {
                        break;
                    }
                }

                String sub = replaceCubeRoots(resultBuilder.substring(index + 5, terminalIndex));
                if (sub.startsWith("-")) {
                    // Replacing up to terminalIndex leaves the closing bracket in place. Together
                    // with the added "(" and ")", the brackets stay balanced.
                    resultBuilder.replace(index, terminalIndex, "(-" + "cbrt" + "(" + sub.substring(1) + ")");
                } else {
                    resultBuilder.replace(index + 5, terminalIndex, sub);
                }
            }

            result = evaluateNumeric(resultBuilder.toString());
        }

        return result;
    }

    /**
     * Always evaluates numerically by wrapping the input in N(...), whatever the fraction mode.
     */
    public String evaluateNumeric(String str) {
        IExpr expr = evaluate("N(" + str + ")");
        // A real result is printed through evalDouble (Java's double form, e.g. 1000000.0 or
        // 0.3333333333333333) rather than through the expression's toString (1.*10^6, 0.333333).
        return expr.isReal() ? String.valueOf(expr.evalDouble()) : expr.toString();
    }

    @Override
    public String evaluateSafe(String inputText) {
        if (inputText.isEmpty()) {
            return "";
        } else {
            inputText = ExpressionPreprocessor.process(inputText, parser);
            inputText = substituteAnswer(inputText);
            String result = "";
            try {
                IExpr expr = this.evaluateWithPrecision(inputText, EvalConfig.create().setFractionMode(0));
                if (expr != null) {
                    result = expr.isReal() ? String.valueOf(expr.evalDouble()) : expr.toString();
                }
            } catch (Exception e) {
            }

            return result;

        }
    }

    /**
     * Replaces every "ans" with the stored value in brackets so that operator precedence holds:
     * with ans = -2, "3^ans" becomes "3^(-2)". An unset value (printed as "null") or a failed
     * lookup becomes (0).
     */
    private String substituteAnswer(String input) {
        if (input.contains("ans")) {
            try {
                if (exprEvaluator.getVariable("ans").toString().equals("null")) {
                    input = input.replace("ans", "(0)");
                } else {
                    input = input.replace("ans", "(" + exprEvaluator.getVariable("ans") + ")");
                }
            } catch (Exception e) {
                input = input.replace("ans", "(0)");
            }
        }
        return input;
    }

    @Override
    public boolean isValidSyntax(String expr) {
        try {
            exprEvaluator.getEvalEngine().parse(expr);
            return true;
        } catch (SyntaxError ex1) {
        } catch (MathException ex2) {
        } catch (Exception ex3) {
        }
        return false;
    }

    @Override
    public String formatResult(String postFix, EvalConfig conf, Context context) {
        IExpr result =
                conf.getFractionMode() == 0 ? evaluate("N(" + postFix + ")") : evaluate(postFix);
        String res = result.toString();
        // A printed result that still contains "solve" (in any case) shows the not_find_root
        // message, and an empty list "{}" shows no_root. Every other result is rendered as LaTeX.
        if (res.toLowerCase().contains("solve")) {
            res = context.getString(R.string.not_find_root);
        } else if (res.equalsIgnoreCase("{}")) {
            res = context.getString(R.string.no_root);
        } else {
            res = TexFormatter.toLatex(result);
        }
        return (res);
    }

}
