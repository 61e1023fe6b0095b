/*
 * WebView-based formula view with pinch zoom but no on-screen zoom buttons, which picks its
 * rendering engine from the saved LaTeX-mode preference.
 */
package com.calculator.calculatorplus.widget.Calculator;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.calculator.calculatorplus.R;
import com.ox.component.log.Logger;

public class MathFormulaView extends MathViewChangeStyle {

    public MathFormulaView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Skipped in the layout editor preview.
        if (!isInEditMode()) {
            setup(context);
        }
    }

    private void setup(Context context) {
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String mode = sharedPref.getString(context.getString(R.string.key_pref_latex_mode), "");

        Logger.debug("Mode latex is ", mode);
        // Engine 0 is chosen only when the stored mode equals the katex string; any other value
        // selects engine 1.
        if (mode.equals(context.getString(R.string.katex))) {
            setEngine(0);
        } else {
            setEngine(1);
        }
    }

}
