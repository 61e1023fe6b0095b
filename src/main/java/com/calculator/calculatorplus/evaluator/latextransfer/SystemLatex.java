/*
 * Turns a system of equations in an array environment into a solve call over its one-letter
 * unknowns. prepare strips the openings and closing and turns each \\ row break into a comma;
 * after the shared rewrites, toSolverInput splits at runs of commas, strips outer braces from each
 * equation, collects and joins the unknowns, fills the Solve format and doubles every '='. So
 * x+y=6,\\x-y=10 gives solve({x+y==6,x-y==10},{x,y}).
 */
package com.calculator.calculatorplus.evaluator.latextransfer;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class SystemLatex extends LatexConverter {

    public SystemLatex(String inputLatex) {
        super(inputLatex);
    }

    @Override
    public String prepare() {
        String text = getText()
                .replace("\\left.\\begin{array}{c}", "")
                .replace("\\left.\\begin{array}{l}", "")
                .replace("\\left.\\begin{array}{r}", "")
                .replace("\\left\\{\\begin{array}{l}", "")
                .replace("\\left\\{\\begin{array}{r}", "")
                .replace("\\left\\{\\begin{array}{c}", "")
                .replace("\\end{array}\\right.", "")
                .replace("\\\\", ",");

        setText(text);
        return getText();
    }

    @Override
    public String toSolverInput() {
        String string = getText();
        // A comma typed before a row break gives ,, after prepare, so runs of commas count as one
        // separator.
        String[] split = string.split(",+");
        String equations = "";
        // With fewer than two parts the text is kept as the shared steps left it, its '=' not
        // doubled.
        if(split != null && split.length > 1) {
            for(int i = 0; i < split.length; i ++) {
                if(i == 0) {
                    equations += stripBraces(split[i]);
                } else {
                    equations += "," + stripBraces(split[i]);
                }

            }

            if(!TextUtils.isEmpty(equations)) {
                //get vars
                List<String> list = collectVariables(equations);

                //assemble
                String vars = joinVariables(list);
                if(!TextUtils.isEmpty(vars)) {
                    String solveFormat = MathFeature.Solve.string();
                    equations = String.format(solveFormat, equations, vars);
                }
            }

            // Runs even when no unknown was found, so a system of numbers still gets ==.
            equations = equations.replaceAll("=", "==");
            setText(equations);
        }
        return getText();
    }

    /**
     * Each distinct ASCII letter in first-seen order, so "x+y=6,x-y=10" gives [x, y]. Multi-letter
     * names such as sqrt and the constant e are skipped.
     */
    List<String> collectVariables(String string) {
        List<String> list = new ArrayList<>();
        if(TextUtils.isEmpty(string)) {
            return list;
        }
        // Dropping runs of two or more letters first removes names such as sqrt or sin, and also
        // letters written side by side like xy.
        string = string.replaceAll("[a-zA-Z]{2,}", "");
        for(int i = 0, length = string.length(); i < length; i++) {
            char c = string.charAt(i);
            String s = String.valueOf(c);
            if(UNKNOWN_LETTER.matcher(s).matches()) {
                if(list.isEmpty()) {
                    list.add(String.valueOf(c));
                    continue;
                }

                //not empty
                boolean same = false;
                for(String str : list) {
                    if(str.equals(String.valueOf(c))) {
                        same = true;
                    }
                }

                if(!same) {
                    list.add(String.valueOf(c));
                }
            }
        }
        return list;
    }
    /**
     * Joins with commas and no trailing one, [x, y] giving x,y; null for a null or empty list
     * makes toSolverInput skip the Solve wrapper.
     */
    String joinVariables(List<String> list) {
        if(list == null || list.isEmpty()) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        int index = 0;
        int size = list.size();
        for(String str : list) {
            if(index == size - 1) {
                sb.append(str);
            } else {
                sb.append(str + ",");
            }
            index++;
        }
        return sb.toString();
    }
}
