package com.calculator.calculatorplus.util;

import android.os.Build;
import android.widget.EditText;

public class EditTextUtil {

    /**
     * For a field that the app's own keypad types into: focusing it opens no system keyboard,
     * while its cursor still shows.
     */
    public static void configure(EditText editText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editText.setShowSoftInputOnFocus(false);
        }
    }
}
