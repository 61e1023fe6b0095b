// Stand-in for the in-house base library's screen-metrics helper (com.ox.component.utils), which is not served: it
// converts units and measures the screen with the application's display metrics.
package com.ox.component.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.ox.component.AppContext;

public class DensityUtils {

    private static DisplayMetrics metrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int dpToPx(float dp) {
        return dpToPx(AppContext.getContext(), dp);
    }

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * metrics(context).density + 0.5f);
    }

    public static float spToPx(float sp) {
        return sp * metrics(AppContext.getContext()).scaledDensity;
    }

    public static int getScreenWidth() {
        return getScreenWidth(AppContext.getContext());
    }

    public static int getScreenWidth(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getScreenHeight() {
        return metrics(AppContext.getContext()).heightPixels;
    }

    public static int getStatusBarHeight() {
        Resources res = AppContext.getContext().getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
