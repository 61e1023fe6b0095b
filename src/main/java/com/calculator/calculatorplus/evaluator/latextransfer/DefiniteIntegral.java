/*
 * Turns a definite integral into an nintegrate call over the integrand and its bounds. prepare
 * removes \int_ and takes the text after the last 'd' as the variable, convertPower splits the
 * bound groups off the integrand into bounds, and toSolverInput formats both, so
 * \int_{0}^{1}x^{2}dx gives nintegrate(x^(2),{x,0,1}). bounds is set only by convertPower, so it
 * must run before toSolverInput.
 */
package com.calculator.calculatorplus.evaluator.latextransfer;

public class DefiniteIntegral extends LatexConverter {
    private String variable;
    private String bounds;

    public DefiniteIntegral(String string) {
        super(string);
    }

    /**
     * Removes \int_ and splits at the last 'd'. "\int_{0}^{1}x^{2}dx" keeps "{0}^{1}x^{2}" and
     * sets variable to "x".
     */
    @Override
    public String prepare() {
        String string = getText();
        string = string.replace("\\int_", "");
        int i = string.lastIndexOf("d");
        variable = string.substring(i + "d".length()).trim();
        string = string.substring(0, i);
        setText(string);
        return getText();
    }

    @Override
    String convertPower() {
        String string = getText();
        int i = string.indexOf("^");
        String upper;
        String lower;
        // Without a '^' there is no upper bound to split off, so the text is left as is and bounds
        // stays null.
        if (i == -1) {
            return super.convertPower();
        } else {
            lower = string.substring(0, i);
            upper = string.substring(i + 1, string.length());
        }
        lower = stripBraces(lower);
        lower = toParens(lower);

        i = findClosingBrace(upper, 0);
        String upperExp = upper.substring(0, i + 1);
        upper = upper.substring(i + 1, upper.length());
        upperExp = stripBraces(upperExp);
        upperExp = toParens(upperExp);
        bounds = variable + "," + lower + "," + upperExp;
        setText(upper);
        return getText();
    }

    @Override
    public String toSolverInput() {
        String string = MathFeature.NIntegrate.string();
        String func = getText();
        setText(String.format(string, func, bounds));
        return getText();
    }
}
