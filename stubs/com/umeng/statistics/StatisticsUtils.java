// Stand-in for the statistics SDK (com.umeng.statistics), which cannot be had here: each event is written to the log
// instead of being sent to the statistics server.
package com.umeng.statistics;

import com.ox.component.log.Logger;

import java.util.Arrays;

public class StatisticsUtils {

    private static final String TAG = "StatisticsUtils";

    /**
     * @param keyValues alternating keys and values
     */
    public static void statisics(String event, String eventId, String... keyValues) {
        Logger.event(TAG, event + "/" + eventId + " " + Arrays.toString(keyValues));
    }
}
