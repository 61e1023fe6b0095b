/*
 * Queues delayed main-thread work on one Handler per page, and clears that Handler's queue when
 * the page's view is torn down.
 */
package com.calculator.calculatorplus.app;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

/**
 * Base of the app's pages: a support Fragment that can run work on the main thread after a delay.
 */
public class BaseFragment extends Fragment {

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Runs the task on the main thread after delayMs, unless the page's view is destroyed first.
     */
    public void postDelayed(Runnable task, long delayMs) {
        handler.postDelayed(task, delayMs);
    }

    @Override
    public void onDestroyView() {
        // A null token matches everything, so every task queued through postDelayed is dropped
        // before the view goes away.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
