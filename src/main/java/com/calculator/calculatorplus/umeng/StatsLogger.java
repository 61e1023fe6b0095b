/*
 * Thin wrappers that send analytics events through StatisticsUtils, most of them under the "fun"
 * category and tagged with the attribution source. Public helpers all funnel into logEvent(event,
 * eventId, tag1, tag2), except logFunction, which calls StatisticsUtils directly with no tags and
 * no source. OfflineStatsJob is a scheduled job that, at most once a day, reports a snapshot of
 * user settings and bucketed usage counts under the "offline" category.
 */
package com.calculator.calculatorplus.umeng;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.calculator.calculatorplus.prefs.AppSettings;
import com.calculator.calculatorplus.ui.floatwindow.FloatWindowManager;
import com.ox.component.service.ScheduleJobService;
import com.daltarel.attribution.AttributionManager;
import com.daltarel.wifiscan.WifiScanManager;
import com.umeng.statistics.StatisticsUtils;

public class StatsLogger {

    /**
     * Both tags must be non-empty to be sent. If either is null or empty, both are dropped and
     * only the "buyuser" pair with the attribution source goes out.
     */
    public static void logEvent(String event, String eventId, String tag1, String tag2) {
        String source = AttributionManager.getInstance().getSource();
        if (!TextUtils.isEmpty(tag1) && !TextUtils.isEmpty(tag2)) {
            StatisticsUtils.statisics(event, eventId, tag1, tag2, "buyuser", source);
        } else {
            StatisticsUtils.statisics(event, eventId, "buyuser", source);
        }
    }

    public static void logEvent(String eventId) {
        logEvent("fun", eventId, null, null);
    }

    /**
     * Same as logFunctionEvent, so the event always goes under the "fun" category.
     */
    public static void logEvent(String eventId, String tag1, String tag2) {
        logFunctionEvent(eventId, tag1, tag2);
    }

    /**
     * Unlike logEvent, this carries neither the "buyuser" tag nor the attribution source.
     */
    public static void logFunction(String eventId) {
        StatisticsUtils.statisics("fun", eventId);
    }

    public static void logFunctionEvent(String name, String key, String value) {
        logEvent("fun", name, key, value);
    }

    public static void logKeyboardButton(String label) {
        logFunctionEvent("keyboard_button_click", "click", label);
    }

    public static void logEquationButton(String functionName) {
        logFunctionEvent("keyboard_button_click", "click", "equation " + functionName);
    }

    public static void logRateGuide(String value) {
        logFunctionEvent("rate_guide", "action", value);
    }

    /**
     * Buckets a count into three labels. With start 3 and end 7: 2 gives "<3", 3 through 6 give
     * "3<x<7", and 7 or more gives ">7".
     */
    static String rangeLabel(int val, int start, int end) {
        return val < start ? "<" + start : (val < end ? start + "<x<" + end : ">" + end);
    }

    public static final class OfflineStatsJob implements ScheduleJobService.Job {

        /**
         * Held in memory only and starting at 0, so a new job instance reports on its first canRun
         * check.
         */
        private long lastRunTime = 0;

        @Override
        public long getIntervalTime() {
            return DateUtils.DAY_IN_MILLIS;
        }

        private static void logOffline(String key, String tag1, String tag2) {
            logEvent("offline", key, tag1, tag2);
        }

        private static void logOfflineState(String key, boolean state) {
            logEvent("offline", key, "state", String.valueOf(state));
        }

        /**
         * lastRunTime is set first, so the job counts as run even if one of the settings reads
         * below throws.
         */
        @Override
        public void doJob() {
            lastRunTime = System.currentTimeMillis();
            logOfflineState("open_memory", AppSettings.isShowMemoryButton());
            logOfflineState("open_window", FloatWindowManager.isEnabled());
            logOfflineState("open_vibration", AppSettings.isVibrate());
            logOfflineState("open_wifi_scan", WifiScanManager.getInstance().isEnabled());

            logOffline("decimal_style", "status", AppSettings.getDecimalStyle());

            logOffline("scan_button_interval", "status", rangeLabel(AppSettings.getTakePictureTimes(), 3, 7));

            logOffline("solve_success_interval", "status", rangeLabel(AppSettings.getSolveSuccessTimes(), 3, 10));

            logOffline("scan_success_interval", "status", rangeLabel(AppSettings.getScanSuccessTimes(), 3, 7));
        }

        /**
         * True only once more than a full day has passed since doJob last started. For example, 23
         * hours after the last run it returns false.
         */
        @Override
        public boolean canRun() {
            long interval = System.currentTimeMillis() - lastRunTime;
            return interval > getIntervalTime();
        }

    }
}
