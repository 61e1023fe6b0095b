/*
 * Lists the four supported number bases, each with its radix: 2, 8, 10 and 16.
 */
package com.calculator.calculatorplus.evaluator.base;

/**
 * 二进制、八进制、十进制及十六进制
 */

public enum Base {

    BINARY(0x02),
    OCTAL(0x08),
    DECIMAL(0x0A),
    HEXADECIMAL(0x10);

    Base(int radix) {
        this.value = radix;
    }

    int value;

    public int getRadix() {
        return this.value;
    }
}
