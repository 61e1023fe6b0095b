/*
 * Base class for background tasks, plus shared executors sized from the CPU count found at class
 * load. Results and progress come back through INTERNAL_HANDLER: message what 1 delivers a single
 * result to finish, which calls onCancelled or onPostExecute depending on the cancelled flag and
 * then marks the task FINISHED; what 2 forwards progress to onProgressUpdate. TaskSerialExecutor
 * runs submitted runnables one at a time on THREAD_POOL_EXECUTOR by chaining each one's completion
 * to the next.
 */
package com.calculator.calculatorplus.util;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public abstract class AsyncTask<Params, Progress, Result> {
    /**
     * Stays 1 if the static block below fails, for example when listFiles returns null and the
     * length read throws.
     */
    public static int cpuCount = 1;

    static {
        // Counts directory entries named "cpu" followed by exactly one digit; for example cpu0 to
        // cpu3 give 4.
        try {
            File cpuInfoDir = new File("/sys/devices/system/cpu/");
            if (cpuInfoDir != null) {
                cpuCount = cpuInfoDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return Pattern.matches("cpu[0-9]", pathname.getName());
                    }
                }).length;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + counter.getAndIncrement());
        }
    };

    /**
     * A bounded queue of 10: the pool grows past its 5 core threads only once the queue is full.
     * Once 128 threads are busy and the queue is full, DiscardOldestPolicy drops the
     * longest-waiting queued task to admit the new one.
     */
    private static final BlockingQueue<Runnable> POOL_WORK_QUEUE =
            new LinkedBlockingQueue<Runnable>(10);

    public static final Executor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(5, 128, 1,
            TimeUnit.SECONDS, POOL_WORK_QUEUE, THREAD_FACTORY, new ThreadPoolExecutor.DiscardOldestPolicy());

    public static final Executor SERIAL_EXECUTOR = SdkVersion.isHoneycombOrLater()
            ? new TaskSerialExecutor() : Executors.newSingleThreadExecutor(THREAD_FACTORY);

    /**
     * With cpuCount 4, each of these fixed pools has 5 threads. FIXED_POOL_EXECUTOR and
     * CPU_POOL_EXECUTOR are separate pools that share the thread-naming counter.
     */
    public static final Executor FIXED_POOL_EXECUTOR = Executors.newFixedThreadPool(cpuCount + 1, THREAD_FACTORY);

    public static final Executor CPU_POOL_EXECUTOR = Executors.newFixedThreadPool(cpuCount + 1, THREAD_FACTORY);

    /**
     * Built during class initialization with Handler's no-argument constructor, so it binds to the
     * Looper of the thread that first loads this class; that thread must have a Looper.
     */
    private static final InternalHandler INTERNAL_HANDLER = new InternalHandler();

    private static volatile Executor sDefaultExecutor = FIXED_POOL_EXECUTOR;

    public enum Status {
        /**
         * Indicates that the task has not been executed yet.
         */
        PENDING,
        /**
         * Indicates that the task is running.
         */
        RUNNING,
        /**
         * Indicates that {@link #onPostExecute(Object)} has finished.
         */
        FINISHED,
    }

    /**
     * Not assigned to PENDING here, so it stays null until something sets it; finish always sets
     * FINISHED.
     */
    private volatile Status status;
    private AtomicBoolean cancelled = new AtomicBoolean();

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    /**
     * The default forwards to the no-argument onCancelled, so subclasses may override either one.
     */
    protected void onCancelled(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * Runs on the handler's thread. The cancelled flag is read at delivery time, so a cancel that
     * lands before delivery suppresses onPostExecute.
     */
    private void finish(Result result) {
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }
        status = Status.FINISHED;
    }

    private static class InternalHandler extends Handler {
        @SuppressWarnings({"unchecked"})
        @Override
        public void handleMessage(Message msg) {
            // msg.obj must be a TaskResult whose task is set and, for what 1, whose data holds at
            // least one element.
            TaskResult result = (TaskResult) msg.obj;
            switch (msg.what) {
                case 1:
                    // There is only one result
                    result.task.finish(result.data[0]);
                    break;
                case 2:
                    result.task.onProgressUpdate(result.data);
                    break;
            }
        }
    }

    private static class TaskResult<Data> {
        AsyncTask task;
        Data[] data;
    }

    @TargetApi(11)
    private static class TaskSerialExecutor implements Executor {
        final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
        Runnable active;

        /**
         * Each runnable is wrapped so its completion, even by exception, triggers scheduleNext;
         * only the first submission into an idle executor starts the chain directly.
         */
        public synchronized void execute(final Runnable r) {
            tasks.offer(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            if (active == null) {
                scheduleNext();
            }
        }

        /**
         * Clears active to null when the deque is empty, which lets the next execute call restart
         * the chain.
         */
        protected synchronized void scheduleNext() {
            if ((active = tasks.poll()) != null) {
                THREAD_POOL_EXECUTOR.execute(active);
            }
        }
    }
}
