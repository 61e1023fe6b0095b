/*
 * Checked exception; true gives the too-big message, false the too-small one.
 */
package com.calculator.calculatorplus.evaluator.exceptions;

public class TooBigNumberException extends Exception {
    public TooBigNumberException(boolean bigNumber) {
        super(bigNumber ? "Number too big" : "Number to small");
    }
}
