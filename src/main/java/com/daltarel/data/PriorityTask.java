/*
 * Tasks carry a priority, and schedule sends any runnable to ThreadPool's posting or executing
 * path depending on that number.
 */
package com.daltarel.data;

import com.ox.component.utils.thread.ThreadPool;

/**
 * A task whose priority also picks its thread: priority 1 is work that touches views and runs on the main thread;
 * higher numbers (3: file and network work) run on a background thread.
 */
public abstract class PriorityTask implements Runnable {
    public static final int PRIORITY_UI = 1;

    protected final int priority;

    public PriorityTask(int priority) {
        this.priority = priority;
    }

    public static void schedule(Runnable task, long delayMillis, int priority) {
        // The test is <=, so a priority of 0 or below also goes the main-thread way. Every
        // priority above 1, not only 3, takes the background path.
        if (priority <= PRIORITY_UI) {
            ThreadPool.postDelayed(task, delayMillis);
        } else {
            ThreadPool.executeDelayed(task, delayMillis);
        }
    }
}
