/*
 * Routes taps on a gift box icon either to the Wi-Fi scan screen or, when isEnabled reports false,
 * to an interstitial flight, and records in global preferences that the box was clicked. The
 * giftBoxClicked flag is read from preferences once when the class loads and is written back by
 * markClicked. openIfAvailable hands a tap to whichever feature is active and reports whether that
 * feature took it.
 */
package com.calculator.calculatorplus.giftbox;

import android.app.Activity;

import com.calculator.calculatorplus.prefs.PrefsStore;
import com.ox.component.log.Logger;
import com.daltarel.interstitial.ad.InterstitialManager;
import com.daltarel.wifiscan.function.wifi.WifiScanController;

public class GiftBox {

    private static final String TAG = GiftBox.class.getName();

    /**
     * Read once at class load; markClicked updates this copy and the stored value under the same
     * key.
     */
    private static boolean giftBoxClicked = PrefsStore.getGlobal().getBoolean("is_gifbox_clicked", false);

    public static boolean isEnabled() {
        return true;
    }

    public static void handleDisabled() {
        if (!isEnabled()) {
            InterstitialManager.preloadAd();
        }
    }

    public static void onGiftBoxClick(Activity activity) {
        if (isEnabled()) {
            WifiScanController.getInstance().show(null, null);
        } else {
            // The click is recorded only when the flight calls onFinish, not when it starts.
            InterstitialManager.startFlight(activity, 17, new InterstitialManager.FlightCallback() {
                @Override
                public void onFinish() {
                    markClicked();
                }
            });
            Logger.event(TAG, "statistic click giftbox icon");
        }
    }

    public static void markClicked() {
        giftBoxClicked = true;
        PrefsStore.getGlobal().putBoolean("is_gifbox_clicked", giftBoxClicked);
    }

    /**
     * @return true if consumed
     */
    public static boolean openIfAvailable(Activity activity) {
        // Returns true only when the active feature handled the call: the scanner must report
        // available, or a showing flight gets stopped; otherwise the caller keeps the event.
        if (isEnabled()) {
            if (WifiScanController.getInstance().isAvailable()) {
                WifiScanController.getInstance().open();
                return true;
            }
        } else {
            if (InterstitialManager.isFlightShowing()) {
                InterstitialManager.stopFlight(activity);
                return true;
            }
        }
        return false;
    }
}
