// Stand-in for the in-house base library's thread pool (com.ox.component.utils.thread), which is not served: post*
// runs on the main thread, execute* on background threads.
package com.ox.component.utils.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ThreadPool {

    private static final ScheduledExecutorService BACKGROUND = Executors.newScheduledThreadPool(2, r -> {
        Thread thread = new Thread(r, "ThreadPool");
        thread.setDaemon(true);
        return thread;
    });

    public static void post(Runnable task) {
        postDelayed(task, 0);
    }

    public static void postDelayed(Runnable task, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
    }

    public static void execute(Runnable task) {
        BACKGROUND.execute(task);
    }

    public static void executeDelayed(Runnable task, long delayMillis) {
        BACKGROUND.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }
}
