/*
 * Adds no steps of its own, so the output is just the shared rewrites, e.g. 2^{3} becomes 2^(3).
 */
package com.calculator.calculatorplus.evaluator.latextransfer;

public class PlainLatex extends LatexConverter {

    public PlainLatex(String inputLatex) {
        super(inputLatex);
    }

    @Override
    public String prepare() {
        return getText();
    }

    @Override
    public String toSolverInput() {
        return getText();
    }
}
