// Stand-in for the in-house base library's debug switch (com.ox.component.utils), which is not served: on only in a
// debuggable build of the app.
package com.ox.component.utils;

import android.content.pm.ApplicationInfo;

import com.ox.component.AppContext;

public class DebugUtil {

    public static boolean isDebug() {
        return AppContext.getContext() != null
                && (AppContext.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
