/*
 * Caches the display metrics in static fields once, when the class is first used, for quick dp
 * conversion. The methods that take a Context or Activity read the current metrics on each call
 * instead, so only those follow rotation.
 */
package com.calculator.calculatorplus.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.ox.component.AppContext;

public class ScreenUtil {
    public static float density = 0.0f;
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    static {
        DisplayMetrics dm = AppContext.getContext().getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        ScreenUtil.density = dm.density;
    }

    public static int dpToPx(float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel for positive values: at
        // density 2.75, 10 dp is 27.5 + 0.5, cast to 28 px.
        return (int) (ScreenUtil.density * dp + 0.5f);
    }

    /**
     * Width of the screen held upright, i.e. its short side, in pixels, in either orientation.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return Math.min(dm.widthPixels, dm.heightPixels);
    }

    /**
     * Height of the whole display in the current orientation, system bars included. It differs
     * from DisplayMetrics.heightPixels while a navigation bar takes part of the screen.
     */
    public static int getRealHeight(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * True when the device shows an on-screen navigation bar rather than hardware keys.
     */
    public static boolean hasNavigationBar(Context context) {
        Resources res = context.getResources();
        // Looks the framework resource up by name; an id of 0 means the device does not define it,
        // which counts as no navigation bar.
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        return id != 0 && res.getBoolean(id);
    }
}
