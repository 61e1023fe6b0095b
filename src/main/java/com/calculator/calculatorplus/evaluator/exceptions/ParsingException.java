/*
 * Unchecked exception carrying the expression text and the index at which parsing stopped, read
 * back through getIndex and getExpr; only the three-argument form sets the exception message.
 */
package com.calculator.calculatorplus.evaluator.exceptions;

public class ParsingException extends RuntimeException {

    private int index;

    private String expression;
    private String detail;


    public ParsingException(String expression, int position) {
        super();
        this.expression = expression;
        index = position;
    }

    public ParsingException(String data, int cursorPosition, String message) {
        super(message);
        this.expression = data;
        this.index = cursorPosition;
        this.detail = message;
    }

    public int getIndex() {
        return index;
    }

    public String getExpr() {
        return expression;
    }
}
