/*
 * Builds the toast inside a Runnable so the same code runs directly on the main thread or is
 * posted to its Looper from any other thread; the application context means no Activity is needed.
 */
package com.calculator.calculatorplus.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ox.component.AppContext;

public class ToastUtils {

    /**
     * Shows a short toast from any thread; it is shown on the main thread.
     */
    public static void show(final String text) {
        Runnable toast = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppContext.getContext(), text, Toast.LENGTH_SHORT).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toast.run();
        } else {
            new Handler(Looper.getMainLooper()).post(toast);
        }
    }
}
