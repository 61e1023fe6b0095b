/*
 * Exposes app settings and counters as static getters and setters over the "global"
 * SharedPreferences file, reached through PrefsStore.getGlobal() on each call. Each getter reads
 * one key and supplies a default when the key is absent, so callers always get a value. Each
 * setter writes one key and applies it. Several int and long getters use -1 as the unset value,
 * and the increment methods and the twenty-off window check rely on that value.
 */
package com.calculator.calculatorplus.prefs;

import com.calculator.calculatorplus.util.text.TextUtil;

public class AppSettings {

    /**
     * Set only by checkAndClearFirstStart, and false until that method runs in this process.
     */
    private static boolean firstStart = false;

    /**
     * Reads IS_APP_FIRST_START into firstStart, with true as the default when the key was never
     * written, and then stores false. Only the first call against a fresh preferences file yields
     * true, and a second call in the same process overwrites firstStart with false.
     */
    public static void checkAndClearFirstStart() {
        firstStart = PrefsStore.getGlobal().getBoolean("IS_APP_FIRST_START", true);
        PrefsStore.getGlobal().putBoolean("IS_APP_FIRST_START", false);
    }

    public static void setInitDbDataSuccess(boolean flag) {
        PrefsStore.getGlobal().putBoolean("INIT_DB_DATA_SUCCESS", flag);
    }

    /**
     * Returns -1 until a time has been stored.
     */
    public static long getFirstInTimeOfDay() {
        return PrefsStore.getGlobal().getLongOrMinusOne("FIRST_IN_TIME_OF_DAY");
    }

    public static void setFirstInTimeOfDay(long time) {
        PrefsStore.getGlobal().putLong("FIRST_IN_TIME_OF_DAY", time);
    }

    public static int getOpenAppCountPerDay() {
        return PrefsStore.getGlobal().getInt("OPEN_APP_CNT_PER_DAY", 0);
    }

    public static void setOpenAppCountPerDay(int count) {
        PrefsStore.getGlobal().putInt("OPEN_APP_CNT_PER_DAY", count);
    }

    public static int getCalculateTime() {
        return PrefsStore.getGlobal().getInt("CALCULATE_TIME", 0);
    }

    public static void setCalculateTime(int count) {
        PrefsStore.getGlobal().putInt("CALCULATE_TIME", count);
    }

    public static boolean isDegree() {
        return PrefsStore.getGlobal().getBoolean("IS_DEGREE", false);
    }

    public static void setDegree(boolean flag) {
        PrefsStore.getGlobal().putBoolean("IS_DEGREE", flag);
    }

    public static void setDecimalStyle(String style) {
        PrefsStore.getGlobal().putString("DECIMAL_STYLE", style);
    }

    /**
     * Falls back to TextUtil.DOT_SYMBOL when no style has been saved.
     */
    public static String getDecimalStyle() {
        return PrefsStore.getGlobal().getStringOr("DECIMAL_STYLE", TextUtil.DOT_SYMBOL);
    }

    public static void setVibrate(boolean isVibrate) {
        PrefsStore.getGlobal().putBoolean("IS_VIBRATE", isVibrate);
    }

    public static boolean isVibrate() {
        return PrefsStore.getGlobal().getBoolean("IS_VIBRATE", false);
    }

    public static void setShowMemoryButton(boolean show) {
        PrefsStore.getGlobal().putBoolean("IS_SHOW_MEMORY_BUTTON", show);
    }

    public static boolean isShowMemoryButton() {
        return PrefsStore.getGlobal().getBoolean("IS_SHOW_MEMORY_BUTTON", false);
    }

    public static void setGestureGuidanceCount(int count) {
        PrefsStore.getGlobal().putInt("GESTURE_GUIDANCE_COUNT", count);
    }

    public static int getGestureGuidanceCount() {
        return PrefsStore.getGlobal().getInt("GESTURE_GUIDANCE_COUNT", 0);
    }

    /**
     * MEMORY_COUNT is kept as a string rather than an int, so callers must parse it themselves.
     */
    public static void setMemoryCount(String str) {
        PrefsStore.getGlobal().putString("MEMORY_COUNT", str);
    }

    public static String getMemoryCount() {
        return PrefsStore.getGlobal().getStringOr("MEMORY_COUNT", "");
    }

    public static void setMathscanPayedScanTimes(int times) {
        PrefsStore.getGlobal().putInt("MATHSCAN_PAYED_SCANTIMES", times);
    }

    /**
     * Returns -1 when the key was never written. TrialManager stores its packed purchase state and
     * scan count here, so the value can be negative or far larger than any real number of scans.
     */
    public static int getMathscanPayedScanTimes() {
        return PrefsStore.getGlobal().getIntOrMinusOne("MATHSCAN_PAYED_SCANTIMES");
    }

    /**
     * Reads with a -1 default, so the first call on a fresh preferences file stores 0 rather than
     * 1. Later calls add one, so 5 becomes 6.
     */
    public static void incrementScanSuccessTimes() {
        int times = getScanSuccessTimes();
        // Wraps to 0 once the stored value reaches Integer.MAX_VALUE - 1, so the increment below
        // never overflows into a negative count.
        if (times < Integer.MAX_VALUE - 1) {
            ++times;
        } else {
            times = 0;
        }
        PrefsStore.getGlobal().putInt("SCAN_SUCCESSFULLY_TIMES", times);
    }

