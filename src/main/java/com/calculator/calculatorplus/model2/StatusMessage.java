/*
 * Pairs an integer code with a message string, both set once by the constructor and exposed only
 * through getters.
 */
package com.calculator.calculatorplus.model2;

public class StatusMessage {

    private int code;
    private String message;

    public int getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }

    public StatusMessage(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
