/*
 * Formula editor for the calculator. Keypad input arrives through insertText and deleteToken,
 * which rebuild the whole string around the cursor, apply input rules, optionally regroup digits
 * and then place the cursor. Function names with their opening parenthesis are treated as
 * indivisible tokens: updateTokenRanges records where they sit, onSelectionChanged uses those
 * ranges to push a collapsed cursor out of a token, and deleteToken removes a whole token at once.
 * The ranges change only in updateTokenRanges, which clearText, insertText and deleteToken call
 * after rewriting text. The soft keyboard, long-click and copy/paste menus are suppressed, and a
 * text watcher strips a marker character from inserted text.
 */
package com.calculator.calculatorplus.widget.Calculator;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.evaluator.FormulaPatterns;
import com.calculator.calculatorplus.evaluator.base.BaseSymbols;
import com.calculator.calculatorplus.util.text.TextUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class CalculatorEditText extends ResizingEditText {
    /**
     * Token strings. All but the power_neg_one entry have the left parenthesis appended. They are
     * used for token ranges, whole-token deletion and power-suffix wrapping.
     */
    private List<String> functionNames;
    /**
     * Set just before onSelectionChanged moves the cursor itself, so the nested callback caused by
     * that setSelection is ignored once.
     */
    private  boolean adjustingSelection;
    /**
     * Result of the last token scan in onSelectionChanged. It keeps its previous value when there
     * are no ranges to scan.
     */
    private boolean outsideToken;
    /**
     * Strings after which a power-suffix wrap starts: the four arithmetic operators and the left
     * parenthesis.
     */
    private List<String> operators;
    /**
     * Grouping mode. Rewrites pass through TextUtil.formatNumbersRounded, the cursor is placed by
     * restoreSelection, and the cursor is hidden when it sits at the end.
     */
    private boolean showComma = false;

    /**
     * Previous collapsed cursor position. It tells which side the cursor came from when it lands
     * inside a token.
     */
    private int lastSelection = 0;
    private List<TokenRange> tokenRanges = new ArrayList<>();

    /**
     * True only while insertText writes its rebuilt string back.
     */
    private boolean programmaticChange = false;
    /**
     * When false, insertText skips every rule and inserts delta raw at the cursor.
     */
    private boolean inputEnabled = true;

    public CalculatorEditText(Context context) {
        super(context);
        setupEditor(context, null);
    }


    public CalculatorEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupEditor(context, attrs);
    }

    /*
     * Report no selection while the framework checks whether pasting is possible.
     */
    @Override
    public int getSelectionStart() {
        // The whole stack is walked on every call. A frame with the method name canPaste, from any
        // class, makes the selection read as -1.
        StackTraceElement[] elems = Thread.currentThread().getStackTrace();
        for (StackTraceElement elem : elems) {
            if (elem.getMethodName().equals("canPaste")) {
                return -1;
            }
        }

        return super.getSelectionStart();
    }

    private void setupEditor(Context context, AttributeSet attrs) {
        addTextChangedListener(removeMarkerWatcher);

        initLists(context);

        // Text stays selectable so the cursor can be placed by touch, while long-click is turned
        // off.
        setTextIsSelectable(true);

        setLongClickable(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The keypad is the only input; setShowSoftInputOnFocus exists from API 21.
            setShowSoftInputOnFocus(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Returning false from onCreateActionMode cancels the menu, so the insertion handle
            // opens no paste popup; this setter exists from API 23.
            setCustomInsertionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }
            });
        }

        // Same for selections: no cut/copy menu is created.
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });

    }

    /**
     * Must run before insertText, deleteToken or updateTokenRanges, since they iterate these
     * lists. In deleteToken the first entry that the text before the cursor ends with is the one
     * removed.
     */
    public void initLists(Context context) {
        String leftParen = getContext().getString(R.string.leftParen);
        functionNames = Arrays.asList(new String[] {
                context.getString(R.string.sin) + leftParen,
                context.getString(R.string.cos) + leftParen,
                context.getString(R.string.tan) + leftParen,
                context.getString(R.string.sinh) + leftParen,
                context.getString(R.string.cosh) + leftParen,
                context.getString(R.string.tanh) + leftParen,
                context.getString(R.string.sin_neg_one) + leftParen,
                context.getString(R.string.cos_neg_one) + leftParen,
                context.getString(R.string.tan_neg_one) + leftParen,
                context.getString(R.string.sinh_neg_one) + leftParen,
                context.getString(R.string.cosh_neg_one) + leftParen,
                context.getString(R.string.tanh_neg_one) + leftParen,
                context.getString(R.string.power_neg_one),
                context.getString(R.string.log) + leftParen,
                context.getString(R.string.ln) + leftParen,
                context.getString(R.string.log2) + leftParen,
                context.getString(R.string.op_cbrt) + leftParen,
                context.getString(R.string.sqrt_sym) + leftParen,
        });

        operators = 
            Arrays.asList(new String[] {
                context.getString(R.string.plus),
                context.getString(R.string.minus),
                context.getString(R.string.mul),
                context.getString(R.string.div),
                context.getString(R.string.leftParen)
        });
    }

    /**
     * Resets to the base class's defaultText. The ranges are rebuilt for it, and in grouping mode
     * the cursor is hidden.
     */
    public void clearText() {
        setText(defaultText);
        updateTokenRanges();
        if (showComma) setCursorVisible(false);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // Every setText leaves the cursor at the end, including those inside insertText and
        // deleteToken, so callers that need another position set it afterwards.
        super.setText(text, type);

        Editable spannable = getText();
        if (spannable != null) {
            int end = spannable.length();
            setSelection(end);
        }
    }

    /**
     * Unlike getCleanTextTrimComma, group separators are not stripped here.
     */
    @Override
    public String getCleanText() {
        return TextUtil.textOf(this);
    }

    /**
     * Empty text is returned unchanged; otherwise group separators are removed.
     */
    public String getCleanTextTrimComma() {
        String str = TextUtil.textOf(this);

        if (!TextUtils.isEmpty(str)) {
            str = TextUtil.stripGroupSeparator(str);
        }

        return str;
    }

    /**
     * Splits the text at the selection into start and end, edits start and delta by the rules
     * below, then writes start + delta + end back. Any early return drops the key press with no
     * change.
     */
    @Override
    public void insertText(String delta) {
        if (inputEnabled) {
            String formulaText = getText().toString();

            int cursorStartPos = getSelectionStart();
            int cursorEndPos = getSelectionEnd();

            // A selection is replaced: the selected characters land in neither start nor end.
            String start = formulaText.substring(0, cursorStartPos);
            String end = formulaText.substring(cursorEndPos, formulaText.length());

            if (delta.length() == 1) {
                char openBar = delta.charAt(0);

                // Decimal separator: scan left and right across the run of number characters
                // touching the cursor, and ignore the key if that run already holds a separator.
                if (openBar == FormulaPatterns.decimalSeparator) {
                    int leftPos = cursorStartPos - 1;

                    while (leftPos >= 0 && BaseSymbols.isNumberChar(getText().charAt(leftPos))) {
                       if (getText().charAt(leftPos) == FormulaPatterns.decimalSeparator) {
                          return;
                       }
                       leftPos--;
                    }
                    int rightPos = cursorStartPos;

                    while (rightPos < getText().length() && BaseSymbols.isNumberChar(getText().charAt(rightPos))) {
                        if (getText().charAt(rightPos) == FormulaPatterns.decimalSeparator) {
                            return;
                        }
                        rightPos++;
                    }
                }

                char prevChar = cursorStartPos > 0 ? getText().charAt(cursorStartPos - 1) : 0;

                // An operator cannot open the formula.
                if (cursorStartPos == 0 && BaseSymbols.isOperator(openBar)) {
                    return;
                }

                // An operator is blocked right after a function call. Otherwise it replaces the
                // run of operators before the cursor: with 5+ and another operator, start shrinks
                // to 5 and the new operator takes the place of +. A run reaching the first
                // character blocks the key instead.
                if (BaseSymbols.isOperator(openBar)) {
                    if (TextUtil.endsWithFunctionCall(start)) {
                        return;
                    } else {
                        while (BaseSymbols.isOperator(prevChar)) {
                            if (cursorStartPos == 1) {
                                return;
                            }

                            prevChar = --cursorStartPos > 0 ? getText().charAt(cursorStartPos - 1) : 0;

                            start = start.substring(0, cursorStartPos);
                        }
                    }
                }
            }
            // A percentage sign may not follow a function call or another percentage sign.
            if (TextUtils.equals(getContext().getString(R.string.percentage), delta) &&
                    (TextUtil.endsWithFunctionCall(start) ||
                            (!TextUtils.isEmpty(start) && start.endsWith(getContext().getString(R.string.percentage))))) {
                return;
            }
            // A power suffix typed after another one wraps the operand before the cursor in
            // parentheses, so the new suffix applies to the whole power. The first matching case
            // below inserts a left parenthesis, appends a right one to the end of start, and moves
            // cursorStartPos to that end.
            if (TextUtil.isPowerSuffix(delta) && !TextUtils.isEmpty(start)) {
                if (TextUtil.endsWithPowerSuffix(start)) {
                    // Wrap the operand before the cursor in parentheses so the suffix applies to all of it
                    boolean wrapped = false;
                    int rightParentheses = 0;
                    int leftParentheses = 0;
                    // Walk left from the cursor. rightParentheses counts closers seen so far, so
                    // the matching opener of a group can be recognised.
                    for (int i = cursorStartPos - 1; i >= 0 ; i--) {
                        char currChar = start.charAt(i);
                        String currCharStr = String.valueOf(currChar);

                        if (TextUtils.equals(currCharStr, getContext().getString(R.string.rightParen))) {
                            rightParentheses += 1;
                        }

                        if (TextUtils.equals(currCharStr, getContext().getString(R.string.leftParen))) {
                            leftParentheses += 1;

                            // A balanced group ends here. If a function token ends at this
                            // parenthesis, the wrap opens before the function name rather than
                            // before its argument list.
                            if (leftParentheses == rightParentheses) {
                                boolean isFunction = false;
                                String newStart;

                                newStart = start.substring(0, i + 1);
                                for (String func : functionNames) {
                                    if (newStart.endsWith(func)) {
                                        isFunction = true;
                                        int index = i - func.length() + 1;

                                        StringBuilder insertString = new StringBuilder(start);

                                        insertString.insert(index, getContext().getString(R.string.leftParen));
                                        insertString.append(getContext().getString(R.string.rightParen));
                                        start = insertString.toString();

                                        cursorStartPos = insertString.length();
                                        break;
                                    }
                                }

                                if (isFunction) {
                                    break;
                                }

                                StringBuilder insertString = new StringBuilder(start);
                                insertString.insert(i, getContext().getString(R.string.leftParen));
                                insertString.append(getContext().getString(R.string.rightParen));

                                cursorStartPos = insertString.length();
                                start = insertString.toString();

                                break;
                            }
                        }

                        // Once openers are no fewer than closers, the first character that marks
                        // where the operand begins decides the wrap point.
                        if (leftParentheses >= rightParentheses) {
                            // At pi or e, first look right, skipping power suffixes and left
                            // parentheses but never ^. If the first other character is an
                            // expression character, the wrap opens there.
                            if (TextUtils.equals(currCharStr, getContext().getString(R.string.pi_symbol))
                                    ||  TextUtils.equals(currCharStr, getContext().getString(R.string.constant_e))
                                    ||  TextUtils.equals(currCharStr, "")
                                    ||  TextUtils.equals(currCharStr, "")) {

                                for (int j = i + 1; j < start.length(); j++) {
                                    String tempCheckingString = String.valueOf(start.charAt(j));

                                    if (!TextUtils.equals("^", tempCheckingString)
                                            && (TextUtil.isPowerSuffix(tempCheckingString)
                                            || TextUtils.equals(tempCheckingString, getContext().getString(R.string.leftParen)))) {
                                        continue;
                                    }

                                    if (TextUtil.isExpressionChar(tempCheckingString)) {
                                        int index = j;
                                        StringBuilder insertString = new StringBuilder(start);

                                        insertString.insert(index, getContext().getString(R.string.leftParen));
                                        insertString.append(getContext().getString(R.string.rightParen));

                                        cursorStartPos = insertString.length();
                                        start = insertString.toString();

                                        wrapped = true;

                                        break;
                                    } else {
                                        break;
                                    }
                                }

                                if (wrapped) {
                                    break;
                                }

                                // Otherwise look left, past suffixes and right parentheses. If the
                                // next character is an expression character, a constant or the
                                // index symbol, the wrap opens at the constant. Any other
                                // character ends this look and the outer scan continues.
                                for (int j = i - 1; j >= 0; j--) {
                                    String tempCheckingString = String.valueOf(start.charAt(j));

                                    if (TextUtil.isPowerSuffix(tempCheckingString) || TextUtils.equals(tempCheckingString, getContext().getString(R.string.rightParen))) {
                                        continue;
                                    }

                                    if (!TextUtil.isExpressionChar(tempCheckingString)
                                            && !TextUtils.equals(tempCheckingString, getContext().getString(R.string.pi_symbol))
                                            && !TextUtils.equals(tempCheckingString, getContext().getString(R.string.constant_e))
                                            && !TextUtils.equals(tempCheckingString, "")
                                            && !TextUtils.equals(tempCheckingString, "")
                                            && !TextUtils.equals(tempCheckingString, getContext().getString(R.string.index))
                                            && !TextUtils.equals(tempCheckingString, getContext().getString(R.string.rightParen))) {
                                        break;
                                    } else {
                                        int index = i;

                                        StringBuilder insertString = new StringBuilder(start);
                                        insertString.insert(index, getContext().getString(R.string.leftParen));
                                        insertString.append(getContext().getString(R.string.rightParen));

                                        cursorStartPos = insertString.length();
                                        start = insertString.toString();

                                        wrapped = true;

                                        break;
                                    }
                                }

                                if (wrapped) {
                                    break;
                                }
                            }

                            // After an operator or left parenthesis the operand begins at the next
                            // character, so the wrap opens at i + 1.
                            if (isOperator(currCharStr)) {
                                int index = i + 1;
                                StringBuilder insertString = new StringBuilder(start);

                                insertString.insert(index, getContext().getString(R.string.leftParen));
                                insertString.append(getContext().getString(R.string.rightParen));

                                cursorStartPos = insertString.length();
                                start = insertString.toString();

                                break;
                            }

                            // An expression character preceded by something that is neither an
                            // expression character nor ^ is where the operand begins.
                            if (TextUtil.isExpressionChar(currCharStr) && i - 1 >= 0) {
                                String prevCharStr = String.valueOf(start.charAt(i - 1));
                                if (!TextUtil.isExpressionChar(prevCharStr) && !TextUtils.equals("^", prevCharStr)) {
                                    int index = i;
                                    StringBuilder insertString = new StringBuilder(start);

                                    insertString.insert(index, getContext().getString(R.string.leftParen));
                                    insertString.append(getContext().getString(R.string.rightParen));

                                    cursorStartPos = insertString.length();
                                    start = insertString.toString();

                                    break;
                                }
                            }
                        }

                        // Nothing matched down to the first character, so the whole of start is
                        // wrapped.
                        if (i == 0) {
                            start = getContext().getString(R.string.leftParen) + start + getContext().getString(R.string.rightParen);
                            cursorStartPos = start.length();
                        }
                    }
                }
            }

            // When only the default text is shown, typing that text again is ignored. Any
            // non-operator replaces it, while an operator is appended to it.
            if (TextUtils.equals(defaultText, getText().toString())) {
                if (TextUtils.equals(defaultText, delta)) {
                    return;
                }
                if (!TextUtil.isOperator(delta)) {
                    start = "";
                    cursorStartPos = 0;
                }
            }

            // The negative key toggles. If the text before the cursor already ends with the sign,
            // that sign is removed and nothing is inserted. Otherwise the scan goes left to the
            // first non-expression character: a sign there is removed, any other character gets
            // the sign inserted after it, and reaching the first character puts the sign in front.
            // For example, in 3+45 the scan passes 5 and 4, stops at +, and the sign goes before
            // 45.
            if (TextUtils.equals(getContext().getString(R.string.negative), delta)) {
                String newString = start.substring(0, cursorStartPos);

                if (!TextUtils.isEmpty(newString)) {
                    if (newString.endsWith(delta)) {
                        cursorStartPos -= 1;
                        start = start.substring(0, cursorStartPos);
                        delta = "";
                    } else {
                        for (int i = cursorStartPos - 1; i >= 0; i--) {
                            String prevChar = String.valueOf(getText().charAt(i));

                            if (!TextUtil.isExpressionChar(String.valueOf(prevChar))) {
                                StringBuilder insertString = new StringBuilder(start);

                                if (TextUtils.equals(prevChar, getContext().getString(R.string.negative))) {
                                    insertString.replace(i, i + 1, "");
                                } else {
                                    insertString.insert(i + 1, delta);
                                }

                                cursorStartPos = insertString.length();
                                start = insertString.toString();

                                delta = "";
                                break;
                            } else {
                                if (i == 0) {
                                    start = delta + start;
                                    delta = "";
                                    cursorStartPos = start.length();
                                }
                            }
                        }
                    }
                }
            }

            programmaticChange = true;

            // Regrouping changes lengths before the cursor, so in that mode restoreSelection
            // measures from the end. Otherwise the cursor goes right after the inserted delta.
            if (showComma) {
                String newString = start + delta + end;
                newString = TextUtil.formatNumbersRounded(newString, false);
                setText(newString);
                updateTokenRanges();
                restoreSelection(newString, end);
            } else {
                String newString = start + delta + end;
                setText(newString);
                updateTokenRanges();
                setSelection(cursorStartPos + delta.length());
            }

            // Fall back to the default text once everything has been removed
            if (TextUtils.isEmpty(getText().toString())) {
                setText(defaultText);
            }

            updateCursorVisibility();

            programmaticChange = false;
        } else {
            // Raw path: no rules and no range update; a selection of -1 becomes 0.
            int start = Math.max(0, getSelectionStart());
            getText().insert(start, delta);
        }
    }

    /**
     * Acts only in grouping mode: the cursor is hidden at the end of the text or on empty text,
     * and shown elsewhere.
     */
    public void updateCursorVisibility() {
        if (showComma) {
            String newString = getText().toString();

            if (!TextUtils.isEmpty(newString)) {
                setCursorVisible(getSelectionStart() != newString.length());
            } else {
                setCursorVisible(false);
            }
        }
    }

    private boolean isOperator(String str) {
        return operators.contains(str);
    }

    /**
     * Places the cursor before the regrouped tail. The end part is formatted alone and its length
     * is subtracted from the new text length, with a floor of 0. For example, a new text of 9
     * characters whose tail formats to 3 puts the cursor at 6. A tail that starts with a group
     * separator counts one character fewer.
     */
    private void restoreSelection(String newString, String end) {
        int tailLen;
        if (!TextUtils.isEmpty(end)) {
            if (end.startsWith(TextUtil.getGroupSeparator())) {
                end = "" + end;
                String endStr = TextUtil.formatNumbersRounded(end, false);
                tailLen = endStr.length()-1;
            } else {
                String endStr = TextUtil.formatNumbersRounded(end, false);
                tailLen = endStr.length();
            }
        } else {
            tailLen = 0;
        }

        if (newString.length() - tailLen >= 0) {
            setSelection(newString.length() - tailLen);
        } else {
            setSelection(0);
        }
    }



    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        String text = getText().toString();

        // Our own setSelection call is absorbed here: the moved cursor is not adjusted again and
        // lastSelection keeps its earlier value.
        if (adjustingSelection) {
            adjustingSelection = false;
        } else if (selStart == selEnd) {
            if (!TextUtils.isEmpty(text)) {
                int len = text.length();
                for (TokenRange range : tokenRanges) {
                    // A collapsed cursor inside a token goes to the token's start if it came from
                    // the right, otherwise just past its last character, capped at the text
                    // length. For a token spanning 2..5, moving from 8 to 4 lands at 2, and moving
                    // from 1 to 3 lands at 6.
                    if (range.contains(selEnd) && text.contains(range.text)) {
                        adjustingSelection = true;
                        outsideToken = false;
                        // Move the cursor out of the token, towards the side it came from
                        int newPos = (lastSelection > selEnd) ? range.start : Math.min(range.end + 1, len);
                        setSelection(newPos);
                        break;
                    } else {
                        outsideToken = true;
                    }
                }
            }

            if (outsideToken) {
                lastSelection = selEnd;
            }
        }

        // In grouping mode, moving off the end shows the cursor again; hiding it is left to
        // updateCursorVisibility and clearText.
        if (showComma && !TextUtils.isEmpty(text)) {
            if (selStart != text.length()) {
                setCursorVisible(true);
            }
        }

        super.onSelectionChanged(selStart, selEnd);
    }

    /**
     * Inclusive character span of one token occurrence. contains accepts positions after start up
     * to end, which are exactly the cursor positions that split the token.
     */
    public static class TokenRange {
        public int start;
        public int end;
        public String text;

        public TokenRange(int start, int end, String text) {
            this.start = start;
            this.end = end;
            this.text = text;
        }

        public boolean contains(int pos) {
            return pos > start && pos <= end;
        }
    }

    /**
     * Rebuilds every range from scratch; without it, onSelectionChanged works on positions from
     * the previous text.
     */
    public void updateTokenRanges() {
        String text = getText().toString();

        tokenRanges.clear();

        if (!TextUtils.isEmpty(text)) {
            for (String tokenText : functionNames) {
                collectTokenRanges(text, tokenText, 0);
            }
        }
    }

    /**
     * Records each occurrence at or after startPos, then recurses from that occurrence's last
     * character, so the recursion takes one stack frame per occurrence.
     */
    public void collectTokenRanges(String text, String tokenText, int startPos) {
        int start = text.indexOf(tokenText, startPos);

        if (start != -1) {

            int end = (start + tokenText.length()) - 1;
            tokenRanges.add(new TokenRange(start, end, tokenText));

            collectTokenRanges(text, tokenText, end);
        }
    }


    /**
     * Backspace. If the text before the cursor ends with a token, the whole token is removed;
     * otherwise one character is. At position 0 nothing changes. In grouping mode a separator just
     * before the cursor is dropped first, so the deletion hits what lies behind it: 1,|234 loses
     * the 1 and is regrouped as 234.
     */
    public void deleteToken() {
        String text = getText().toString();
        int len = text.length();
        int selStart = getSelectionStart();
        String start = text.substring(0, selStart);
        String end = text.substring(selStart, len);

        if (showComma && start.endsWith(TextUtil.getGroupSeparator())) {
            start = start.substring(0, start.length() - 1);
        }

        for (String token : functionNames) {
            if (!start.endsWith(token)) {
                continue;
            }
            int targetLen = token.length();

            if (showComma) {
                start = start.substring(0, start.length() - targetLen);
                String newString = start + end;
                newString = TextUtil.formatNumbersRounded(newString, false);
                setText(newString);
                updateTokenRanges();
                restoreSelection(newString, end);
            } else {
                setText(start.substring(0, start.length() - targetLen) + end);
                updateTokenRanges();
                setSelection(selStart - targetLen);
            }

            // Emptying the text restores the default text, with the cursor at its end.
            if (TextUtils.isEmpty(getText().toString())) {
                setText(defaultText);
            }

            return;
        }
        if (selStart != 0) {
            if (showComma) {
                start = start.substring(0, start.length() - 1);
                String newString = start + end;
                newString = TextUtil.formatNumbersRounded(newString, false);
                setText(newString);
                updateTokenRanges();
                restoreSelection(newString, end);
            } else {
                setText(start.substring(0, start.length() - 1) + end);
                updateTokenRanges();
                int delta = getText().length() == text.length() - 2 ? 2 : 1;
                setSelection(selStart - delta);
            }

            if (TextUtils.isEmpty(getText().toString())) {
                setText(defaultText);
            }
        }
    }

    public void setShowComma(boolean showComma) {
        this.showComma = showComma;
    }

    /**
     * onTextChanged records the changed span so that afterTextChanged examines only the count
     * characters just inserted at start.
     */
    private final TextWatcher removeMarkerWatcher = new TextWatcher() {
        private CharSequence text;
        private int start;
        private int before;
        private int count;

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            this.text = s;
            this.start = start;
            this.before = before;
            this.count = count;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Remove the first marker character found in the changed range
            for (int pos = start; pos < start + count; ++pos) {
                // The deletion fires this watcher again with a zero-length span, so the loop ends
                // there, and the cursor stays where the marker was.
                if (s.charAt(pos) == '\u273f') {
                    s.delete(pos, pos + 1);
                    setSelection(pos);
                    break;
                }
            }
        }
    };
}
