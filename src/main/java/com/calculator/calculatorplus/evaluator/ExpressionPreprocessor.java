/*
 * Rewrites a calculator display expression into text the evaluator can parse. process chains the
 * passes in a fixed order: close unmatched brackets, turn each percent sign into a /100 division,
 * insert multiplication signs after power suffixes and around π and e, and wrap trig arguments
 * when degree mode is on. It then maps symbols with SymbolConverter.toComputeForm, collapses
 * doubled signs and rebalances brackets. Every symbol is read from Android string resources via
 * AppContext, so the static block needs that context available when the class first loads.
 */
package com.calculator.calculatorplus.evaluator;

import android.content.Context;
import android.text.TextUtils;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.prefs.AppSettings;
import com.calculator.calculatorplus.symbols.SymbolConverter;
import com.calculator.calculatorplus.util.text.TextUtil;
import com.ox.component.AppContext;

import java.util.Arrays;
import java.util.List;

public class ExpressionPreprocessor {


    /**
     * A trig name directly followed by this text is not wrapped by wrapFunctionArgs.
     */
    private static String hyperPrefix = "h";
    private static String powerNegOneText;
    private static String lowerTwoText;
    /**
     * Holds the plain and _neg_one names of sin, cos and tan, read once at class load and scanned
     * in this order by wrapTrigArguments.
     */
    public static List<String> trigFunctions;

    static {
        Context context = AppContext.getContext();
        powerNegOneText = context.getString(R.string.power_neg_one);
        lowerTwoText = context.getString(R.string.lower2);
        trigFunctions = Arrays.asList(context.getString(R.string.sin), context.getString(R.string.cos), context.getString(R.string.tan),
                context.getString(R.string.sin_neg_one), context.getString(R.string.cos_neg_one), context.getString(R.string.tan_neg_one));
    }

    public static String process(String expr, SymbolConverter parser) {
        // Brackets are balanced first because convertPercent matches parentheses while scanning
        // left. normalizeSigns runs last so that doubled signs and brackets left by the earlier
        // passes and by the symbol conversion are tidied.
        return normalizeSigns(parser.toComputeForm(wrapTrigArguments(
                insertConstantMultiply(
                        insertImplicitMultiply(
                                convertPercent(
                                        balanceBrackets(expr)))))));
    }

    /**
     * 插入隐式乘号
     */
    private static String insertImplicitMultiply(String expr) {
        //如果是空，则返回
        if (TextUtils.isEmpty(expr)) {
            return "";
        }
        // For every power suffix except the not and index strings, each occurrence followed by a
        // char accepted by TextUtil.isNumericChar, or by e, π or a left parenthesis, gets the mul
        // sign inserted right after it. So a suffix written before 3 becomes suffix, mul, 3.
        StringBuilder sb = new StringBuilder(expr);
        for (String suffix : TextUtil.powerSuffixes) {
            if (TextUtils.equals(suffix, getStringRes(R.string.not))) {
                continue;
            } else if (TextUtils.equals(suffix, getStringRes(R.string.index))) {
                continue;
            }
            int seekPos = 0;
            while (sb.indexOf(suffix, seekPos) != -1) {
                int insertPoint = sb.indexOf(suffix, seekPos);
                //判断表达式是否是负一次方的逆运算
                if (TextUtils.equals(suffix, getStringRes(R.string.power_neg_one)) && insertPoint - 1 >= 0) {
                    String preChar = String.valueOf(sb.charAt(insertPoint - 1));
                    if ("nsh".contains(preChar)) {
                        seekPos = insertPoint + suffix.length();
                        continue;
                    }
                }

                // move skips the character after the suffix, or that character plus the inserted
                // sign, before the next search.
                int move = 1;
                // This is checked only when a character follows the suffix; a suffix at the very
                // end is passed over.
                if (insertPoint + suffix.length() <= sb.length() - 1) {
                    String nextChar = String.valueOf(sb.charAt(insertPoint + suffix.length()));
                    if (TextUtil.isNumericChar(nextChar)
                            || TextUtils.equals(getStringRes(R.string.constant_e), nextChar)
                            || TextUtils.equals(getStringRes(R.string.pi_symbol), nextChar)
                            || TextUtils.equals(getStringRes(R.string.leftParen), nextChar)) {
                        sb.insert(insertPoint + suffix.length(), getStringRes(R.string.mul));
                        move = 2;
                    }
                }
                seekPos = insertPoint + suffix.length() + move;
            }
        }
        return sb.toString();
    }

