/*
 * Single access point to the Glide singleton for a context, used by GlideMemory.
 */
package com.calculator.calculatorplus.imageloader;

import android.content.Context;

import com.bumptech.glide.Glide;

/**
 * @see GlideAPPModule
 * @see GlideMemory
 */
public final class GlideProvider {

    public static Glide getGlide(Context context) {
        return Glide.get(context);
    }
}
