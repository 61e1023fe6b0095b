/*
 * Holds evaluation settings, with defaults of angle mode 1, fraction mode 0 and precision 10. The
 * private constructor leaves create and fromContext as the only ways to get one. Setters return
 * this so calls can be chained, and fromContext fills fraction mode and precision from preferences
 * through PreferenceStore.
 */
package com.calculator.calculatorplus.evaluator;

import android.content.Context;

import com.calculator.calculatorplus.db.PreferenceStore;

public class EvalConfig implements Cloneable {
    private int angleMode = 1;
    private int fractionMode = 0;
    private int precision = 10;
    private int[] values = new int[0];

    private EvalConfig() {
    }

    public static EvalConfig fromContext(Context context) {
        return PreferenceStore.buildEvalConfig(context);
    }

    public static EvalConfig create() {
        return new EvalConfig();
    }

    public int getFractionMode() {
        return fractionMode;
    }

    public EvalConfig setFractionMode(int fractionMode) {
        this.fractionMode = fractionMode;
        return this;
    }

    public EvalConfig setPrecision(int precision) {
        this.precision = precision;
        return this;
    }

}
