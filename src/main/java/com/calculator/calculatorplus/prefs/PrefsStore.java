/*
 * Wraps Android SharedPreferences so that each put is a single edit-and-apply and each get passes
 * its default straight through. getNamed keeps loaded preference files in a static map keyed by
 * file name. The map holds them through SoftReference, so memory pressure can clear them. getNamed
 * returns a new thin wrapper around the cached instance on every call.
 */
package com.calculator.calculatorplus.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.ox.component.AppContext;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class PrefsStore {

    private SharedPreferences preferences;
    /**
     * A missing name or a cleared reference makes getNamed reload the file from the Context and
     * replace the map entry.
     */
    private static Map<String, SoftReference<SharedPreferences>> cache = new HashMap<>();

    private PrefsStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static PrefsStore getGlobal() {
        return getNamed("global");
    }

    public static PrefsStore getNamed(String name) {
        SoftReference<SharedPreferences> sr = null;
        SharedPreferences sp = null;

        if (cache.containsKey(name)) {
            sr = cache.get(name);
            if (sr != null) {
                sp = sr.get();
            }
        }

        if (sp == null) {
            Context context = AppContext.getContext();
            // MODE_PRIVATE keeps the file readable only by this app.
            sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
            sr = new SoftReference<>(sp);
            cache.put(name, sr);
        }

        return new PrefsStore(sp);
    }

    public SharedPreferences.Editor getEditor() {
        return preferences.edit();
    }

    public void putBoolean(String key, boolean value) {
        // Each put opens its own Editor and applies it. The change lands in memory at once and
        // reaches disk in the background, and several puts in a row are separate edits.
        getEditor().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        getEditor().putInt(key, value).apply();
    }

    public void putLong(String key, long value) {
        getEditor().putLong(key, value).apply();
    }

    public void putString(String key, String value) {
        getEditor().putString(key, value).apply();
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public String getStringOr(String key, String value) {
        return preferences.getString(key, value);
    }

    public boolean getBoolean(String key, boolean value) {
        return preferences.getBoolean(key, value);
    }

    public int getIntOrMinusOne(String key) {
        return preferences.getInt(key, -1);
    }

    public int getInt(String key, int value) {
        return preferences.getInt(key, value);
    }

    public long getLongOrMinusOne(String key) {
        return preferences.getLong(key, -1L);
    }

    public long getLong(String key, long value) {
        return preferences.getLong(key, value);
    }
}
