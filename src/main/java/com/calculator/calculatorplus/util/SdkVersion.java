/*
 * Reports whether the device runs API level 11 or later.
 */
package com.calculator.calculatorplus.util;

import android.os.Build;

public class SdkVersion {
    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
