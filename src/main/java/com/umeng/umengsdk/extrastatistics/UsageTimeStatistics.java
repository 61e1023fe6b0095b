/*
 * Measures foreground time in two tallies: one over every activity and one that skips activities
 * isOuterAdActivity flags. Each pause adds the time since the matching resume to a running total,
 * stores it through SpUtils with a pending flag, and posts a PendingUsageTask to run 30 seconds
 * later. A resume within 30 seconds of the inherited last-pause time cancels that task and keeps
 * adding, so short trips to the background count as one session. After a longer gap, a task still
 * flagged as pending is reloaded from storage and reported before the total restarts from zero.
 * Each report also grows a stored sum that getSavedUsageTime reads and clearSavedUsageTime zeroes.
 */
package com.umeng.umengsdk.extrastatistics;

import android.app.Activity;

import com.ox.component.log.AppLog;
import com.ox.component.utils.thread.ThreadPool;
import com.umeng.statistics.StatisticsUtils;
import com.umeng.umengsdk.UmengStatistics;
import com.umeng.utils.SpUtils;

/**
 * 应用使用时间统计。
 * 一次App使用回话：App启动或由后台到前台，默认在退到后台后30秒内返回为同一次会话，否则为新会话。
 */
public class UsageTimeStatistics extends LifecycleStatistics {

    /**
     * The true task appends "all" to both storage keys and the false task uses the bare keys, so
     * the two tallies never overwrite each other.
     */
    private PendingUsageTask allUsageTask = new PendingUsageTask(true);
    private PendingUsageTask appUsageTask = new PendingUsageTask(false);

    /**
     * Foreground milliseconds summed over the current session; resumeTimeMs marks the start of the
     * current foreground stretch.
     */
    private long totalUsageMs;
    private long resumeTimeMs;

    /**
     * The same pair for the tally that leaves out outer ad activities.
     */
    private long usageExceptOuterAdMs;
    private long resumeTimeExceptOuterAdMs;

    @Override
    protected void onResume(Activity activity) {
        super.onResume(activity);

        final long now = System.currentTimeMillis();

        resumeTimeMs = now;
        // Removing the posted report lets the session go on; a task that has already run has
        // cleared its own pending flag.
        ThreadPool.removeTask(allUsageTask);

        // Example: paused at 10000 and resumed at 35000 gives a 25 s gap, so the session
        // continues; resumed at 45000 gives 35 s, so a new session starts.
        if (now - lastPauseTime > 30000L) {
            // 处理未上报成功的时间
            if (UmengStatistics.isTestUser()) {
                AppLog.debug(UmengStatistics.TAG, "重新开始时长统计");
            }
            // A flag that is still set means the delayed report never ran, so restoreAndRun reads
            // the stored duration and reports it before the total is reset.
            if (allUsageTask.isPending()) {
                allUsageTask.restoreAndRun();
            }

            totalUsageMs = 0;
        } else {
            if (UmengStatistics.isTestUser()) {
                AppLog.debug(UmengStatistics.TAG, "继续累加使用时长");
            }
        }

        // Outer ad activities neither start nor stop this tally, so its clock only runs outside
        // them.
        if(!isOuterAdActivity(activity)){
            resumeTimeExceptOuterAdMs = now;
            ThreadPool.removeTask(appUsageTask);

            if (now - lastPauseTimeExceptOuterAd > 30000L) {
                // 处理未上报成功的时间
                if (UmengStatistics.isTestUser()) {
                    AppLog.debug(UmengStatistics.TAG, "重新开始时长统计（除应用外）");
                }

                if (appUsageTask.isPending()) {
                    appUsageTask.restoreAndRun();
                }
                usageExceptOuterAdMs = 0;
            } else {
                if (UmengStatistics.isTestUser()) {
                    AppLog.debug(UmengStatistics.TAG, "继续累加使用时长（除应用外）");
                }
            }
        }

    }

    @Override
    protected void onPause(Activity activity) {
        super.onPause(activity);

        long now = System.currentTimeMillis();

        // A non-positive difference, such as a clock moved backwards, adds nothing.
        if(now - resumeTimeMs > 0) {
            totalUsageMs += now - resumeTimeMs;
        }

        // 先记录下时间，并启动任务
        allUsageTask.saveDuration(totalUsageMs);
        allUsageTask.setPending(true);
        // The 30 s delay matches the session gap in onResume. Example: pausing at 100 s with a 60
        // s total saves 60000; resuming at 110 s removes the task, and the next pause saves the
        // larger total.
        ThreadPool.postDelayed(allUsageTask, 30 * 1000);

        // Pausing an outer ad activity leaves the second tally unchanged.
        if(!isOuterAdActivity(activity)){
            if(now - resumeTimeExceptOuterAdMs > 0) {
                usageExceptOuterAdMs += now - resumeTimeExceptOuterAdMs;
            }

            appUsageTask.saveDuration(usageExceptOuterAdMs);
            appUsageTask.setPending(true);
            ThreadPool.postDelayed(appUsageTask, 30 * 1000);
        }
    }



    /**
     * Keeps one tally's duration both in memory and in SpUtils, so a report that has not run can
     * be recovered later; run reports it and then clears it.
     */
    private static class PendingUsageTask implements Runnable {

        private String pendingFlagKey;
        private String pendingTimeKey;

