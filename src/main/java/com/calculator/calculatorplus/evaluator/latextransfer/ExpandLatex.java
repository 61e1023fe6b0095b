/*
 * Wraps the converted text of a letter-bearing expression in expand(...), so x^{2}+2x becomes
 * expand(x^(2)+2x); prepare adds nothing.
 */
package com.calculator.calculatorplus.evaluator.latextransfer;

public class ExpandLatex extends LatexConverter {

    public ExpandLatex(String inputLatex) {
        super(inputLatex);
    }

    @Override
    public String prepare() {
        return getText();
    }

    @Override
    public String toSolverInput() {
        String string = getText();
        String format = MathFeature.Expand.string();
        setText(String.format(format, string));
        return getText();
    }

}
