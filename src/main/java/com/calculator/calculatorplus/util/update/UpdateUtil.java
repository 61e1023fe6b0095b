/*
 * Keeps one update offer in the global PrefsStore and turns it into a dialog. saveUpdateInfo
 * writes an offer under fixed keys; checkUpdate rebuilds it from those keys, tests its version,
 * forced flag and remaining reminder count, and compares it with the installed version code. When
 * the offer is newer, it decrements the count and shows UpdateDialog. startUpdate opens the
 * offer's URL or a store page and sets the count to zero, so a non-forced offer stops passing
 * checkUpdate.
 */
package com.calculator.calculatorplus.util.update;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.calculator.calculatorplus.prefs.PrefsStore;
import com.ox.component.AppContext;
import com.ox.component.log.Logger;

import java.util.HashMap;
import java.util.Map;

public class UpdateUtil {
    private final int ACTION_NONE = 0;

    /**
     * 升级弹窗
     */
    private final int ACTION_UPDATE = 1;

    private final int ACTION_FORCE_UPDATE = 2;

    /**
     * 没有网络
     */
    private final int ACTION_NO_NETWORK = 3;

    /**
     * Set by checkUpdate once the stored offer passes the version and frequency tests, even if it
     * then turns out not to be newer; isForcedUpdate and handleAction read it.
     */
    private UpdateInfo currentInfo = null;

    private UpdateDialog dialog;

    private Activity activity;

    public UpdateUtil(Activity activity) {
        this.activity = activity;
        dialog = new UpdateDialog(activity);
    }

    public boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    public boolean isForcedUpdate() {
        return currentInfo != null && currentInfo.isForcibly();
    }

    public boolean checkUpdate() {
        UpdateInfo info = loadUpdateInfo();

        // Offers at version 12 or below are ignored. A forced offer passes whatever its count; any
        // other offer needs a count above zero, so forced=false with frequency=0 returns false.
        if (info != null && info.version > 12) {
            if (info.isForcibly() || (!info.isForcibly() && info.frequency > 0)) {
                currentInfo = info; // 策略通过后缓存信息
            } else {
                return false;
            }

            final int actionStatus;
            int versionCode = getVersionCode();

            // With installed version 15, an offer of 16 shows the dialog, while 15 returns false.
            // If the installed version cannot be read, the -1 makes any offer that got this far
            // count as newer.
            if (currentInfo.isNewerThan(versionCode)) {
                actionStatus = ACTION_UPDATE;// 需要升级
            } else {
                actionStatus = ACTION_NONE;
                return false;
            }

            handleAction(actionStatus);
            return true;
        }

        return false;
    }

    public static void saveUpdateInfo(UpdateInfo updateInfo) {
        //计算是否是强制升级的
        boolean isForceUpdate = updateInfo.isForcibly();
        PrefsStore.getGlobal().putBoolean("IS_FORCE_UPDATE", isForceUpdate);

        String packageName = updateInfo.getString("packagename", "");
        PrefsStore.getGlobal().putString("UPDATE_PKGNAME", packageName);

        String content = updateInfo.getContent();
        PrefsStore.getGlobal().putString("UPDATE_CONTENT", content);

        String title = updateInfo.getTitle();
        PrefsStore.getGlobal().putString("UPDATE_TITLE", title);

        String url = updateInfo.getString("url", "");
        PrefsStore.getGlobal().putString("UPDATE_URL", url);
        PrefsStore.getGlobal().putInt("UPDATE_VERSION", updateInfo.getVersion());
        int frequency = updateInfo.frequency;
        // Stored as text and parsed again by build() on load; the value is the one build() parsed,
        // which was 1 when the offer had none or a non-numeric one.
        PrefsStore.getGlobal().putString("UPDATE_FREQUENCY", String.valueOf(frequency));
    }

    private UpdateInfo loadUpdateInfo() {
        boolean isForceUpdate = PrefsStore.getGlobal().getBoolean("IS_FORCE_UPDATE", false);
        // Rebuilt through the builder so build() parses frequency. Version is not in the map, so
        // build() sets it to 0 and the stored UPDATE_VERSION replaces it on the next line.
        UpdateInfo updateInfo = new UpdateInfo.UpdateInfoBuilder()
                .put("packagename", PrefsStore.getGlobal().getString("UPDATE_PKGNAME"))
                .put("content", PrefsStore.getGlobal().getString("UPDATE_CONTENT"))
                .put("title", PrefsStore.getGlobal().getString("UPDATE_TITLE"))
                .put("url", PrefsStore.getGlobal().getString("UPDATE_URL"))
                .put("forcibly", isForceUpdate ? "true" : "false")
                .put("frequency", PrefsStore.getGlobal().getString("UPDATE_FREQUENCY")).build();
        updateInfo.version = PrefsStore.getGlobal().getIntOrMinusOne("UPDATE_VERSION");
        return updateInfo;
    }

