// Stand-in for the statistics SDK's set-up (com.umeng.umengsdk), which cannot be had here: there is no server to
// register with, so init only notes it in the log.
package com.umeng.umengsdk;

import android.content.Context;

import com.ox.component.log.Logger;

public class UmengStatistics {

    public static final String TAG = "UmengStatistics";

    public static void init(Context context, String appKey, boolean debug, int channel, int iconRes) {
        Logger.info(TAG, "statistics started, channel " + channel);
    }
}
