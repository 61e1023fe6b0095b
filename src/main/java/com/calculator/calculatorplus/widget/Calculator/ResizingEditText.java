/*
 * maxTextSize holds the size set by attributes or setTextSize, and fitText derives the shown size
 * from it whenever the text, the view's size or the set size changes. insertText only edits the
 * Editable, so its refitting comes through onTextChanged.
 */
package com.calculator.calculatorplus.widget.Calculator;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

/**
 * A calculator display field whose text shrinks to fit its width, down to half its set size, and
 * grows back as the text gets shorter. CalculatorEditText builds its token editing on it.
 */
public class ResizingEditText extends EditText {

    /**
     * The text of an empty field.
     */
    protected String defaultText = "";
    private float maxTextSize;
    private final Paint measurePaint = new Paint();

    public ResizingEditText(Context context) {
        super(context);
        // Captured right after construction, so the size from the style or layout attributes
        // becomes the maximum.
        maxTextSize = getTextSize();
    }

    public ResizingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    /**
     * The text as the field shows it.
     */
    public String getCleanText() {
        return getText().toString();
    }

    /**
     * Puts the text in place of the selection, or at the cursor, and leaves the cursor after it.
     */
    public void insertText(String delta) {
        // The selection ends can come in either order or be -1 when there is none; min and max
        // normalize them, so start 5 and end 2 become the range 2 to 5, and -1 becomes an insert
        // at 0.
        int start = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
        int end = Math.max(start, Math.max(getSelectionStart(), getSelectionEnd()));
        getText().replace(start, end, delta);
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Reread through getTextSize so the maximum is kept in pixels, whatever unit the caller
        // passed.
        maxTextSize = getTextSize();
        fitText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitText();
    }

    private void fitText() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // Also reached from the superclass constructor, before this class's fields are set.
        if (maxTextSize <= 0 || width <= 0) {
            return;
        }
        measurePaint.set(getPaint());
        measurePaint.setTextSize(maxTextSize);
        float textWidth = measurePaint.measureText(getText().toString());
        // Shrinks in proportion to the overflow but never below half: a 40 px maximum, a width of
        // 300 and text measuring 400 give 30 px, while text measuring 1000 would give 12 and is
        // held at 20.
        float size = textWidth > width
                ? Math.max(maxTextSize / 2, maxTextSize * width / textWidth) : maxTextSize;
        if (size != getTextSize()) {
            // Calls the superclass directly because this class's setTextSize would overwrite
            // maxTextSize with the shrunk size.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
