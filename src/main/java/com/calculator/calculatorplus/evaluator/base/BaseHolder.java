/*
 * Keeps the BaseSymbols given at construction in a private final field.
 */
package com.calculator.calculatorplus.evaluator.base;

public class BaseHolder {
    private final BaseSymbols symbols;

    public BaseHolder(BaseSymbols symbols) {
        this.symbols = symbols;
    }
}
