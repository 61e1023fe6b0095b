/*
 * Keypad button that shows its label as HTML and can carry a separate display string taken from
 * its styled attributes. Every constructor ends in readAttributes, which reads that string from
 * either a resource reference or a literal value, then re-parses the current label through
 * Html.fromHtml. Enabled and selected states are also shown by fading alpha, and getTextOnScreen
 * returns the attribute string when it is set, otherwise the visible label.
 */
package com.calculator.calculatorplus.widget.Calculator;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.calculator.calculatorplus.R;

public class CalcButton extends AppCompatButton {

    /**
     * Attribute-supplied text; it stays null when the button is built in code or the attribute is
     * absent, and then getTextOnScreen falls back to the label.
     */
    private String displayText;

    public CalcButton(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public CalcButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
    }

    public CalcButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CalcButton, 0, 0);
            // The text shown on screen is the first attribute of CalcButton
            int resId = a.getResourceId(0, -1);

            // -1 means the attribute holds no resource reference, so its raw string value is used
            // instead.
            if (resId == -1) {
                displayText = a.getString(0);
            } else {
                displayText = context.getString(resId);
            }

            a.recycle();
        }

        String textForScreen = getText().toString();

        // The overload that takes flags exists only from API 24; older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setText(Html.fromHtml(textForScreen, Html.FROM_HTML_MODE_LEGACY));
        } else {
            setText(Html.fromHtml(textForScreen));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabled buttons fade to 0.2 alpha and enabled ones return to full; unselected ones
        // below use 0.3.
        if (enabled) {
            animate().alpha(1.0f).start();
        } else {
            animate().alpha(0.2f).start();
        }

        super.setEnabled(enabled);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        if (selected) {
            animate().alpha(1.0f).start();
        } else {
            animate().alpha(0.3f).start();
        }
    }

    public String getTextOnScreen() {
        return TextUtils.isEmpty(displayText) ? getText().toString() : displayText;
    }
}
