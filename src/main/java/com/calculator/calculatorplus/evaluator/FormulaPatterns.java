/*
 * Builds regex character classes that say which characters count as part of a number: the letters
 * A-F, the digits, the locale's decimal separator and four space characters. The static block
 * fills them when the class loads, and initialize() can be called again to rebuild them, for
 * example after the locale separators change. BaseSymbols and BaseSettings read numberClass and
 * nonNumberClass.
 */
package com.calculator.calculatorplus.evaluator;

import com.calculator.calculatorplus.util.text.TextUtil;

import java.util.regex.Pattern;

/**
 * 常用符号
 */

public class FormulaPatterns {

    public static String numberClass;

    static {
        // Static initializers run in textual order, so giving an initial value to any field
        // declared below this block would overwrite what initialize() has just set.
        initialize();
    }

    public static void initialize() {
        // Only the first character of each separator string is kept, so an empty separator string
        // throws StringIndexOutOfBoundsException.
        decimalSeparator = TextUtil.getDecimalSeparator().charAt(0);
        spaceOne = ' ';
        spaceTwo = ' ';
        spaceThree = ' ';
        spaceFour = ' ';
        groupSeparator = TextUtil.getGroupSeparator().charAt(0);
        // A-F lets hex digits count as number characters. The group separator is not
        // in the class.
        String charClassBody = "A-F" + "0-9" + Pattern.quote(String.valueOf(decimalSeparator))
                + Pattern.quote(String.valueOf(spaceOne)) + Pattern.quote(String.valueOf(spaceTwo))
                + Pattern.quote(String.valueOf(spaceFour)) + Pattern.quote(String.valueOf(spaceThree));
        numberClass = "[" + charClassBody + "]";
        // Both classes share one body, so any single character matches exactly one of them.
        nonNumberClass = "[^" + charClassBody + "]";
    }

    public static char decimalSeparator;
    public static char spaceOne;
    public static char spaceTwo;
    public static char spaceThree;
    public static char spaceFour;
    public static char groupSeparator;
    public static String nonNumberClass;
}
