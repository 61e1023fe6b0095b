package com.calculator.calculatorplus.evaluator.latextransfer;

import android.text.TextUtils;

public class EquationLatex extends LatexConverter {

    public EquationLatex(String inputLatex) {
        super(inputLatex);
    }

    @Override
    public String prepare() {
        return getText();
    }

    /**
     * The first ASCII letter outside a name such as sqrt, other than the constant e, becomes the unknown, so "x^(2)+5x=8" gives solve({x^(2)+5x==8},{x}).
     * With no such letter, only '=' is doubled.
     */
    @Override
    public String toSolverInput() {
        String string = getText();
        if(!TextUtils.isEmpty(string)) {
            String var = findVariable(string);
            if(!TextUtils.isEmpty(var)) {
                String solveFormat = MathFeature.Solve.string();
                string = String.format(solveFormat, string, var);
            }
        }
        string = string.replace("=", "==");
        setText(string);
        return getText();
    }

    /**
     * Returns null for empty text or text without an ASCII letter other than e.
     */
    String findVariable(String string) {
        if(!TextUtils.isEmpty(string)) {
            string = string.replaceAll("[a-zA-Z]{2,}", "");
            for (int i = 0, length = string.length(); i < length; i++) {
                char c = string.charAt(i);
                String s = String.valueOf(c);
                if(UNKNOWN_LETTER.matcher(s).matches()) {
                    return String.valueOf(c);
                }
            }
        } else {
            return null;
        }

        return null;
    }
}
