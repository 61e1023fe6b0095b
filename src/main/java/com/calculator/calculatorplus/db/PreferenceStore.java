/*
 * Reads calculator settings from the app's default SharedPreferences. buildEvalConfig creates a
 * store, maps the fraction_mode boolean to 1 or 0, reads precision with a default of 10, and
 * returns both in a new EvalConfig.
 */
package com.calculator.calculatorplus.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calculator.calculatorplus.R;
import com.calculator.calculatorplus.evaluator.EvalConfig;

public class PreferenceStore {

    private Context context;
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;

    public PreferenceStore(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.editor = prefs.edit();
    }


    public boolean isFractionMode() {
        return prefs.getBoolean("fraction_mode", false);
    }

    public int getInt(String key) {
        return getIntWithDefault(key, -1);
    }

    /**
     * Returns defaultValue when the key is missing. If the stored value is not an int, getInt
     * throws, and the string stored under the precision key is parsed instead, whichever key was
     * asked for. If that parse fails, defaultValue is kept.
     */
    public int getIntWithDefault(String key, int defaultValue) {
        int target = defaultValue;
        try {
            target = prefs.getInt(key, defaultValue);
        } catch (Exception ex) {
            String value = getString(context.getString(R.string.key_pref_precision));
            try {
                target = Integer.parseInt(value);
            } catch (Exception e) {
            }
        }
        return target;
    }

    /**
     * Returns an empty string when the key is absent or holds a non-string value, since the thrown
     * exception is swallowed.
     */
    public String getString(String key) {
        String target = "";
        try {
            target = prefs.getString(key, "");
        } catch (Exception ex) {
        }
        return target;
    }

    public int getPrecision() {
        return getIntWithDefault(context.getString(R.string.key_pref_precision), 10);
    }

    public static EvalConfig buildEvalConfig(Context context) {
        PreferenceStore pref = new PreferenceStore(context);
        EvalConfig config = EvalConfig.create();
        config.setFractionMode(pref.isFractionMode() ? 1 : 0);
        config.setPrecision(pref.getPrecision());
        return config;
    }
}
