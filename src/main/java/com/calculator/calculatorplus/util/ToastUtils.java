package com.calculator.calculatorplus.util;

import android.widget.Toast;

import com.ox.component.AppContext;

public final class ToastUtils {

    public static void show(String text) {
        Toast.makeText(AppContext.getContext(), text, Toast.LENGTH_SHORT).show();
    }
}
