/*
 * Parses an equation string once, in the constructor, into left side, right side and a
 * comma-joined list of the variables X, x, Y and y it contains. toSolveString and toString only
 * read those stored parts.
 */
package com.calculator.calculatorplus.model;

import android.text.TextUtils;

import com.calculator.calculatorplus.evaluator.ExpressionPreprocessor;
import com.calculator.calculatorplus.symbols.SymbolConverter;

/**
 * 方程式
 *
 */
public class Equation extends BaseModel {

    private String leftSide;
    private String rightSide;
    private String variables;
    public SymbolConverter formatter;

    public Equation(String expr) {
        leftSide = "";
        rightSide = "";
        variables = "";
        formatter = new SymbolConverter();
        parse(expr);
    }

    private void parse(String expr) {
        // Loops because one replace pass turns "a===b" into "a==b", which would still split with
        // an empty middle part.
        while (expr.contains("=="))
            expr = expr.replace("==", "=");
        expr = formatter.toComputeForm(expr);
        variables = "";
        // Variables are listed in the fixed order X, x, Y, y, so text holding y and X gives
        // ",X,y", then "X,y" once the leading comma is cut.
        if (expr.contains("X"))
            variables += ",X";
        if (expr.contains("x"))
            variables += ",x";
        if (expr.contains("Y"))
            variables += ",Y";
        if (expr.contains("y"))
            variables += ",y";
        if (!TextUtils.isEmpty(variables))
            variables = variables.substring(1);

        // With no "=", or nothing after it ("5=" splits to one part, as split drops trailing
        // empties), both sides stay "". A side that is empty after balancing becomes "0", and
        // parts after a second "=" are ignored.
        if (expr.contains("=")) {
            String side[] = expr.split("=");
            if (side.length >= 2) {
                leftSide = ExpressionPreprocessor.balanceBrackets(side[0]);
                if (leftSide.isEmpty())
                    leftSide = "0";
                rightSide = ExpressionPreprocessor.balanceBrackets(side[1]);
                if (rightSide.isEmpty())
                    rightSide = "0";
            }
        }
    }

    public String toSolveString() {
        return "Solve(" + leftSide + " == " + rightSide + " ," + variables + ")";
    }

    @Override
    public String toString() {
        return leftSide + "=" + rightSide;
    }
}
