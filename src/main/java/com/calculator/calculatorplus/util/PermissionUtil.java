/*
 * Decides whether the app still needs permission to draw over other apps, and opens a settings
 * screen to grant it. needsOverlayPermission first asks the platform: Settings.canDrawOverlays
 * from M, or an app-op read through reflection from KitKat. If that settles nothing, it falls back
 * to device rules keyed on brand, build host, manufacturer and a version property read through
 * BuildPropReader. requestOverlayPermission uses the same device tests to pick one of the
 * open*Settings helpers, and those helpers swallow errors or fall back when their screen cannot be
 * started.
 */
package com.calculator.calculatorplus.util;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.ox.component.log.Logger;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

public class PermissionUtil {

    /**
     * The Build values are copied once, when the class loads; isHuawei, isMiui and isMeizu compare
     * against these copies.
     */
    private static final int         sdkInt         = Build.VERSION.SDK_INT;
    private static final String      brand          = Build.BRAND;
    private static final String      host           = Build.HOST;
    private static final String      manufacturer   = Build.MANUFACTURER;
    /**
     * isTablet treats both lists alike; isModelInList matches their entries against Build.MODEL.
     */
    private final static String[]    excludedModels = { "XM50h" };
    private final static String[]    excludedTablets = { "MediaPad X1 7.0" };

    /**
     * From M the answer is simply the negation of canDrawOverlays. From KitKat up to M, an allowed
     * app-op returns false at once. If it is not allowed, or below KitKat, the device rules below
     * decide, and a device matching none of them needs nothing.
     */
    public static boolean needsOverlayPermission(Context context) {

        if (sdkInt >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return !Settings.canDrawOverlays(context);
            } else {
                if (PermissionUtil.isOverlayAllowed(context)) {
                    return false;
                }
            }
        }

        if (isMiui() && isMiuiV6Plus()) {
            return true;
        } else if (isMiui() && isMiuiV5()) {
            // A V5 device needs the permission unless all three hold: it is not a tablet, it runs
            // below KitKat, and this app's task is on top. For example, a V5 phone on API 18 with
            // the app in front gives false, while the same phone on API 19 gives true.
            return !(!isTablet(context) && sdkInt < Build.VERSION_CODES.KITKAT && isAppForeground(context));
        } else if (isHuawei()) {
            // Needed exactly while this app's task is not the top one.
            return !isAppForeground(context);
        } else if (isMeizu()) {
            return true;
        }