    private static String insertConstantMultiply(String expr) {
        //如果是空，则返回
        if (TextUtils.isEmpty(expr)) {
            return "";
        }
        // Each π gets the mul sign after it when followed by a number, e, π or a left parenthesis,
        // and before it when preceded by a number, e, π or a right parenthesis; e is then handled
        // the same way. For 2π3, π sits at index 1: inserting after gives 2, π, mul, 3; inserting
        // before gives 2, mul, π, mul, 3; the search then resumes at 1 + 3 = 4, past π.
        StringBuilder sb = new StringBuilder(expr);
        //在pi符号前后插入乘号
        int seekPosPi = 0;
        while (sb.indexOf(getStringRes(R.string.pi_symbol), seekPosPi) != -1) {
            int insertPoint = sb.indexOf(getStringRes(R.string.pi_symbol), seekPosPi);
            int move = 1;
            if (insertPoint + 1 <= sb.length() - 1) {
                String nextChar = String.valueOf(sb.charAt(insertPoint + 1));
                if (TextUtil.isNumericChar(nextChar)
                        || TextUtils.equals(getStringRes(R.string.constant_e), nextChar)
                        || TextUtils.equals(getStringRes(R.string.pi_symbol), nextChar)
                        || TextUtils.equals(getStringRes(R.string.leftParen), nextChar)) {
                    sb.insert(insertPoint + 1, getStringRes(R.string.mul));
                    move += 1;
                }
            }
            // The insertion after π is done first so that insertPoint still indexes π when the
            // character before it is checked.
            if (insertPoint - 1 >= 0) {
                String preChar = String.valueOf(sb.charAt(insertPoint - 1));
                if (TextUtil.isNumericChar(preChar)
                        || TextUtils.equals(getStringRes(R.string.constant_e), preChar)
                        || TextUtils.equals(getStringRes(R.string.pi_symbol), preChar)
                        || TextUtils.equals(getStringRes(R.string.rightParen), preChar)) {
                    sb.insert(insertPoint, getStringRes(R.string.mul));
                    move += 1;
                }
            }
            seekPosPi = insertPoint + move;
        }
        //在e符号前后插入乘号
        int seekPosE = 0;
        // Runs the same pass for e after π, so a sign already placed between π and e counts as a
        // non-matching neighbour.
        while (sb.indexOf(getStringRes(R.string.constant_e), seekPosE) != -1) {
            int insertPointE = sb.indexOf(getStringRes(R.string.constant_e), seekPosE);
            int moveE = 1;
            if (insertPointE + 1 <= sb.length() - 1) {
                String nextChar = String.valueOf(sb.charAt(insertPointE + 1));
                if (TextUtil.isNumericChar(nextChar)
                        || TextUtils.equals(getStringRes(R.string.pi_symbol), nextChar)
                        || TextUtils.equals(getStringRes(R.string.constant_e), nextChar)
                        || TextUtils.equals(getStringRes(R.string.leftParen), nextChar)) {
                    sb.insert(insertPointE + 1, getStringRes(R.string.mul));
                    moveE += 1;
                }
            }
            if (insertPointE - 1 >= 0) {
                String preChar = String.valueOf(sb.charAt(insertPointE - 1));
                if (TextUtil.isNumericChar(preChar)
                        || TextUtils.equals(getStringRes(R.string.pi_symbol), preChar)
                        || TextUtils.equals(getStringRes(R.string.constant_e), preChar)
                        || TextUtils.equals(getStringRes(R.string.rightParen), preChar)) {
                    sb.insert(insertPointE, getStringRes(R.string.mul));
                    moveE += 1;
                }
            }
            seekPosE = insertPointE + moveE;
        }
        return sb.toString();
    }

