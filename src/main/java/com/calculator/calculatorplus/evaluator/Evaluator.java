/*
 * Defines the evaluator contract. Subclasses turn input strings into IExpr results, optionally
 * under an EvalConfig, deliver results or errors through EvaluationListener, check syntax, format
 * results and expose TeX output. Each instance owns its own BaseSymbols and a SymbolConverter, and
 * the converter is protected so subclasses can use it.
 */
package com.calculator.calculatorplus.evaluator;

import android.content.Context;

import com.calculator.calculatorplus.evaluator.base.BaseSymbols;
import com.calculator.calculatorplus.symbols.SymbolConverter;

import org.matheclipse.core.eval.TeXUtilities;
import org.matheclipse.core.interfaces.IExpr;

public abstract class Evaluator {

    private final BaseSymbols engine = new BaseSymbols();

    protected final SymbolConverter parser = new SymbolConverter();

    public abstract IExpr evaluateWithPrecision(String expr, EvalConfig conf);

    public abstract TeXUtilities getTeXUtilities();

    public abstract IExpr evaluate(String expr);

    public abstract void evaluateWithCallback(String inputText, EvaluationListener listener, EvalConfig config);

    public abstract String evaluateSafe(String inputText);

    public abstract boolean isValidSyntax(String expr);

    public abstract String formatResult(String postFix, EvalConfig conf, Context context);

    public interface EvaluationListener {
        void onError(Exception e);

        void onResult(String expr, String result, int mode);
    }
}
