// Stand-in for the ad SDK's intent factory (com.daltarel.core.ad), which cannot be had here: the intent names the ad's
// key for the ad view.
package com.daltarel.core.ad;

import android.content.Intent;

public class AdIntentFactory {

    public static Intent createIntent(String key, Object ad) {
        return new Intent().putExtra("ad_key", key);
    }
}