    /**
     * Turns each percent sign into /100) and inserts a left parenthesis at the start of its
     * operand. The start is found by scanning left from the sign and taking the first of: a
     * balancing left parenthesis, a + or - outside brackets, a spot where an expression char
     * follows a non-expression char other than ^, or else index 0.
     */
    private static String convertPercent(String expr) {
        if (TextUtils.isEmpty(expr)) {
            return "";
        }
        StringBuilder sb = new StringBuilder(expr);
        //处理公式中的百分比符号
        while (sb.indexOf(getStringRes(R.string.percentage)) != -1) {
            //百分比转化
            int pos = sb.indexOf(getStringRes(R.string.percentage));
            // parenCount counts right parentheses and implicitLeftParen counts left parentheses
            // seen so far. implicitLeftParen >= parenCount means the scan is no longer inside a
            // bracket group that closes before the sign.
            int parenCount = 0;
            int implicitLeftParen = 0;
            for (int p = pos; p >= 0; p--) {
                String currChar = String.valueOf(sb.charAt(p));
                if (TextUtils.equals(currChar, getStringRes(R.string.rightParen))) {
                    parenCount += 1;
                }
                if (TextUtils.equals(currChar, getStringRes(R.string.leftParen))) {
                    implicitLeftParen += 1;
                    if (implicitLeftParen >= parenCount) {
                        String sbExpr = sb.substring(0, p);
                        boolean matchedFunction = false;
                        // When a name from TextUtil.functionNames ends just before that
                        // parenthesis, the new parenthesis goes before the name, so the whole call
                        // is divided by 100.
                        for (String functionName : TextUtil.functionNames) {
                            if (sbExpr.endsWith(functionName)) {
                                sb.replace(pos, pos + 1, "/100)");
                                sb.insert(p - functionName.length(), getStringRes(R.string.leftParen));
                                matchedFunction = true;
                                break;
                            }
                        }
                        if (matchedFunction) {
                            break;
                        }
                        sb.replace(pos, pos + 1, "/100)");
                        sb.insert(p + 1, getStringRes(R.string.leftParen));
                        break;
                    }
                }
                if ((TextUtils.equals(currChar, getStringRes(R.string.plus)) || TextUtils.equals(currChar, getStringRes(R.string.minus)))
                        && implicitLeftParen >= parenCount) {
                    sb.replace(pos, pos + 1, "/100)");
                    sb.insert(p + 1, getStringRes(R.string.leftParen));
                    break;
                }
                if (TextUtil.isExpressionChar(currChar) && implicitLeftParen >= parenCount && p - 1 >= 0) {
                    String prevChar = String.valueOf(sb.charAt(p - 1));
                    if (!TextUtil.isExpressionChar(prevChar) && !TextUtils.equals("^", prevChar)) {
                        sb.replace(pos, pos + 1, "/100)");
                        sb.insert(p, getStringRes(R.string.leftParen));
                        break;
                    }
                }
                // With no boundary found, the whole prefix up to the sign becomes the operand.
                if (p == 0) {
                    sb.replace(pos, pos + 1, "/100)");
                    sb.insert(p, getStringRes(R.string.leftParen));
                }
            }
        }
        return sb.toString();
    }

    /**
     * 去掉参数中的特殊符号
     */
    public static String normalizeSigns(String expr) {
        //去掉参数中的?符号
        String exprNew = expr.replace("?", "");
        //移除连续的负号
        while (true) {
            if (exprNew.contains("--")) {
                exprNew = exprNew.replace("--", "+");
            } else {
                break;
            }
        }
        //移除连续的加号符号
        while (true) {
            if (exprNew.contains("++")) {
                exprNew = exprNew.replace("++", "+");
            } else {
                break;
            }
        }
        //处理不均衡的括号
        exprNew = balanceBrackets(exprNew);
        return exprNew;
    }

    /**
     * Leaves the text unchanged unless AppSettings reports degree mode.
     */
    public static String wrapTrigArguments(String expr) {
        if (TextUtils.isEmpty(expr)) {
            return "";
        }
        StringBuilder sb = new StringBuilder(expr);
        //如果是角度模式，则处理以下三角函数
        if (AppSettings.isDegree()) {
            for (String func : trigFunctions) {
                wrapFunctionArgs(sb, func, 0);
            }
        }
        return sb.toString();
    }

