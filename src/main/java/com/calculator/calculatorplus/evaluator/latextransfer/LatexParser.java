/*
 * Picks the converter for a LaTeX string after removing its spaces. The tests run in a fixed order
 * and the first match wins: system, equation, definite integral, indefinite integral, determinant,
 * any letter, and plain otherwise. The order settles overlaps, since \int_ also contains \int and
 * integrals and matrices also contain letters. Empty or null input yields null.
 */
package com.calculator.calculatorplus.evaluator.latextransfer;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class LatexParser {

    /**
     * One ASCII letter anywhere, including in commands such as \frac, makes hasLetter true.
     */
    private static Pattern LETTER = Pattern.compile("(?i)[a-zA-Z]");

    /**
     * choose a proper latexTransfer
     */
    public static LatexStep parse(String latex) {
        if (TextUtils.isEmpty(latex)) {
            return null;
        } else {
            // exclude 'space' in source latex first
            latex = latex.replaceAll(" ", "");
        }

        if (isSystem(latex)) {
            return new SystemLatex(latex);
        } else if (isEquation(latex)) {
            return new EquationLatex(latex);
        } else if (isDefiniteIntegral(latex)) {
            return new DefiniteIntegral(latex);
        } else if (isIndefiniteIntegral(latex)) {
            return new IndefiniteIntegral(latex);
        } else if (isMatrix(latex)) {
            return new MatrixLatex(latex);
        } else if (hasLetter(latex)) {
            return new ExpandLatex(latex);
        } else {
            return new PlainLatex(latex);
        }
    }

    /**
     * \left\{\begin{array}{l}
     * x + y = 6, \\
     * x - y = 10
     * \end{array}\right.
     */
    static boolean isSystem(String latex) {
        if (TextUtils.isEmpty(latex)) {
            return false;
        }

        // An opening in any of the six forms, with \left. or \left\{ and alignment c, l or r, must
        // come with the \end{array}\right. closing.
        boolean hasSystemOpening = latex.contains("\\left.\\begin{array}{c}")
                || latex.contains("\\left.\\begin{array}{l}")
                || latex.contains("\\left.\\begin{array}{r}")
                || latex.contains("\\left\\{\\begin{array}{l}")
                || latex.contains("\\left\\{\\begin{array}{r}")
                || latex.contains("\\left\\{\\begin{array}{c}");

        return (hasSystemOpening && latex.contains("\\end{array}\\right."));
    }

    /**
     * \frac{x^{2}+5x}{1-sin(x)}=8
     */
    static boolean isEquation(String input) {
        if (TextUtils.isEmpty(input) || !input.contains("=")) {
            return false;
        }
        // split drops trailing empty parts, so x= gives one part and is not an equation, while x=3
        // gives two.
        String[] split = input.split("=");
        return split != null && split.length != 1;
    }

    /**
     * \int_{sin(x^{3})}^{cos(x^{3})}x^{3}dx
     */
    static boolean isDefiniteIntegral(String input) {
        return !TextUtils.isEmpty(input) && input.contains("\\int_");
    }

    /**
     * \int \left|\begin{array}{l}1+x,&2-x\\2+2x,&3-2x\end{array}\right|dx
     */
    static boolean isIndefiniteIntegral(String input) {
        return !TextUtils.isEmpty(input) && input.contains("\\int");
    }

    static boolean hasLetter(String string) {
        if (TextUtils.isEmpty(string)) {
            return false;
        }
        return LETTER.matcher(string).find();
    }

    static boolean isMatrix(String string) {
        if (TextUtils.isEmpty(string)) {
            return false;
        }

        // Both the \left| opening and the \right| closing of a determinant must be present.
        return (string.contains("\\left|\\begin{array}") && string.contains("\\end{array}\\right|"));
    }

}
