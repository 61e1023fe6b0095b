/*
 * Holds one unchangeable history line; the shorter constructors fill in the current time and the
 * basic keypad type.
 */
package com.calculator.calculatorplus.db;

/**
 * One history line: the expression, its result, when it was computed and the keypad it was
 * computed on (1 basic, 2 scientific).
 */
public class ResultEntry {

    private final String expression;
    private final String result;
    private final long time;
    private final int type;

    public ResultEntry(String expression, String result) {
        // Stamps the line with the current wall-clock time in milliseconds.
        this(expression, result, System.currentTimeMillis());
    }

    public ResultEntry(String expression, String result, long time) {
        // Lines built this way count as computed on the basic keypad.
        this(expression, result, 0, time, 1);
    }

    /**
     * @param id not kept: a line is known by its place in the list, which HistoryDatabase keeps
     */
    public ResultEntry(String expression, String result, int id, long time, int type) {
        // All fields are final, so a line never changes once built; a null expression or result is
        // kept as it is.
        this.expression = expression;
        this.result = result;
        this.time = time;
        this.type = type;
    }

    public String getExpression() {
        return expression;
    }

    public String getResult() {
        return result;
    }

    public long getTime() {
        return time;
    }

    public int getType() {
        return type;
    }
}
