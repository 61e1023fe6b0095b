/*
 * Tracks the current base, which starts as decimal, and makes its own copies of the number and
 * non-number character classes with the character U+2620 added to each.
 */
package com.calculator.calculatorplus.evaluator.base;

import com.calculator.calculatorplus.evaluator.FormulaPatterns;

/**
 * Base Helper
 */

public class BaseSettings extends BaseHolder {

    private static final String className = BaseSettings.class.getName();

    private Base base = Base.DECIMAL;

    private final String numberPattern, nonNumberPattern;

    {
        // The class string is copied when the object is built. A later
        // FormulaPatterns.initialize() does not change it.
        numberPattern = FormulaPatterns.numberClass
                .substring(0, FormulaPatterns.numberClass.length() - 1)
                + "\u2620]";
        // Adds U+2620 inside the negated class, so that character is not counted as a non-number.
        nonNumberPattern = FormulaPatterns.nonNumberClass
                .substring(0, FormulaPatterns.nonNumberClass.length() - 1)
                + "\u2620]";
    }

    public BaseSettings(BaseSymbols symbols) {
        super(symbols);
    }

}
