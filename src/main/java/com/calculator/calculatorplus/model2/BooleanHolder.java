/*
 * Holds a single boolean that is fixed by the constructor and read back through getFlag, since no
 * setter exists.
 */
package com.calculator.calculatorplus.model2;

public class BooleanHolder {
    private boolean flag;

    public boolean getFlag() {
        return this.flag;
    }

    public BooleanHolder(boolean flag) {
        this.flag = flag;
    }
}
