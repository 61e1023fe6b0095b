/*
 * A single eagerly created instance serves every caller. Debug flags and strings are read fresh
 * from SharedPreferences on each call, version data comes through AppInfo, the install time from
 * the PackageManager and the utm source from StrategySdk. TestAttribution reads the same
 * preferences as the outer class.
 */
package com.daltarel.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.dorbetor.sdk.StrategySdk;
import com.ox.component.AppContext;
import com.ox.component.utils.AppInfo;

/**
 * The app's build and debug settings in one place: version, install time and strategy source of this build, and the
 * debug switches kept in the "app_config" preferences (all off until a debug menu turns them on).
 */
public final class AppConfig {
    /**
     * Created at class load, so getInstance never returns null and needs no locking.
     */
    private static final AppConfig instance = new AppConfig();

    /** This build bundles no strategy file and names no strategy server. */
    private final AdConfig adConfig = new AdConfig(0, "");

    public static AppConfig getInstance() {
        return instance;
    }

    private static SharedPreferences settings() {
        // Fetched on every call rather than kept in a field, so AppContext must be set before the
        // first call but not at class load.
        return AppContext.getContext().getSharedPreferences("app_config", Context.MODE_PRIVATE);
    }

    public boolean isDebug() {
        return settings().getBoolean("debug", false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return settings().getBoolean(key, defaultValue);
    }

    public String getString(String key) {
        // Null, not empty, when the key was never written, so callers such as getPrivacyPolicyUrl
        // can get null.
        return settings().getString(key, null);
    }

    public int getVersionCode() {
        return AppInfo.getVersionCode(AppContext.getContext());
    }

    public String getVersionName() {
        return AppInfo.getVersionName(AppContext.getContext());
    }

    public long getInstallTime() {
        Context context = AppContext.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for the app's own package; if it is not found, the install time reads
            // as 0.
            return 0;
        }
    }

    /**
     * The install's utm source is kept only for a paid-acquisition install (AttributionManager.setChannel). Reading
     * it, rather than asking AttributionManager, keeps strategy targeting from calling back into the strategies.
     */
    public boolean isBuyUser() {
        return !TextUtils.isEmpty(getUtmSource());
    }

    public String getUtmSource() {
        return StrategySdk.getInstance(AppContext.getContext()).getUtmSource();
    }

    public AdConfig getAdConfig() {
        return adConfig;
    }

    public String getPrivacyPolicyUrl() {
        return getString("privacy_policy_url");
    }

    /**
     * Debug only: a made-up attribution (media source and an extra value) fed in place of the real one.
     */
    public static final class TestAttribution {
        public static boolean isEnabled() {
            // Both switches are needed, so turning debug off disables the test attribution even
            // while its own flag stays set.
            return getInstance().isDebug() && getInstance().getBoolean("test_attribution", false);
        }

        public static String getMediaSource() {
            return getInstance().getString("test_media_source");
        }

        public static String getExtraValue() {
            return getInstance().getString("test_extra_value");
        }

        public static void setMediaSource(Context context, String mediaSource) {
            settings().edit().putString("test_media_source", mediaSource).apply();
        }
    }
}
