package com.calculator.calculatorplus.evaluator;

import com.calculator.calculatorplus.util.text.TextUtil;

import java.util.regex.Pattern;

/**
 * 常用符号
 */

public class FormulaPatterns {

    public static String numberClass;

    static {
        initialize();
    }

    /**
     * Builds the character classes from the current locale's decimal separator. The static block
     * runs this once, so call it again after the locale changes.
     */
    public static void initialize() {
        openChar = TextUtil.getDecimalSeparator().charAt(0);
        spaceOne = ' ';
        spaceTwo = ' ';
        spaceThree = ' ';
        spaceFour = ' ';
        closeChar = TextUtil.getGroupSeparator().charAt(0);
        // A-F lets hex digits count as number characters. The group separator (closeChar) is not
        // in the class.
        String charClassBody = "A-F" + "0-9" + Pattern.quote(String.valueOf(openChar))
                + Pattern.quote(String.valueOf(spaceOne)) + Pattern.quote(String.valueOf(spaceTwo))
                + Pattern.quote(String.valueOf(spaceFour)) + Pattern.quote(String.valueOf(spaceThree));
        numberClass = "[" + charClassBody + "]";
        nonNumberClass = "[^" + charClassBody + "]";
    }

    public static char openChar;
    public static char spaceOne;
    public static char spaceTwo;
    public static char spaceThree;
    public static char spaceFour;
    public static char closeChar;
    public static String nonNumberClass;
}
