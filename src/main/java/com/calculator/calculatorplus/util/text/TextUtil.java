/*
 * Formats and classifies calculator expression text using decimal and group separators chosen from
 * the app's decimal-style setting. formatNumbersRounded, and its wrappers formatNumbers,
 * normalizeInput and reformatNumber, remove grouping, split the text into runs of numeric and
 * non-numeric characters via Token, round number runs to ten decimals and regroup values at or
 * beyond ±999 with formatBigDecimal. formatPowerNumbers does the same split for exponent text with
 * four decimals and no grouping. The separators are shared static state, filled lazily by
 * refreshSeparators, and the symbol lists are loaded once from string resources, so AppContext
 * must hold a context before the class is first used. The remaining methods test strings against
 * those lists or simple patterns.
 */
package com.calculator.calculatorplus.util.text;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.evaluator.FormulaPatterns;
import com.calculator.calculatorplus.prefs.AppSettings;
import com.ox.component.AppContext;
import com.ox.component.log.Logger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class TextUtil {

    /**
     * Bounds for plain output: numbers strictly between -999 and 999 keep their digits as typed,
     * while 999 and above or -999 and below go through formatBigDecimal for digit grouping.
     */
    private static BigDecimal MAX_PLAIN = new BigDecimal(999);
    private static BigDecimal MIN_PLAIN = new BigDecimal(-999);

    private static String DIGITS = "0123456789";

    /**
     * Loaded from resources when the class initialises; refreshSeparators compares the
     * decimal-style setting against COMMA_SYMBOL to choose the comma-decimal layout.
     */
    public final static String DOT_SYMBOL = AppContext.getContext().getString(
            R.string.dot_str);
    public final static String COMMA_SYMBOL = AppContext.getContext().getString(
            R.string.comma_str);

    /**
     * Current separators, shared by all the formatting methods; they stay null until
     * refreshSeparators runs, so read them through getDecimalSeparator and getGroupSeparator,
     * which trigger that load on demand.
     */
    public static String decimalSeparator;
    public static String groupSeparator;

    /**
     * Symbol tables filled once in the static block; Arrays.asList makes them fixed-size, so
     * calling add or remove on them throws UnsupportedOperationException.
     */
    public static List<String> powerSuffixes;
    public static List<String> functionNames;
    public static List<String> hyperbolicFunctions;
    public static List<String> trigFunctions;
    public static List<String> inverseTrigFunctions;
    public static List<String> trigAndInverseFunctions;
    public static List<String> knownSymbols;
    public static List<String> operatorSymbols;

    /**
     * Characters an expression may hold besides separators: the ten digits, 'E' for exponents, the
     * Greek pi and 'e'. isExpressionChar appends the current separators at call time.
     */
    private static String EXPRESSION_CHARS = DIGITS + "E\u03c0e";

    static {
        // Runs at class load, so AppContext.getContext() must already return a context; an
        // exception here fails class initialisation, and TextUtil cannot be used afterwards in
        // that process.
        Context appContext = AppContext.getContext();
        powerSuffixes = Arrays.asList(appContext.getString(R.string.power_two),
                appContext.getString(R.string.power_three), appContext.getString(R.string.power_neg_one),
                appContext.getString(R.string.not), appContext.getString(R.string.index));
        functionNames = Arrays.asList(appContext.getString(R.string.sin_neg_one),
                appContext.getString(R.string.cos_neg_one), appContext.getString(R.string.tan_neg_one),
                appContext.getString(R.string.sinh_neg_one), appContext.getString(R.string.cosh_neg_one),
                appContext.getString(R.string.tanh_neg_one), appContext.getString(R.string.sinh),
                appContext.getString(R.string.cosh), appContext.getString(R.string.tanh), appContext.getString(R.string.sin),
                appContext.getString(R.string.cos), appContext.getString(R.string.tan), appContext.getString(R.string.log),
                appContext.getString(R.string.ln), appContext.getString(R.string.log2), appContext.getString(R.string.op_cbrt),
                appContext.getString(R.string.sqrt_sym));
        hyperbolicFunctions = Arrays.asList(appContext.getString(R.string.sinh), appContext.getString(R.string.cosh),
                appContext.getString(R.string.tanh));
        trigFunctions = Arrays.asList(appContext.getString(R.string.sin), appContext.getString(R.string.cos),
                appContext.getString(R.string.tan));
        inverseTrigFunctions = Arrays.asList(appContext.getString(R.string.sin_neg_one),
                appContext.getString(R.string.cos_neg_one), appContext.getString(R.string.tan_neg_one));
        trigAndInverseFunctions = Arrays
                .asList(appContext.getString(R.string.sin), appContext.getString(R.string.cos),
                        appContext.getString(R.string.tan), appContext.getString(R.string.sin_neg_one),
                        appContext.getString(R.string.cos_neg_one), appContext.getString(R.string.tan_neg_one));
        // Backs containsKnownSymbol's substring test, so it holds arithmetic operators as well as
        // function names, constants and power marks.
        knownSymbols = Arrays.asList(appContext.getString(R.string.sin), appContext.getString(R.string.cos),
                appContext.getString(R.string.tan), appContext.getString(R.string.sin_neg_one),
                appContext.getString(R.string.cos_neg_one), appContext.getString(R.string.tan_neg_one),
                appContext.getString(R.string.sinh), appContext.getString(R.string.cosh), appContext.getString(R.string.tanh),
                appContext.getString(R.string.sinh_neg_one), appContext.getString(R.string.cosh_neg_one),
                appContext.getString(R.string.tanh_neg_one), appContext.getString(R.string.log), appContext.getString(R.string.ln),
                appContext.getString(R.string.log2), appContext.getString(R.string.sqrt_sym),
                appContext.getString(R.string.op_cbrt), appContext.getString(R.string.pi_symbol),
                appContext.getString(R.string.constant_e), appContext.getString(R.string.power_n),
                appContext.getString(R.string.power_two), appContext.getString(R.string.power_three),
                appContext.getString(R.string.power_neg_one), appContext.getString(R.string.op_cbrt),
                appContext.getString(R.string.not), appContext.getString(R.string.mul),
                appContext.getString(R.string.div), appContext.getString(R.string.minus),
                appContext.getString(R.string.plus));
        // Matched exactly by isOperator; unlike knownSymbols it includes the percentage sign and
        // no function names.
        operatorSymbols = Arrays.asList(

                appContext.getString(R.string.not), appContext.getString(R.string.power_n),
                appContext.getString(R.string.power_two), appContext.getString(R.string.power_three),
                appContext.getString(R.string.power_neg_one), appContext.getString(R.string.mul),
                appContext.getString(R.string.div), appContext.getString(R.string.minus),
                appContext.getString(R.string.plus), appContext.getString(R.string.percentage));
    }

    /**
     * Comma style gives a comma decimal separator and dot grouping; any other setting value gives
     * the reverse, with the same two resources swapping roles.
     */
    public static void refreshSeparators() {

        if (TextUtils.equals(AppSettings.getDecimalStyle(), COMMA_SYMBOL)) {
            decimalSeparator = AppContext.getContext().getString(R.string.comma);
            groupSeparator = AppContext.getContext().getString(R.string.dot);
        } else {
            decimalSeparator = AppContext.getContext().getString(R.string.dot);
            groupSeparator = AppContext.getContext().getString(R.string.comma);
        }
        // Called last, so FormulaPatterns is initialised again only after both new separators are
        // in place.
        FormulaPatterns.initialize();
    }

    /**
     * An empty value also triggers the reload, not only null.
     */
    public static String getGroupSeparator() {
        if (TextUtils.isEmpty(groupSeparator))
            refreshSeparators();
        return groupSeparator;
    }

    public static String getDecimalSeparator() {
        if (TextUtils.isEmpty(decimalSeparator))
            refreshSeparators();
        return decimalSeparator;
    }

    public static String textOf(TextView textView) {
        return textView.getText().toString();
    }

    public static int countChar(String expression, char c) {
        int count = 0;
        for (int i = 0; i < expression.length(); i++) {
            if (expression.charAt(i) == c)
                count++;
        }
        return count;
    }

    /**
     * Rounds each number to ten decimal places; see formatNumbersRounded.
     */
    public static String formatNumbers(String sText) {
        return formatNumbersRounded(sText, true);
    }

    /**
     * Example with '.' decimal and ',' grouping: '1234.5+7' splits into '1234.5', '+' and '7';
     * 1234.5 is at least 999, so it becomes '1,234.5', while 7 stays '7', giving '1,234.5+7'. Null
     * or empty input returns an empty string.
     */
    public static String formatNumbersRounded(String sText, boolean rounded) {
        String text = "";
        String tempText = "";
        if (TextUtils.isEmpty(sText))
            return text;

        List<Token> tokens = new ArrayList<Token>();
        // Existing grouping is removed first so numbers are regrouped from scratch; a group
        // separator anywhere in the input is dropped, even where it is not between digits.
        sText = stripGroupSeparator(sText);
        Token token = null;
        int len = sText.length();
        for (int i = 0; i < len; i++) {
            tempText = sText.substring(i, i + 1);

            // The first character opens the first token; each later character extends it while its
            // numeric class matches, otherwise the token is closed and a new one begins.
            if (i == 0) {
                boolean isNumber = isNumericChar(tempText);
                token = new Token(isNumber, tempText);
            } else {
                if (!token.tryAppend(tempText)) {
                    // A number token ending in the decimal separator, such as '12.', is split into
                    // '12' and a separate non-number separator token, so the trailing separator
                    // passes through formatting untouched.
                    if (token.text.toString().endsWith(getDecimalSeparator())) {
                        token.text = new StringBuilder(token.text.deleteCharAt(token.text.length() - 1));
                        tokens.add(token);
                        Token decimal = new Token(false, getDecimalSeparator());
                        tokens.add(decimal);
                    } else
                        tokens.add(token);
                    boolean isNumber = isNumericChar(tempText);
                    token = new Token(isNumber, tempText);
                }

            }
        }
        // Same trailing-separator split for the last token, which the loop never closes itself.
        if (token != null && !TextUtils.isEmpty(token.text)
                && token.text.toString().endsWith(getDecimalSeparator())) {
            token.text = new StringBuilder(token.text.deleteCharAt(token.text.length() - 1));
            tokens.add(token);
            Token decimal = new Token(false, getDecimalSeparator());
            tokens.add(decimal);
        } else if (token != null) {
            tokens.add(token);
        }

        StringBuilder sb = new StringBuilder();

        for (Token t : tokens) {
            // Non-number tokens, a lone separator and runs made only of zeros and dots are copied
            // as typed. Without this check, '0.00000000000' would be rounded by truncateDecimals
            // down to '0'.
            if (!t.isNumber || getDecimalSeparator().equals(t.text.toString()) || isZeroString(t.text.toString()))
                sb.append(t.text);
            else
                try {
                    // With rounding, a number with more than ten decimals is cut to ten using
                    // HALF_UP; that result uses '.' as its point, which the next line's replace
                    // also produces.
                    String formula = rounded ? truncateDecimals(t.text.toString(), 10)
                            : t.text.toString();
                    formula = formula.replace(getDecimalSeparator(), ".");
                    BigDecimal tempBigDecimal = new BigDecimal(formula);
                    // compareTo != -1 means >= 999 and != 1 means <= -999; only those values get
                    // grouping. A token holding two separators, such as '1.2.3', makes the
                    // BigDecimal constructor throw and is appended unchanged after logging.
                    if (tempBigDecimal.compareTo(MAX_PLAIN) != -1 || tempBigDecimal.compareTo(MIN_PLAIN) != 1)
                        sb.append(formatBigDecimal(tempBigDecimal));
                    else {
                        formula = formula.replace(".", getDecimalSeparator());
                        sb.append(formula);
                    }
                } catch (Exception e) {
                    sb.append(t.text.toString());
                    Logger.error("textUtil", e.getMessage());
                }
        }
        text = sb.toString();
        // Turns the U+2010 hyphen that formatBigDecimal writes for negatives into the localized
        // negative sign; the same character elsewhere in the text is replaced too.
        text = text.replaceAll("‐", AppContext.getContext().getString(R.string.negative));
        return text;
    }

    public static boolean isZeroString(String number) {
        // Matches text made only of '0' and '.', the empty string included; a comma is not in the
        // class, so '0,00' does not match.
        Pattern full_number_pattern = Pattern.compile("^[0.]*$");
        return full_number_pattern.matcher(number).matches();
    }

    /**
     * Any group separator other than ',' is handled as '.', and in that case every dot is removed.
     */
    public static String stripGroupSeparator(String text) {
        if (TextUtils.equals(getGroupSeparator(), ","))
            return text.replaceAll(",", "");
        return text.replaceAll("\\.", "");
    }

    /**
     * Turns a comma decimal point into '.' for parsing; with a dot separator the text comes back
     * as it is. toLocalNotation below does the reverse.
     */
    public static String toStandardNotation(String number) {
        if (TextUtils.equals(getDecimalSeparator(), ","))
            return number.replaceAll(",", ".");
        return number;
    }

    public static String toLocalNotation(String number) {
        if (TextUtils.equals(getDecimalSeparator(), ","))
            return number.replaceAll("\\.", ",");
        return number;
    }

    /**
     * Example with '.' as separator: '1.23456789015' has its separator at index 1 and a length of
     * 13, so its 12 trailing characters exceed 10, and setScale(10, HALF_UP) gives '1.2345678902'.
     * Input without the separator is returned unchanged, and empty input gives an empty string.
     */
    public static String truncateDecimals(String number, int maxDecimals) {
        String value = "";
        if (TextUtils.isEmpty(number))
            return value;

        int decimalIndex = number.indexOf(getDecimalSeparator());
        if (decimalIndex == -1)
            return number;

        // Counts the separator itself plus the digits after it. With exactly maxDecimals
        // fractional digits, the number already takes the rounding branch, which then only trims
        // trailing zeros.
        int decimalTrailingCount = number.length() - decimalIndex;
        if (decimalTrailingCount > maxDecimals) {
            // Commas become '.' for BigDecimal; toPlainString writes '.' as the point and never
            // uses an exponent.
            value = new BigDecimal(number.replace(",", ".")).setScale(maxDecimals, RoundingMode.HALF_UP).toPlainString();
            int index = value.length() - 1;
            // Strips trailing fractional zeros and then a bare point, so '1.5000000000' becomes
            // '1.5' and '2.0000000000' becomes '2'. The callers here pass 10 or 4, so the scaled
            // value always holds a point and only fractional zeros are trimmed.
            while (value.endsWith("0")) {
                value = value.substring(0, index);
                index--;
            }
            if (value.endsWith(".")) {
                value = value.substring(0, index--);
            }
            // The value still has '.', so this branch returns a dot-separated number whichever
            // separator is set. formatNumbersRounded and formatPowerNumbers (through
            // toLocalNotation) convert it back.
            value = toStandardNotation(value);
        } else {
            // separator plus at most ten digits
            int length = Math.min(decimalIndex + 11, number.length());
            // Reaching this branch means the length is at most decimalIndex + maxDecimals, so with
            // the callers' 10 and 4 the substring keeps the whole input.
            value = number.substring(0, decimalIndex) + number.substring(decimalIndex, length);
        }
        return value;
    }

    /**
     * True for a digit or the current decimal separator; an empty string also gives true, because
     * String.contains accepts it.
     */
    public static boolean isNumericChar(CharSequence ch) {
        String NUMBERS = DIGITS + getDecimalSeparator();
        return NUMBERS.contains(ch);
    }

    /**
     * Builds the allowed set on each call, so a separator change is picked up. Multi-character
     * input passes only if it appears contiguously in that set.
     */
    public static boolean isExpressionChar(CharSequence ch) {
        String EXPECTED_CHARS = EXPRESSION_CHARS + getDecimalSeparator()
                + getGroupSeparator();
        return EXPECTED_CHARS.contains(ch);
    }

    /**
     * True only for non-empty text in which every character is a digit, '.', ',', '+', '-', 'E',
     * 'e', 'I', 'i' or '*'; the configured separators are not consulted.
     */
    public static boolean isNumberChars(String ch) {
        boolean result = false;
        if (!TextUtils.isEmpty(ch)) {
            for (int i = 0; i < ch.length(); i++) {
                if (!"0123456789.,+-EeIi*".contains(String
                        .valueOf(ch.charAt(i))))
                    return result;
            }
            result = true;
        }
        return result;
    }

    /**
     * Accepts scientific form too: an optional sign, digits, an optional '.' fraction held
     * possessively and an optional 'E' exponent with a sign. For example '-1.5E+3' matches, while
     * '1,5' and '.5' do not.
     */
    public static boolean isPlainNumber(String number) {
        Pattern scientificPattern = Pattern
                .compile("^[-+]?\\d+(\\.\\d+)?+(E(\\-|\\+)?\\d+)?$");
        return scientificPattern.matcher(number).matches();
    }

    /**
     * Example with ',' grouping and '.' decimal: -1234567.89 gets the sign '‐' and the integer
     * part '1234567', with left 1 and count 2, so the group string '1,234,567,' is trimmed to
     * '1,234,567', giving '‐1,234,567.89'. Values strictly between -999 and 999 skip grouping and
     * only swap in the local decimal separator.
     */
    public static String formatBigDecimal(BigDecimal d) {
        if (d == null) {
            return "";
        }
        String text = "";
        String group = "";
        String decimal = "";
        String number = d.toString();

        String sign = "";
        int sign_num = d.compareTo(BigDecimal.ZERO);
        if (d.compareTo(MAX_PLAIN) == -1 && d.compareTo(MIN_PLAIN) == 1) {
            text += number;
            text = text.replace(".", getDecimalSeparator());
            return text;
        }
        // Negatives carry the U+2010 hyphen rather than '-'; formatNumbersRounded later replaces
        // it with the localized negative sign.
        if (sign_num == -1) {
            sign = "‐";
            number = number.substring(1);
        }
        text += number;
        int index = text.indexOf(".");
        if (index != -1) {
            if (index == 0) {
                return text;
            }
            decimal = text.substring(index + 1);
            text = text.substring(0, index);
        }
        // left is the length of the short leading group (0 to 2) and count the number of full
        // triples; each piece is followed by a separator, and the last one is cut off below.
        int len = text.length();
        int left = len % 3;
        int count = len / 3;
        if (left > 0) {
            group = text.substring(0, left) + getGroupSeparator();
        }
        for (int i = 0; i < count; i++)
            group += text.substring(i * 3 + left, i * 3 + left + 3) + getGroupSeparator();
        if (group.length() > 1)
            group = group.substring(0, group.length() - 1);
        if (TextUtils.isEmpty(decimal))
            text = sign + group;
        else
            text = sign + group + getDecimalSeparator() + decimal;
        return text;
    }

    /**
     * Exact match after trimming surrounding whitespace.
     */
    public static boolean isPowerSuffix(String token) {
        token = token.trim();
        return TextUtil.powerSuffixes.contains(token);
    }

    /**
     * True when the text ends with one of the power suffix strings or with '^' followed by a
     * number; null or empty input gives false.
     */
    public static boolean endsWithPowerSuffix(String sTokens) {
        boolean result;
        if (!TextUtils.isEmpty(sTokens)) {
            for (String suffix : TextUtil.powerSuffixes) {
                if (sTokens.endsWith(suffix)) {
                    return true;
                }
            }

            // A caret followed by an optionally signed integer, with an optional '.' or ','
            // fraction, 'E' and digits. For example '2^3' and '2^-1.5' match, but '2^' does not.
            String pattern = "^.*?\\^[-+]?[0-9]+(([.,][0-9]+)?E?([0-9]+)?)?$";

            result = Pattern.compile(pattern).matcher(sTokens).matches();
        } else {
            result = false;
        }

        return result;
    }

    public static boolean isTrigFunction(String token) {
        token = token.trim();
        return TextUtil.trigFunctions.contains(token);
    }

    public static boolean isHyperbolicFunction(String token) {
        token = token.trim();
        return TextUtil.hyperbolicFunctions.contains(token);
    }

    /**
     * Looks for plain or inverse sin, cos and tan after the hyperbolic names are removed, so only
     * trig text outside those names can match.
     */
    public static boolean containsTrigFunction(String input) {
        if (!TextUtils.isEmpty(input)) {
            Context appContext = AppContext.getContext();
            // replaceAll reads each resource string as a regular expression, so any regex
            // metacharacter in these names keeps its regex meaning.
            input = input.replaceAll(appContext.getString(R.string.sinh), "")
                    .replaceAll(appContext.getString(R.string.cosh), "")
                    .replaceAll(appContext.getString(R.string.tanh), "")
                    .replaceAll(appContext.getString(R.string.sinh_neg_one), "")
                    .replaceAll(appContext.getString(R.string.cosh_neg_one), "")
                    .replaceAll(appContext.getString(R.string.tanh_neg_one), "");

            for (String function : trigAndInverseFunctions) {
                if (input.contains(function)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Plain substring test: true as soon as any listed function, constant, power mark or operator
     * occurs anywhere in the text.
     */
    public static boolean containsKnownSymbol(String tokens) {
        if (!TextUtils.isEmpty(tokens)) {
            for (String symbol : knownSymbols) {
                if (tokens.contains(symbol)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Exact match against operatorSymbols; the current decimal separator also counts as an
     * operator here.
     */
    public static boolean isOperator(String input) {
        return operatorSymbols.contains(input) || TextUtils.equals(input, getDecimalSeparator());
    }

    /**
     * True when the text ends with any function name directly followed by ')'.
     */
    public static boolean endsWithFunctionCall(String input) {
        if (!TextUtils.isEmpty(input)) {
            for (String functionName : functionNames) {
                if (input.endsWith(functionName + ")")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Drops a trailing '.0', so '5.0' becomes '5', maps both '.' and ',' to the current decimal
     * separator and formats with rounding. Both marks become decimal points, so grouped input such
     * as '1,234.5' turns into a token with two separators and is left unformatted.
     */
    public static String normalizeInput(String input) {
        if (TextUtils.isEmpty(input))
            return "";
        if (input.endsWith(".0"))
            input = input.substring(0, input.length() - 2);
        input = input.replaceAll("\\.", getDecimalSeparator()).replaceAll(",", getDecimalSeparator());
        return formatNumbers(input);
    }

    /**
     * Same separator mapping as normalizeInput, but it keeps a trailing '.0' and skips the
     * ten-decimal rounding.
     */
    public static String reformatNumber(String input) {
        if (TextUtils.isEmpty(input))
            return "";
        input = input.replaceAll("\\.", getDecimalSeparator()).replaceAll(",", getDecimalSeparator());
        return formatNumbersRounded(input, false);
    }

    /**
     * Swaps '.' and ',' through a temporary 'z', so '1,234.5' becomes '1.234,5'. A 'z' already in
     * the input also comes out as ','.
     */
    public static String swapSeparators(String input) {
        if (TextUtils.isEmpty(input))
            return "";
        return input.replaceAll("\\.", "z").replaceAll(",", ".").replaceAll("z", ",");
    }

    /**
     * Uses the same token split as formatNumbersRounded, but leaves group separators in place,
     * never regroups and rounds each number to four decimals before restoring the local separator.
     * Example with '.' decimal: '2^1.234567' gives '2^1.2346'.
     */
    public static String formatPowerNumbers(String sText) {
        String text;
        String temp;
        if (TextUtils.isEmpty(sText)) {
            return "";
        }

        List<Token> tokens = new ArrayList<Token>();
        Token token = null;
        int len = sText.length();
        for (int i = 0; i < len; i++) {
            temp = sText.substring(i, i + 1);

            if (i == 0) {
                boolean isNumber = isNumericChar(temp);
                token = new Token(isNumber, temp);
            } else {
                if (!token.tryAppend(temp)) {
                    if (token.text.toString().endsWith(getDecimalSeparator())) {
                        token.text = new StringBuilder(token.text.deleteCharAt(token.text.length() - 1));
                        tokens.add(token);
                        Token decimal = new Token(false, getDecimalSeparator());
                        tokens.add(decimal);
                    } else
                        tokens.add(token);
                    boolean isNumber = isNumericChar(temp);
                    token = new Token(isNumber, temp);
                }

            }
        }
        // sText is non-empty here, so the first loop iteration has already set token.
        if (token.text.toString().endsWith(getDecimalSeparator())) {
            token.text = new StringBuilder(token.text.deleteCharAt(token.text.length() - 1));
            tokens.add(token);
            Token decimal = new Token(false, getDecimalSeparator());
            tokens.add(decimal);
        } else {
            tokens.add(token);
        }

        StringBuilder sb = new StringBuilder();

        for (Token t : tokens) {
            // Runs of zeros get no exception here, so '0.00000' is rounded down to '0'.
            if (!t.isNumber || getDecimalSeparator().equals(t.text.toString()))
                sb.append(t.text);
            else
                try {
                    String formula = truncateDecimals(t.text.toString(), 4);
                    sb.append(toLocalNotation(formula));
                } catch (Exception e) {
                    sb.append(t.text.toString());
                    Logger.error("textUtil", e.getMessage());
                }
        }
        text = sb.toString();

        return text;
    }

    /**
     * A run of characters that are either all numeric (digits and the decimal separator) or all
     * non-numeric, built up one character at a time by the tokenizing loops.
     */
    public static class Token {

        public boolean isNumber;
        public StringBuilder text;

        public Token(boolean isNumber, String text) {
            this.isNumber = isNumber;
            this.text = new StringBuilder(text);
        }

        /**
         * The XOR is true exactly when the character's numeric class differs from the token's; the
         * false result then tells the caller to close this token and start a new one.
         */
        public boolean tryAppend(String character) {
            if (isNumber ^ TextUtil.isNumericChar(character))
                return false;

            text.append(character);
            return true;
        }

    }

}
