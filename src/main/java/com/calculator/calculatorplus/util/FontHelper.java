/*
 * Loads LCD typefaces from the app's assets when the class is first used and applies them to
 * TextViews, silently skipping null views. Both typefaces are loaded from the same asset path.
 */
package com.calculator.calculatorplus.util;

import android.graphics.Typeface;
import android.widget.TextView;

import com.ox.component.AppContext;

public class FontHelper {

    /**
     * Created during class initialization through AppContext, so the application context must be
     * set before this class is touched.
     */
    public static final Typeface lcdTypeface = Typeface.createFromAsset(AppContext.getContext().getAssets(), "fonts/lcd.ttf");

    public static final Typeface lcdTypefaceAlt = Typeface.createFromAsset(AppContext.getContext().getAssets(), "fonts/lcd.ttf");

    public static void applyLcdFont(TextView textView) {
        if (textView != null) {
            textView.setTypeface(lcdTypeface);
        }
    }

    public static void applyAltLcdFont(TextView textView) {
        if (textView != null) {
            textView.setTypeface(lcdTypefaceAlt);
        }
    }

    /**
     * Each element goes through the single-view overload, so null entries are skipped, but a null
     * array itself would throw.
     */
    public static void applyLcdFont(TextView... textViews) {
        for (TextView textView : textViews) {
            applyLcdFont(textView);
        }
    }
}
