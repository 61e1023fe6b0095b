package com.calculator.calculatorplus.app;

import android.app.Application;

import com.ox.component.AppContext;

public class CalculatorApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.setContext(this);
    }
}