    //角度模式下，为函数的参数补上括号和角度符号，并递归处理后续出现的同一函数
    public static void wrapFunctionArgs(StringBuilder sb, String func, int startIndex) {
        int index = sb.indexOf(func, startIndex);
        int indexEnd = index + func.length();
        if (index != -1 && indexEnd < sb.length()) {
            boolean canSafelyWrapExpr = false;
            String post = sb.substring(indexEnd);
            if (!TextUtils.isEmpty(post)) {
                canSafelyWrapExpr = true;
                // Skips a trig name followed by hyperPrefix or the power_neg_one text, a
                // hyperbolic name followed by the power_neg_one text, and log followed by the
                // lower2 text.
                if (TextUtil.isTrigFunction(func) && (post.startsWith(hyperPrefix) || post.startsWith(powerNegOneText))) {
                    canSafelyWrapExpr = false;
                }
                if (TextUtil.isHyperbolicFunction(func) && post.startsWith(powerNegOneText)) {
                    canSafelyWrapExpr = false;
                }
                if (TextUtils.equals(func, getStringRes(R.string.log)) && post.startsWith(lowerTwoText)) {
                    canSafelyWrapExpr = false;
                }
            } else {
                canSafelyWrapExpr = true;
            }
            // A sqrt name preceded by the power_three text is also left unwrapped.
            if (TextUtils.equals(func, getStringRes(R.string.sqrt_sym))) {
                String sqrtPre = sb.substring(0, index);
                if (!TextUtils.isEmpty(sqrtPre) && sqrtPre.endsWith(getStringRes(R.string.power_three))) {
                    canSafelyWrapExpr = false;
                }
            }
            if (canSafelyWrapExpr && AppSettings.isDegree()) {
                boolean isTrigFunc = TextUtil.isTrigFunction(func);
                boolean containExpr = false;
                int parenCount = 0;
                int leftParenCount = 0;
                // Scans forward from the name until the count of right parentheses equals the
                // count of left ones, then wraps only if a char accepted by
                // TextUtil.isExpressionChar was met along the way.
                for (int p = indexEnd; p < sb.length(); p++) {
                    char currChar = sb.charAt(p);
                    if (!containExpr && TextUtil.isExpressionChar(String.valueOf(currChar))) {
                        containExpr = true;
                    }
                    if (currChar == '(') {
                        leftParenCount += 1;
                        continue;
                    } else if (currChar == ')') {
                        parenCount += 1;
                        if (parenCount == leftParenCount) {
                            if (containExpr) {
                                // For a trig name, a left parenthesis goes right after the name,
                                // and a right parenthesis plus degree_sym go just before the
                                // closing one. So, with one-char brackets, sin(x) turns into
                                // sin((x), then degree_sym, then ).
                                if (isTrigFunc) {
                                    sb.insert(index + func.length(), getStringRes(R.string.leftParen));
                                    sb.insert(p + 1, getStringRes(R.string.rightParen) + getStringRes(R.string.degree_sym));
                                } else {
                                    // For other names, a left parenthesis goes before the name,
                                    // and asin_deg plus a right parenthesis go after the closing
                                    // one. The index is p + 2 because the first insert shifted
                                    // that parenthesis by one, giving (, name(x), asin_deg, ).
                                    sb.insert(index, getStringRes(R.string.leftParen));
                                    sb.insert(p + 2, getStringRes(R.string.asin_deg) + getStringRes(R.string.rightParen));
                                }
                            }
                            break;
                        }
                    }
                }
            }
            // Resuming at index + 2 skips the current name even when a parenthesis was inserted
            // before it.
            int newSeekPos = index + 2;
            wrapFunctionArgs(sb, func, newSeekPos);
        }
    }

    /**
     * Looks the string up from the application context on every call, including inside the
     * scanning loops.
     */
    public static String getStringRes(int resId) {
        return AppContext.getContext().getString(resId);
    }

    /**
     * 补全括号
     */
    public static String balanceBrackets(String expr) {
        char[] exprArr = expr.toCharArray();
        int leftParenCount = 0;
        int rightParenCount = 0;
        int leftBracketCount = 0;
        int rightBracketCount = 0;
        int leftBraceCount = 0;
        int rightBraceCount = 0;
        for (char curChar : exprArr) {
            switch (curChar) {
                case '(':
                    leftParenCount += 1;
                    break;
                case ')':
                    rightParenCount += 1;
                    break;
                case '[':
                    leftBracketCount += 1;
                    break;
                case ']':
                    rightBracketCount += 1;
                    break;
                case '{':
                    leftBraceCount += 1;
                    break;
                case '}':
                    rightBraceCount += 1;
                    break;
            }
        }
        //处理小括号
        StringBuilder exprSB = new StringBuilder(expr);
        if (leftParenCount > rightParenCount) {
            for (int a = 0; a < leftParenCount - rightParenCount; a++) {
                exprSB.append(")");
            }
        } else if (rightParenCount > leftParenCount) {
            for (int a = 0; a < rightParenCount - leftParenCount; a++) {
                exprSB.insert(0, "(");
            }
        }
        //处理中括号
        if (leftBracketCount > rightBracketCount) {
            for (int a = 0; a < leftBracketCount - rightBracketCount; a++) {
                exprSB.append("]");
            }
        } else {
            for (int a = 0; a < rightBracketCount - leftBracketCount; a++) {
                exprSB.insert(0, "[");
            }
        }
        //处理大括号
        if (leftBraceCount > rightBraceCount) {
            for (int a = 0; a < leftBraceCount - rightBraceCount; a++) {
                exprSB.append("}");
            }
        } else {
            for (int a = 0; a < rightBraceCount - leftBraceCount; a++) {
                exprSB.insert(0, "{");
            }
        }
        return exprSB.toString();
    }
}
