// Stand-in for the interstitial ad SDK (com.daltarel.interstitial.ad), which cannot be had here: no ad is ever
// available, so a flight ends at once without showing anything.
package com.daltarel.interstitial.ad;

import android.app.Activity;

public class InterstitialManager {

    public interface FlightCallback {
        void onFinish();
    }

    public static void preloadAd() {
    }

    public static void startFlight(Activity activity, int entrance, FlightCallback callback) {
        if (callback != null) {
            callback.onFinish();
        }
    }

    public static boolean isFlightShowing() {
        return false;
    }

    public static void stopFlight(Activity activity) {
    }
}