        return false;
    }

    public static void requestOverlayPermission(Context context) {
        // Before M the device tests run in the same order as in needsOverlayPermission, and a
        // device matching none gets no screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            openOverlaySettings(context);
        } else if (isMiui()) {
            openMiuiSettings(context);
        } else if (isHuawei()) {
            openHuaweiSettings(context);
        } else if (isMeizu()) {
            openMeizuSettings(context);
        }
    }

    private static void openOverlaySettings(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
            // NEW_TASK lets this start from a Context that is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }

    public static boolean isOverlayAllowed(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            return checkAppOp(context, 24  /* AppOpsManager.OP_SYSTEM_ALERT_WINDOW */);
        } else {
            // Below KitKat one bit of the application flags is tested; since the mask and the
            // compared value are the same number, the result is true only when that bit is set.
            return ((context.getApplicationInfo().flags & 0x8000000) == 134217728);
        }

    }

    /**
     * Checks for the specified app-op and returns true if it is allowed.
     * Note that this method requires Android API level 19 or higher.
     * @param op      the app-op code, e.g. 24 for OP_SYSTEM_ALERT_WINDOW
     * @return true if the operation is allowed, otherwise false
     */
    protected static boolean checkAppOp(Context context, int op) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager appOpsManager = (AppOpsManager) context
                    .getSystemService(Context.APP_OPS_SERVICE);
            try {
                // On failure invokeCheckOp yields -1, which differs from MODE_ALLOWED, so it reads
                // as not allowed; a thrown lookup or cast error is logged and also gives false.
                // Outside an incoming binder call, getCallingUid is this process's own UID.
                return ((int) invokeCheckOp(appOpsManager,
                        "checkOp", op, Binder.getCallingUid(),
                        getAppPackageName(context))) == AppOpsManager.MODE_ALLOWED;
            } catch (Exception e) {
                Logger.error(
                        "PermissionUtil", "checkOp: "
                                + e.toString());
            }
        } else {
            Logger.warn("PermissionUtil",
                    "checkOp: Below API 19 cannot invoke!");
        }
        return false;
    }

    public static String getAppPackageName(Context context)
            throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        // Throws NameNotFoundException when the lookup fails, which checkAppOp turns into false.
        PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
        return packageInfo.packageName;
    }

    /**
     * Invokes the given (int, int, String) method on the AppOpsManager via reflection.
     * @return the method's result, or -1 if the call failed
     */
    public static Object invokeCheckOp(AppOpsManager object, String method,
                                       int op, int uid, String packageName) {
        Class<?> c = object.getClass();
        try {
            // getDeclaredMethod finds only a method declared on the runtime class itself, with
            // exactly these (int, int, String) parameter types.
            Method check = c.getDeclaredMethod(method, int.class, int.class, String.class);
            return check.invoke(object, op, uid, packageName);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static boolean isHuawei() {
        return brand != null && brand.equalsIgnoreCase("Huawei");
    }

    /**
     * Opens Huawei's notification management screen for this app.
     */
    public static void openHuaweiSettings(Context context) {
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If this component does not exist or refuses the caller, the exception is swallowed
            // and no screen opens.
            intent.setClassName("com.huawei.systemmanager","com.huawei.notificationmanager.ui.NotificationManagmentActivity");
            intent.putExtra("extra_pkgname", context.getPackageName());
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException ignore) {
        }
    }

    public static boolean isMiui() {
        // Below Jelly Bean this is false on every device; otherwise it is a lower-cased substring
        // test on the build host.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN && host != null && host.toLowerCase() != null) {
            return host.toLowerCase().contains("miui");
        } else {
            return false;
        }
    }

    public static boolean isMeizu() {
        // A match on either manufacturer or brand is enough, and both tests ignore case.
        if ((manufacturer != null && manufacturer.equalsIgnoreCase("Meizu")) || (brand != null && brand.equalsIgnoreCase("Meizu"))) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isTablet(Context context) {

        // Models that are never treated as tablets.
        if (isModelInList(excludedModels)) {
            return false;
        } else if (isModelInList(excludedTablets)) {
            return false;
        }

        // Check screen size, if it's too small then it's not a tablet
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        // The size bucket grows with screen size, so LARGE and XLARGE count as a tablet while
        // SMALL and NORMAL do not.
        return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isModelInList(String[] list){
        String model = Build.MODEL;
        if(model != null){
            try{
                for(String item : list){
                    // An entry matches the model as written, all lower case or all upper case; an
                    // entry "Ab1" matches "Ab1", "ab1" or "AB1" but not "aB1".
                    if(model.equals(item) || model.equals(item.toLowerCase()) || model.equals(item.toUpperCase())){
                        return true;
                    }
                }
            } catch (Exception ignore){

            }
        }
        return false;
    }

    /**
     * Opens MIUI's permission editor for this app, falling back to the app details screen.
     */
    public static void openMiuiSettings(Context context) {
        try {
            Intent intent = new Intent("emui.intent.action.APP_PERM_EDITOR");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The explicit class name picks the target, and this app's package goes in
            // extra_pkgname. If that screen is missing or refuses the caller, the app details
            // screen for this package opens instead, and failures there are swallowed too.
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
            intent.putExtra("extra_pkgname", context.getPackageName());
            context.startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException ignore) {
            final String SCHEME = "package";
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.fromParts(SCHEME, context.getPackageName(), null);
            intent.setData(uri);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException | SecurityException ignore1) {

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openMeizuSettings(Context context) {
        try {
            Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("packageName","com.calculatorplus.calculatorplus");
            context.startActivity(intent);
        } catch (Exception e) {
            final String SCHEME = "package";
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.fromParts(SCHEME, context.getPackageName(), null);
            intent.setData(uri);
            context.startActivity(intent);
            e.printStackTrace();
        }
    }

    /**
     * 判断小米系统版本是否为 MIUI V6、V7 或者 V8
     */
    public static boolean isMiuiV6Plus() {
        String miuiVersion = null;
        try {
            // The build properties are loaded again on every call and the version name is compared
            // exactly, so "V9" or "v6" give false. A failed load gives false as well.
            miuiVersion = BuildPropReader.load().getProperty("ro.miui.ui.version.name", null);
            if(miuiVersion != null) {
               if(TextUtils.equals("V6", miuiVersion) || TextUtils.equals("V7", miuiVersion) || TextUtils.equals("V8", miuiVersion)) {
                    return true;
                }
            }
        } catch (IOException ignore) {
            return false;
        }

        return false;
    }

    public static boolean isMiuiV5() {
        String miuiVersion = null;
        try {
            miuiVersion = BuildPropReader.load().getProperty("ro.miui.ui.version.name", null);
            if(miuiVersion != null) {
                // Exact match as well, so only "V5" counts.
                if(TextUtils.equals("V5", miuiVersion)) {
                    return true;
                }
            }
        } catch (IOException ignore) {
            return false;
        }

        return false;
    }

    public static boolean isAppForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        // Only the most recent task is asked for, and the result is true when its base activity
        // belongs to this package, compared ignoring case; an empty task list makes get(0) throw.
        return context.getPackageName().equalsIgnoreCase(tasks.get(0).baseActivity.getPackageName());
    }
}
