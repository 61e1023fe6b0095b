/*
 * Declares a single no-argument callback, onRefresh, for implementing classes.
 */
package com.calculator.calculatorplus.ui.main;

public interface Refreshable {

    void onRefresh();
}
