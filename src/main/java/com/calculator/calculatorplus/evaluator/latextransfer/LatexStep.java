package com.calculator.calculatorplus.evaluator.latextransfer;

/**
 * latex to normal string
 */
public interface LatexStep {

    /**
     * steps to extract math objects from latex
     */
    void convert();

    /**
     * convert extracted part to the string which the solver can understand
     */
    String toSolverInput();

    /**
     * hook for latexConverter
     */
    String prepare();

    /**
     * get latex of latexConvert
     */
    String getText();

}