    public static int getScanSuccessTimes() {
        return PrefsStore.getGlobal().getIntOrMinusOne("SCAN_SUCCESSFULLY_TIMES");
    }

    /**
     * Uses the same read, wrap and store steps as incrementScanSuccessTimes, on the
     * SOLVE_SUCCESSFULLY_TIMES key, so the first call also stores 0.
     */
    public static void incrementSolveSuccessTimes() {
        int times = getSolveSuccessTimes();
        if (times < Integer.MAX_VALUE - 1) {
            ++times;
        } else {
            times = 0;
        }
        PrefsStore.getGlobal().putInt("SOLVE_SUCCESSFULLY_TIMES", times);
    }

    public static int getSolveSuccessTimes() {
        return PrefsStore.getGlobal().getIntOrMinusOne("SOLVE_SUCCESSFULLY_TIMES");
    }

    /**
     * Uses the same read, wrap and store steps as incrementScanSuccessTimes, on the
     * TAKE_PICTURE_TIMES key.
     */
    public static void incrementTakePictureTimes() {
        int times = getTakePictureTimes();
        if (times < Integer.MAX_VALUE - 1) {
            ++times;
        } else {
            times = 0;
        }
        PrefsStore.getGlobal().putInt("TAKE_PICTURE_TIMES", times);
    }

    public static int getTakePictureTimes() {
        return PrefsStore.getGlobal().getIntOrMinusOne("TAKE_PICTURE_TIMES");
    }

    public static void setPhotoScanGuidanceCount(int count) {
        PrefsStore.getGlobal().putInt("PHOTO_SCAN_GUIDANCE_COUNT", count);
    }

    public static int getPhotoScanGuidanceCount() {
        return PrefsStore.getGlobal().getInt("PHOTO_SCAN_GUIDANCE_COUNT", 0);
    }

    public static void setShowRedPoint(boolean show) {
        PrefsStore.getGlobal().putBoolean("IS_SHOW_RED_POINT", show);
    }

    /**
     * Defaults to true, unlike most flags here, so the red point shows until something stores
     * false.
     */
    public static boolean isShowRedPoint() {
        return PrefsStore.getGlobal().getBoolean("IS_SHOW_RED_POINT", true);
    }

    public static boolean isFirstStatisticPurchase() {
        return PrefsStore.getGlobal().getBoolean("IS_FIRST_STATISTIC_PURCHASE", false);
    }

    public static void setFirstStatisticPurchase(boolean first) {
        PrefsStore.getGlobal().putBoolean("IS_FIRST_STATISTIC_PURCHASE", first);
    }

    // The subscription pages' settings.

    /**
     * Returns -1 when the 20%-off offer never started.
     */
    public static long getTwentyOffStartTime() {
        return PrefsStore.getGlobal().getLongOrMinusOne("TWENTY_OFF_START_TIME");
    }

    /**
     * The 20%-off offer lasts 24 hours from its start time.
     */
    public static boolean isTwentyOffActive() {
        // The window is 24 * 60 * 60 * 1000 = 86,400,000 ms. The check start > 0 rejects the -1
        // unset value, and now >= start rejects a start time in the future. For example, start =
        // 1,000 is active for now from 1,000 through 86,400,999 and inactive from 86,401,000.
        long start = getTwentyOffStartTime();
        long now = System.currentTimeMillis();
        return start > 0 && now >= start && now < start + 24 * 60 * 60 * 1000L;
    }

    /**
     * Returns -1 when the discount never started. DiscountManager starts it.
     */
    public static long getDiscountStartTime() {
        return PrefsStore.getGlobal().getLongOrMinusOne("DISCOUNT_START_TIME");
    }

    /**
     * Overwrites the value getDiscountStartTime reads, so storing -1 makes the discount read as
     * never started again.
     */
    public static void setDiscountStartTime(long time) {
        PrefsStore.getGlobal().putLong("DISCOUNT_START_TIME", time);
    }

    public static int getDiscountShowCount() {
        return PrefsStore.getGlobal().getInt("DISCOUNT_SHOW_COUNT", 0);
    }

    public static void setDiscountShowCount(int count) {
        PrefsStore.getGlobal().putInt("DISCOUNT_SHOW_COUNT", count);
    }

    /**
     * The number of subscription purchases seen.
     */
    public static int getPurchaseCount() {
        return PrefsStore.getGlobal().getInt("SVIP_PURCHASE_COUNT", 0);
    }

    public static void setPurchaseCount(int count) {
        PrefsStore.getGlobal().putInt("SVIP_PURCHASE_COUNT", count);
    }

    /**
     * Stamps the current wall-clock time in milliseconds and overwrites any earlier stamp, so each
     * call moves the recorded first-purchase time.
     */
    public static void onFirstPurchase() {
        PrefsStore.getGlobal().putLong("FIRST_SVIP_PURCHASE_TIME", System.currentTimeMillis());
    }

    /**
     * The number of scan purchases seen.
     */
    public static int getScanCount() {
        return PrefsStore.getGlobal().getInt("SCAN_PURCHASE_COUNT", 0);
    }

    public static void setScanCount(int count) {
        PrefsStore.getGlobal().putInt("SCAN_PURCHASE_COUNT", count);
    }

    /**
     * Overwrites FIRST_SCAN_PURCHASE_TIME on every call, in the same way as onFirstPurchase.
     */
    public static void onFirstScanPurchased() {
        PrefsStore.getGlobal().putLong("FIRST_SCAN_PURCHASE_TIME", System.currentTimeMillis());
    }
}
