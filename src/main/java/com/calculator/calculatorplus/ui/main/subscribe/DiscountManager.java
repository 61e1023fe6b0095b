/*
 * Keeps the discount window as a start timestamp in AppSettings and the retention page's
 * visibility as in-memory state on a lazily created singleton. updateCountDown needs both, so
 * setDetentionVisible(true) must come first for the window to start, while isDiscountActive reads
 * only the stored timestamp.
 */
package com.calculator.calculatorplus.ui.main.subscribe;

import com.calculator.calculatorplus.prefs.AppSettings;

/**
 * The 10%-off discount: showing the retention page starts it, and it lasts 24 hours from then.
 */
public class DiscountManager {

    private static final long DURATION = 24 * 60 * 60 * 1000L;

    private static DiscountManager instance;

    private boolean detentionVisible;

    /** Told when the retention page closes. */
    public interface DetentionCallback {
        void onFinish();
    }

    public static DiscountManager getInstance() {
        if (instance == null) {
            instance = new DiscountManager();
        }
        return instance;
    }

    public boolean isDiscountActive() {
        long start = AppSettings.getDiscountStartTime();
        long now = System.currentTimeMillis();
        // A start of 0 means never started, and a start later than now also counts as inactive;
        // with start 1,000 the window holds for now from 1,000 up to 86,401,000, exclusive.
        return start > 0 && now >= start && now < start + DURATION;
    }

    public void setDetentionVisible(boolean visible) {
        detentionVisible = visible;
    }

    /** While the retention page shows, starts the discount's 24 hours unless they are already running. */
    public void updateCountDown() {
        if (detentionVisible && !isDiscountActive()) {
            AppSettings.setDiscountStartTime(System.currentTimeMillis());
        }
    }
}
