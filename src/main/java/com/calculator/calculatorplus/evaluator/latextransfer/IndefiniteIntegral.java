/*
 * Turns an indefinite integral into integrate(f, x): prepare removes \int and takes the text after
 * the last 'd' as the variable, then toSolverInput formats the converted integrand with it, so
 * \intx^{2}dx gives integrate(x^(2), x).
 */
package com.calculator.calculatorplus.evaluator.latextransfer;

public class IndefiniteIntegral extends LatexConverter {

    private String variable;

    public IndefiniteIntegral(String string) {
        super(string);
    }

    @Override
    public String prepare() {
        String string = getText();
        string = string.replace("\\int", "");
        int i = string.lastIndexOf("d");
        variable = string.substring(i + "d".length()).trim();
        string = string.substring(0, i);
        setText(string);
        return getText();
    }

    @Override
    public String toSolverInput() {
        String string = MathFeature.Integrate.string();
        String func = getText();
        setText(String.format(string, func, variable));
        return getText();
    }
}
