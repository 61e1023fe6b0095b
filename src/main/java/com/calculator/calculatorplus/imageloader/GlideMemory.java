/*
 * Frees the in-memory caches of the Glide instance for the app context, either fully or by a
 * system trim level.
 */
package com.calculator.calculatorplus.imageloader;

import com.ox.component.AppContext;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 清理Glide内存
 */
public class GlideMemory {
    /**
     * Copy-on-write: each add or remove copies the backing array, so iteration never sees a
     * concurrent change.
     */
    public static CopyOnWriteArrayList<Object> trackedObjects = new CopyOnWriteArrayList<>();

    /**
     * 清除Glide Memory 缓存
     *
     * @see #releaseImageCache()
     */
    public static void clearGlideMemory() {
        GlideProvider.getGlide(AppContext.getContext()).clearMemory();
    }

    /**
     * Passes the level straight to Glide, which decides how much to release.
     */
    public static void trimGlideMemory(int level) {
        GlideProvider.getGlide(AppContext.getContext()).onTrimMemory(level);
    }

    /**
     * 释放Glide缓存
     */
    public static void releaseImageCache() {
        clearGlideMemory();
    }
}
