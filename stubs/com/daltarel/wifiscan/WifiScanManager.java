// Stand-in for the Wi-Fi-scan SDK (com.daltarel.wifiscan), which cannot be had here: the user's switch is kept, but
// no scan is available to start.
package com.daltarel.wifiscan;

import android.content.Context;
import android.content.SharedPreferences;

import com.ox.component.AppContext;

public class WifiScanManager {

    private static final WifiScanManager instance = new WifiScanManager();

    public static WifiScanManager getInstance() {
        return instance;
    }

    private static SharedPreferences preferences() {
        return AppContext.getContext().getSharedPreferences("wifi_scan", Context.MODE_PRIVATE);
    }

    public boolean isEnabled() {
        return preferences().getBoolean("enabled", false);
    }

    public void setWifiScanEnabled(boolean enabled) {
        preferences().edit().putBoolean("enabled", enabled).apply();
    }

    public void startScan(Context context, boolean fromUser) {
    }
}
