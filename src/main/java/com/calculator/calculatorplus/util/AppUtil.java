/*
 * Static helpers for the running app: reading its version code as text, opening a URI in whatever
 * app handles ACTION_VIEW, and telling whether the app's own process is in the foreground. They
 * share no state; each takes a Context and calls platform services directly.
 */
package com.calculator.calculatorplus.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.util.List;

public final class AppUtil {

    /**
     * get App version code
     */
    public static String getVersionCode(Context context) {
        // Returned unchanged when the lookup throws or gives null, so callers get "unknown"
        // instead of an exception.
        String verCode = "unknown";
        try {
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (packInfo != null) {
                // Concatenating with an empty string turns the int into text, e.g. 13 becomes
                // "13".
                verCode = packInfo.versionCode + "";
            }
        } catch (Exception ex) {
        }
        return verCode;
    }
    
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Below Lollipop the older task-reset flag is added; from Lollipop on, the viewer is
        // opened as a new document.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // Any exception from startActivity, for example when no app handles the URI, ends in a
            // long toast instead of a crash.
            Toast.makeText(context, "sorry,your mobile can't be supported", Toast.LENGTH_LONG)
                .show();
        }

    }

    /**
     * 判断app是否在前台运行
     */
    public static boolean isAppRunningForeground(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        final String packageName = context.getPackageName();
        List<RunningAppProcessInfo> infos = am.getRunningAppProcesses();

        boolean inforeground = false;

        if (infos != null) {
            for (RunningAppProcessInfo info : infos) {
                // The name must equal the package exactly, so processes named package:suffix never
                // count; a null process list leaves the result false.
                if (info.processName.equals(packageName)) {
                    if (info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        inforeground = true;
                        break;
                    }
                }
            }
        }

        return inforeground;
    }
}