        private long durationMs;
        private boolean allUsage;

        public PendingUsageTask(boolean isAllusage) {
            allUsage = isAllusage;
            pendingFlagKey = "PendingUsageStatisticsTask";
            pendingTimeKey = "PendingUsageStatisticsTime";
            if (allUsage) {
                pendingFlagKey += "all";
                pendingTimeKey += "all";
            }
        }

        /**
         * run reports the in-memory copy when it is posted; restoreAndRun uses the stored copy.
         */
        public void saveDuration(long duration) {
            durationMs = duration;
            SpUtils.obtain().save(pendingTimeKey, duration);
        }

        public void setPending(boolean pending) {
            SpUtils.obtain().save(pendingFlagKey, pending);
        }

        public boolean isPending() {
            return SpUtils.obtain().get(pendingFlagKey, false);
        }

        public void restoreAndRun() {
            durationMs = SpUtils.obtain().get(pendingTimeKey, 0L);
            // A stored zero means there is nothing to report.
            if (durationMs != 0) {
                run();
            }
        }

        @Override
        public void run() {
            // The flag is cleared first, so even the early return for a negative duration leaves
            // no pending work.
            setPending(false);

            if(durationMs < 0) {
                return;
            }

            // Example: 95500 ms gives 95 s and the bucket "1-3分". If the cast wraps to a negative
            // value, the seconds field is clamped to Integer.MAX_VALUE.
            int seconds = (int) (durationMs / 1000);
            if (seconds < 0) {
                seconds = Integer.MAX_VALUE;
            }
            String durationStr = formatDuration(durationMs);

            String usageOwner = allUsage ? "all" : "app";
            if (allUsage) {
                if (UmengStatistics.isTestUser()) {
                    AppLog.debug(UmengStatistics.TAG, "记录应用使用时长：" + durationMs + ", 区间：" + formatDuration(durationMs));
                }
                // This sum grows with each report until clearSavedUsageTime resets it.
                SpUtils.obtain().save("SP_KEY_USAGE_TIME_DAYS", SpUtils.obtain().get("SP_KEY_USAGE_TIME_DAYS", 0L) + durationMs);
            } else {
                if (UmengStatistics.isTestUser()) {
                    AppLog.debug(UmengStatistics.TAG, "记录应用使用时长（除应用外）：" + durationMs + ", 区间：" + formatDuration(durationMs));
                }
                SpUtils.obtain().save("SP_KEY_USAGE_TIME_DAYS_EXCEPT_OUTER_AD", SpUtils.obtain().get("SP_KEY_USAGE_TIME_DAYS_EXCEPT_OUTER_AD", 0L) + durationMs);
            }

            // Each report goes to app_time and also to exactly one of app_new_time or
            // app_exist_time, with keys prefixed all_ or app_.
            StatisticsUtils.statisics("app_time",
                    -1,
                    usageOwner + "_sec", String.valueOf(seconds),
                    usageOwner + "_area", durationStr);

            if (UmengStatistics.isNewUser()) {
                StatisticsUtils.statisics("app_new_time",
                        -1,
                        usageOwner + "_sec", String.valueOf(seconds),
                        usageOwner + "_area", durationStr);
            } else {
                StatisticsUtils.statisics("app_exist_time",
                        -1,
                        usageOwner + "_sec", String.valueOf(seconds),
                        usageOwner + "_area", durationStr);
            }

            // Zeroing the stored time makes a later restoreAndRun find 0 and skip the report.
            durationMs = 0;
            SpUtils.obtain().save(pendingTimeKey, 0L);
        }
    }

    /**
     * 获取保存的使用时长
     */
    public static long getSavedUsageTime(boolean isAllusage) {
        if (isAllusage) {
            return SpUtils.obtain().get("SP_KEY_USAGE_TIME_DAYS", 0L);
        } else {
            return SpUtils.obtain().get("SP_KEY_USAGE_TIME_DAYS_EXCEPT_OUTER_AD", 0L);
        }
    }

    /**
     * Upper bounds are exclusive. Example: 3999 gives "1-3秒", 4000 gives "4-10秒", 60999 gives
     * "31-60秒" and 61000 gives "1-3分".
     */
    public static String formatDuration(long durationMs) {
        String durationStr;
        if (durationMs == 0) {
            durationStr = "0秒";
        } else if (durationMs < 4 * 1000) {
            durationStr = "1-3秒";
        } else if (durationMs < 11 * 1000) {
            durationStr = "4-10秒";
        } else if (durationMs < 31 * 1000) {
            durationStr = "11-30秒";
        } else if (durationMs < 61 * 1000) {
            durationStr = "31-60秒";
        } else if (durationMs < 4 * 60 * 1000) {
            durationStr = "1-3分";
        } else if (durationMs < 11 * 60 * 1000) {
            durationStr = "4-10分";
        } else if (durationMs < 31 * 60 * 1000) {
            durationStr = "11-30分";
        } else {
            durationStr = "31分~";
        }
        return durationStr;
    }

    /**
     * 清除当前记录的使用时长
     */
    public static void clearSavedUsageTime() {
        SpUtils.obtain().save("SP_KEY_USAGE_TIME_DAYS", 0L);
        SpUtils.obtain().save("SP_KEY_USAGE_TIME_DAYS_EXCEPT_OUTER_AD", 0L);
    }



}
