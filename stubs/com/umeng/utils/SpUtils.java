// Stand-in for the statistics SDK's preferences helper (com.umeng.utils), which cannot be had here.
package com.umeng.utils;

import android.content.Context;

import com.ox.component.AppContext;

public class SpUtils {

    private static final SpUtils instance = new SpUtils();

    public static SpUtils obtain() {
        return instance;
    }

    public void save(String key, boolean value) {
        AppContext.getContext().getSharedPreferences("sp_utils", Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