    public static void startUpdate(UpdateInfo info, Context ctx) {
        if (null != info) {
            // The count goes to zero in prefs before launching, not on the info object passed in.
            PrefsStore.getGlobal().putString("UPDATE_FREQUENCY", String.valueOf(0));

            String url = info.getString("url", "");
            // A non-empty url wins. Otherwise the store app is targeted with the offer's
            // packagename, or with this app's package when that is empty.
            if (!TextUtils.isEmpty(url)) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    ctx.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                String packageName = info.getString("packagename", "");
                if (TextUtils.isEmpty(packageName)) {
                    packageName = AppContext.getPackageName();
                }

                try {
                    String googlePlayClientPackageName = "com.android.vending";

                    // getLaunchIntentForPackage returns null when that app is not installed. The
                    // next line then throws and the catch retries with the store's web page
                    // through ACTION_VIEW.
                    Intent googlePlayIntent = ctx.getPackageManager()
                            .getLaunchIntentForPackage(googlePlayClientPackageName);
                    googlePlayIntent.setComponent(new ComponentName(googlePlayClientPackageName,
                            "com.google.android.finsky.activities.LaunchUrlHandlerActivity"));
                    googlePlayIntent.setData(Uri.parse("market://details?id=" + packageName));
                    ctx.startActivity(googlePlayIntent);
                } catch (Exception e) {
                    Logger.warn("UpdateUtil", "Google Play client is not found!");

                    try {
                        Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW).setData(
                                Uri.parse("http://play.google.com/store/apps/details?id="
                                        + packageName));
                        ctx.startActivity(googlePlayIntent);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns -1 with no activity or a failed lookup; checkUpdate then treats any offer above
     * version 12 as newer.
     */
    private int getVersionCode() {
        if (activity == null) {
            return -1;
        }
        PackageManager pm = activity.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException pme) {
            pme.printStackTrace();
            return -1;
        }
        return packageInfo.versionCode;
    }

    private void handleAction(int action) {
        switch (action) {
            case ACTION_UPDATE:
                // msgid is not among the saved keys, so an offer rebuilt by loadUpdateInfo records
                // an empty id here.
                PrefsStore.getGlobal().putString("LAST_UPDATE_INFO_ID", currentInfo.getMsgId());
                int frequency = currentInfo.frequency - 1;
                // One showing uses one reminder: a stored 3 becomes 2. A forced offer can drop to
                // 0 or below and still shows on later checks.
                PrefsStore.getGlobal().putString("UPDATE_FREQUENCY", String.valueOf(frequency));
                dialog.showUpdateDialog(currentInfo.getTitle(), currentInfo.getContent(), currentInfo);
                break;

            case ACTION_NO_NETWORK:
                dialog.showNoNetworkDialog();
                break;

            case ACTION_NONE:
                dialog.showDialog();
                break;

            default:
                break;
        }
    }

    /**
     * Offer data kept as a string map. version, msgId and frequency are parsed once by the
     * builder; the other getters read the map again on each call.
     */
    public static class UpdateInfo {
        private int version;

        // 剩余提醒次数
        private int frequency;
        private String msgId;

        private Map<String, String> values;

        public String getString(String key, String defaultVal) {
            // Present values are trimmed; a key mapped to null throws NullPointerException here
            // instead of giving the default.
            return values.containsKey(key) ? values.get(key).trim() : defaultVal;
        }

        public boolean getBoolean(String key, boolean defaultVal) {
            if (values.containsKey(key)) {
                String value = values.get(key);
                // Only the exact lower-case words match, so "TRUE" or "yes" give the default.
                if (TextUtils.equals(value, "true")) {
                    return true;
                } else if (TextUtils.equals(value, "false")) {
                    return false;
                } else {
                    return defaultVal;
                }
            } else {
                return defaultVal;
            }
        }

        public int getInt(String key, int defaultVal) {
            if (values.containsKey(key)) {
                String value = values.get(key);
                try {
                    // "7" gives 7. " 7", "abc" or a null value give the default, because the value
                    // is not trimmed first.
                    return Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    return defaultVal;
                }
            } else {
                return defaultVal;
            }
        }

        public int getVersion() {
            return version;
        }

        public String getTitle() {
            return getString("title", "");
        }

        public String getContent() {
            return getString("content", "");
        }

        public boolean isForcibly() {
            return getBoolean("forcibly", false);
        }

        public String getMsgId() {
            return msgId;
        }

        /**
         * True when the argument is lower than this info's version; equal counts as not newer.
         */
        public boolean isNewerThan(int version) {
            return version < this.version;
        }

        public static class UpdateInfoBuilder {
            /**
             * Each builder fills one instance, and build() returns that same object, so put calls
             * made after build() still change its map.
             */
            UpdateInfo instance = new UpdateInfo();

            public UpdateInfoBuilder() {
                instance.values = new HashMap<String, String>();
            }

            public UpdateInfoBuilder putAll(Map<String, String> result) {
                instance.values.putAll(result);
                return this;
            }

            public UpdateInfoBuilder put(String key, String value) {
                instance.values.put(key, value);
                return this;
            }

            public UpdateInfo build() {
                // Parsed only here: version becomes 0, msgid empty and frequency 1 when missing or
                // unparsable. Values put after build() leave these fields unchanged.
                instance.version = instance.getInt("version", 0);
                instance.msgId = instance.getString("msgid", "");
                instance.frequency = instance.getInt("frequency", 1);
                return instance;
            }
        }
    }
}
