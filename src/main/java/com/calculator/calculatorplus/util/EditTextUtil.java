/*
 * Done through setShowSoftInputOnFocus(false), which leaves the field focusable and editable.
 */
package com.calculator.calculatorplus.util;

import android.widget.EditText;

/**
 * Fields typed through the app's own keypad: focus and cursor stay, the system keyboard does not come up.
 */
public final class EditTextUtil {

    public static void configure(EditText editText) {
        editText.setShowSoftInputOnFocus(false);
    }
}
