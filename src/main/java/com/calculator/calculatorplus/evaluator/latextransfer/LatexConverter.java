/*
 * Holds the text under conversion and the fixed sequence that turns LaTeX into solver input.
 * convert runs prepare, two hooks subclasses may override, the shared rewrites of \frac, brace
 * exponents, \sqrt, bars and braces, and finally toSolverInput. Every step reads and replaces the
 * one text field, so each sees the result of the ones before it. The brace helpers serve both
 * these steps and the subclasses.
 */
package com.calculator.calculatorplus.evaluator.latextransfer;

import android.text.TextUtils;

import java.util.Stack;
import java.util.regex.Pattern;

public abstract class LatexConverter implements LatexStep {

    /**
     * A letter that can be the unknown: any ASCII letter but e, the constant.
     */
    static final Pattern UNKNOWN_LETTER = Pattern.compile("^[a-df-zA-Z]");

    private String text;

    protected LatexConverter(String inputLatex) {
        text = inputLatex;
    }

    @Override
    public void convert() {
        // The hooks run before convertBraces because DefiniteIntegral and MatrixLatex find bounds
        // and cells by their braces, which are all parentheses afterwards.
        prepare();
        convertPower();
        convertMatrix();
        convertFractions();
        convertExponents();
        convertSqrt();
        stripBars();
        convertBraces();
        toSolverInput();
    }

    /**
     * Hook for subclasses; returns the text unchanged by default.
     */
    String convertPower() {
        return text;
    }

    /**
     * Hook for subclasses; returns the text unchanged by default.
     */
    String convertMatrix() {
        return text;
    }


    /**
     * \\frac{a}{b} ==> (a)/(b)
     */
    public String convertFractions() {
        // Rewrites one \frac per pass until none is left; \frac{1}{2}+3 finds the numerator's
        // closing brace at 7 and the denominator's at 10, giving (1)/(2)+3. The +1 and +2 offsets
        // need each group to follow with no gap.
        while (true) {
            int cursor = text.indexOf("\\frac");
            if (cursor == -1) {
                break;
            } else {
                String fracStr = "\\frac";
                int fracLen = fracStr.length();
                int start = findClosingBrace(text, cursor + fracLen);
                String numerator = text.substring(cursor + fracLen + 1, start);
                int end = findClosingBrace(text, start + 1);
                String denominator = text.substring(start + 2, end);
                text = text.substring(0, cursor) + "(" + numerator + ")/(" +
                        denominator + ")" + text.substring(end + 1);
            }
        }
        return text;
    }


    /**
     * Turns the brace group right after each '^', skipping spaces, into parentheses, so x^{2}
     * becomes x^(2); a bare x^2 is left, and nested braces inside the group change too.
     */
    public String convertExponents() {
        String toParse = text;
        if (!TextUtils.isEmpty(toParse)) {
            StringBuffer sb = new StringBuffer(toParse);
            int length = sb.length();
            for (int i = 0; i < length; i++) {
                int cursor = sb.indexOf("^", i);
                if (i == 0 && cursor == -1) {
                    break;
                }

                if (cursor != -1) {
                    i = findTargetIndex(cursor, sb);
                    int end;
                    if (i < sb.length() && sb.charAt(i) == '{') {
                        end = findClosingBrace(sb.toString(), i);
                        String substring = sb.substring(i, end + 1);

                        substring = substring.replaceAll("[{]", "(")
                                .replaceAll("[}]", ")");

                        // The replacement has the same length, so length and the indexes after it
                        // stay valid.
                        sb.replace(i, end + 1, substring);
                        i = end + 1;
                    }
                }
            }
            text = sb.toString();
        }
        return text;
    }


    /**
     * Returns the first non-space index after the caret, which is sb.length() when only spaces
     * follow.
     */
    private int findTargetIndex(int cursor, StringBuffer sb) {
        int targetCursor = cursor + 1;
        while (targetCursor < sb.length() && sb.charAt(targetCursor) == ' ') {
            targetCursor++;

        }
        return targetCursor;
    }

    public String convertSqrt() {
        while (text.contains("\\sqrt")) {
            text = text.replace("\\sqrt", "sqrt");
        }
        return text;
    }

    public String stripBars() {
        text = text.replace("\\{", "").replace("|", "");
        return text;
    }

    public String convertBraces() {
        text = toParens(text);
        return text;
    }

    @Override
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }


    /**
     * Counts brace depth from openIdx and returns the index of the '}' that brings it back to
     * zero, so {a{b}} from 0 gives 5; returns 0 when none does. A '}' must not come before the
     * first '{', since popping an empty Stack throws.
     */
    int findClosingBrace(String inp, int openIdx) {
        Stack<Character> s = new Stack<>();
        int stringLength = inp.length();
        for (int i = openIdx; i < stringLength; i++) {
            if ('{' == inp.charAt(i)) {
                s.push('{');
            } else if ('}' == inp.charAt(i)) {
                s.pop();
                if (s.empty()) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Trims and removes one outer pair only when the text both starts with '{' and ends with '}',
     * so " {0} " gives 0; empty or null input is returned as is.
     */
    String stripBraces(String string) {
        if(!TextUtils.isEmpty(string)) {
            string = string.trim();
            char c = string.charAt(0);
            char c2 = string.charAt(string.length() - 1);
            if(('{' == c) && ('}' == c2)) {
                string = string.substring(1, string.length() - 1);
            }
        }

        return string;
    }

    /**
     * Every brace becomes a parenthesis, {2} giving (2); text shorter than two characters, such as
     * a lone brace, comes back unchanged.
     */
    String toParens(String string) {
        if(TextUtils.isEmpty(string)) {
            return string;
        }
        if (string.length() >= 2) {
            return string.replace("{", "(")
                    .replaceAll("[{]", "(")
                    .replaceAll("[}]", ")");
        }

        return string;
    }
}
