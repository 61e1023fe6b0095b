package com.calculator.calculatorplus.util;

import android.util.DisplayMetrics;

import com.ox.component.AppContext;

public final class ScreenUtil2 {
    public static float density = 0.0f;
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    static {
        DisplayMetrics dm = AppContext.getContext().getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        ScreenUtil2.density = dm.density;
    }

    public static int dpToPx(float dp) {
        return (int) (ScreenUtil2.density * dp + 0.5f);
    }
}
