/*
 * Stores remote values as strings in private preferences and reads them back by key:
 * StrategyManager writes through update and FeatureConfig reads through getString.
 */
package com.calculator.calculatorplus.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.ox.component.AppContext;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * The app's remote values (prices, feature switches) as the strategy server last sent them, kept in the
 * "remote_config" preferences.
 */
public class RemoteConfig {
    private static final RemoteConfig instance = new RemoteConfig();

    public static RemoteConfig getInstance() {
        return instance;
    }

    /**
     * Looked up from AppContext on every call, so the application context must be set before any
     * read or write.
     */
    private static SharedPreferences values() {
        return AppContext.getContext().getSharedPreferences("remote_config", Context.MODE_PRIVATE);
    }

    /**
     * @return the value, or null when no remote answer has held the key
     */
    public String getString(String key) {
        return values().getString(key, null);
    }

    /**
     * Keeps every value of a remote answer, replacing those of the same keys.
     */
    public void update(JSONObject answer) {
        SharedPreferences.Editor editor = values().edit();
        Iterator<String> keys = answer.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Non-string values are stored as their text form; keys absent from this answer keep
            // their earlier values.
            editor.putString(key, answer.optString(key));
        }
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new values.
        editor.apply();
    }
}
