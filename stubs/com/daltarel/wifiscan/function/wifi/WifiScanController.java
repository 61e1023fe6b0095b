// Stand-in for the Wi-Fi-scan SDK's screen (com.daltarel.wifiscan.function.wifi), which cannot be had here: it is
// never available, so nothing opens and back press and leaving the app behave as usual.
package com.daltarel.wifiscan.function.wifi;

import android.content.Context;
import android.os.Bundle;

public class WifiScanController {

    private static final WifiScanController instance = new WifiScanController();

    public static WifiScanController getInstance() {
        return instance;
    }

    public boolean isAvailable() {
        return false;
    }

    public void show(Context context, Bundle extras) {
    }

    public void open() {
    }
}
