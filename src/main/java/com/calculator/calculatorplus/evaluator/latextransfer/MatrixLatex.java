/*
 * Turns a determinant written as a \left|...\right| array into a det call. prepare strips the
 * outer markers, convertMatrix skips the column spec, splits the rest into rows at \\ and cells at
 * &, saves each row as comma-joined cells and empties the text, and toSolverInput joins the saved
 * rows into the Determinant format. {ll}1&2\\3&4 thus yields det({{1,2},{3,4}}); since the text is
 * empty between those steps, the shared rewrites leave the cells as stored.
 */
package com.calculator.calculatorplus.evaluator.latextransfer;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class MatrixLatex extends LatexConverter {
    /**
     * each row of matrix
     */
    private List<String> rows = new ArrayList<>();

    public MatrixLatex(String string) {
        super(string);
    }

    @Override
    public String prepare() {
        String string = getText();
        string = string.replace("\\left|\\begin{array}", "")
                .replace("\\end{array}\\right|", "");
        setText(string);
        return getText();
    }

    @Override
    public String toSolverInput() {
        String string = getText();
        // assemble
        if (!rows.isEmpty()) {
            StringBuffer sb = new StringBuffer();
            int size = rows.size();
            for (int i = 0; i < size; i++) {
                if (i == 0) {
                    sb.append("{" + rows.get(i) + "}");
                } else {
                    sb.append(",{" + rows.get(i) + "}");
                }
            }

            String determinant = MathFeature.Determinant.string();
            string = String.format(determinant, sb.toString());
        }
        setText(string);
        return getText();
    }

    @Override
    String convertMatrix() {
        String string = getText();
        if(TextUtils.isEmpty(string)) {
            return super.convertMatrix();
        }
        // Each l, c or r of the column spec, e.g. "{ll}", counts as a column.
        int col = 0;
        int length = string.indexOf('}');
        for(int i = 0; i < length; i ++){
            char c = string.charAt(i);
            if('l' == c || 'c' == c || 'r' == c) {
                col ++;
            }
        }
        if(col == 0) {
            return super.convertMatrix();
        }
        // skip the column spec, e.g. "{ll}"
        int endIndex = "l".length() * col + 2;
        string = string.substring(endIndex);
        // The regex matches two backslashes, the LaTeX row break.
        String[] split = string.split("\\\\\\\\");
        if(split == null || split.length < 1) {
            return super.convertMatrix();
        }
        for(String line : split) {
            String[] lines = line.split("&");
            StringBuffer sb = new StringBuffer();
            if(lines == null || lines.length < 1) {
                continue;
            } else {
                for(int j = 0; j < lines.length; j++) {
                    if(j == 0) {
                        sb.append(stripBraces(lines[j]));
                    } else {
                        sb.append("," + stripBraces(lines[j]));
                    }
                }
                rows.add(sb.toString());
            }
        }
        // Emptied so the shared steps have nothing to rewrite and toSolverInput builds only from
        // rows.
        setText("");
        return getText();
    }
}
