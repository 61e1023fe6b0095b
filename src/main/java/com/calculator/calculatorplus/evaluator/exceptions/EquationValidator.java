/*
 * Rejects a malformed equation line by throwing a ParsingException that carries the line, a
 * position and a reason.
 */
package com.calculator.calculatorplus.evaluator.exceptions;

/**
 * Checks an equation line before it is solved: both sides of '=' must hold something, and one of
 * the unknowns x or y (either case) must appear.
 */
public class EquationValidator {

    public static void validate(String equation) throws Exception {
        int index = equation.indexOf('=');
        // Only the first '=' counts: "=x" gives 0 and "x=" the last index, both rejected; no '='
        // gives -1, reported at 0.
        if (index <= 0 || index == equation.length() - 1) {
            throw new ParsingException(equation, Math.max(index, 0), "empty side");
        }
        // (?s) lets the dot cross line breaks, so an unknown anywhere in the text passes.
        if (!equation.matches("(?s).*[xXyY].*")) {
            throw new ParsingException(equation, 0, "no unknown");
        }
    }
}
