/*
 * A single function from an input to a result that may throw any exception.
 */
package com.calculator.calculatorplus.evaluator.async2;

public interface Computation<RETURN, INPUT> {
    RETURN apply(INPUT formula) throws Exception;
}
