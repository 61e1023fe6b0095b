/*
 * Static checks that sort calculator characters into operators and number characters. The
 * constructor creates a BaseSettings linked back to this object.
 */
package com.calculator.calculatorplus.evaluator.base;

import com.calculator.calculatorplus.evaluator.FormulaPatterns;

/**
 * 进制
 */

public class BaseSymbols {

    private BaseSettings helper;

    private String className;


    public BaseSymbols() {
        super();
        this.className = BaseSymbols.class.getName();
        this.helper = new BaseSettings(this);
    }

    public static boolean isOperator(char c) {
        // Only +, U+2212 minus, ÷, × and ^ count as operators. The ASCII characters '-', '*' and
        // '/' do not.
        return "+\u2212\u00f7\u00d7^".indexOf(c) != -1;
    }

    public static boolean isOperator(String s) {
        // Only the first character is checked, and an empty string throws.
        return (isOperator(s.charAt(0)));
    }

    public static boolean isNumberChar(char c) {
        // Compiles the current numberClass on each call, so the check follows the latest
        // FormulaPatterns.initialize().
        return (String.valueOf(c).matches(FormulaPatterns.numberClass));
    }

}
