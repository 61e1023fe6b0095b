/*
 * Format strings for the solver calls the converters build; String.format fills each %s in order,
 * so Expand with x^(2) gives expand(x^(2)).
 */
package com.calculator.calculatorplus.evaluator.latextransfer;

public enum MathFeature {
    Solve("solve({%s},{%s})"),
    N("N(%s)"),
    NIntegrate("nintegrate(%s,{%s})"),
    Integrate("integrate(%s, %s)"),
    Expand("expand(%s)"),
    Determinant("det({%s})");

    private String format;

    MathFeature(String format) {

        this.format = format;
    }

    public String string() {
        return format;
    }
}
