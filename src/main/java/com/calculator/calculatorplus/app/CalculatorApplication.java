/*
 * At process start, sets the application as the shared AppContext that RemoteConfig and
 * SymbolConverter read, then starts the floating-window manager and push messaging.
 */
package com.calculator.calculatorplus.app;

import android.app.Application;

import com.calculator.calculatorplus.ui.floatwindow.FloatWindowManager;
import com.calculator.calculatorplus.umeng.UmengHelper;
import com.ox.component.AppContext;

public class CalculatorApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.setContext(this);
        FloatWindowManager.getInstance().init(this);
        UmengHelper.initPush(this);
    }
}
