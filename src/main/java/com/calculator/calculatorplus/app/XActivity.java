/*
 * Gives each activity one main-thread Handler for delayed tasks through runDelayed, and empties
 * that Handler's queue in onDestroy.
 */
package com.calculator.calculatorplus.app;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's activities: an AppCompatActivity that can run work on its main thread after a
 * delay.
 */
public class XActivity extends AppCompatActivity {

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Runs the task on the main thread after delayMs, unless the activity is destroyed first.
     */
    public void runDelayed(Runnable task, long delayMs) {
        handler.postDelayed(task, delayMs);
    }

    @Override
    protected void onDestroy() {
        // The null token removes every pending task and message of this Handler, so none runs
        // after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
