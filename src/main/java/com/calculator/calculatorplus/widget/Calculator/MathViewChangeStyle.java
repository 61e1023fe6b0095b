/*
 * MathView that puts a style block colouring all rendered content white before every non-null
 * text; null text is ignored and the previous content stays.
 */
package com.calculator.calculatorplus.widget.Calculator;

import android.content.Context;
import android.util.AttributeSet;

import io.github.kexanie.library.MathView;

public class MathViewChangeStyle extends MathView {

    private String style = "<style>* {color:#ffffff}</style>";

    public MathViewChangeStyle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(String text) {
        if (text != null){
            super.setText(style + text);
        }
    }
}
