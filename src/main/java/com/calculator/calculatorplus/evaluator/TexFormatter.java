/*
 * Converts an IExpr to TeX through the TeXUtilities of a MathEvaluator.newInstance() result and
 * wraps it in $$ delimiters.
 */
package com.calculator.calculatorplus.evaluator;

import java.io.StringWriter;

import org.matheclipse.core.interfaces.IExpr;

public class TexFormatter {

    public static String toLatex(IExpr expr) {
        StringWriter writer = new StringWriter();
        MathEvaluator.newInstance().getTeXUtilities().toTeX(expr, writer);
        return "$$" + writer + "$$";
    }

}
