// Stand-in for the in-house base library's application-context holder (com.ox.component), which is not served.
package com.ox.component;

import android.content.Context;

public class AppContext {

    private static Context context;

    public static void setContext(Context appContext) {
        context = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
    }

    public static Context getContext() {
        return context;
    }

    public static String getPackageName() {
        return context.getPackageName();
    }
}
