/*
 * Linear membership test over a string array that never throws on null input.
 */
package com.daltarel.data;

import android.text.TextUtils;

public class ListMatcher {

    /**
     * True when the array holds the value; a null value or array matches nothing.
     */
    public static boolean contains(String[] array, String value) {
        if (array == null || value == null) {
            return false;
        }
        for (String item : array) {
            // TextUtils.equals would count two nulls as equal, but value is non-null here, so a
            // null item never matches.
            if (TextUtils.equals(item, value)) {
                return true;
            }
        }
        return false;
    }
}
