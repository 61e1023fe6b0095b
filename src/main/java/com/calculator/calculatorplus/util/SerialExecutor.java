/*
 * A process-wide executor that runs submitted runnables strictly one at a time, in submission
 * order, on a shared pool sized from the CPU count. Each runnable is wrapped so that its
 * completion schedules the next queued one; cancelAll drops pending work but lets the running task
 * finish. All methods synchronize on the single instance.
 */
package com.calculator.calculatorplus.util;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SerialExecutor implements Executor {
    final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
    Runnable active;
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Between 2 and 4 threads. For example, 8 CPUs give min(7, 4) = 4, and 2 CPUs give min(1, 4) =
     * 1, raised to 2.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    /**
     * For example, 8 CPUs allow up to 17 threads.
     */
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE = 30;

    private static final BlockingQueue<Runnable> POOL_QUEUE = new LinkedBlockingQueue<Runnable>(128);

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + counter.getAndIncrement());
        }
    };

    public static final Executor THREAD_POOL_EXECUTOR;

    static {
        // No rejection handler is given, so the default policy throws when the 128-slot queue is
        // full and all threads are busy.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                TimeUnit.SECONDS, POOL_QUEUE, THREAD_FACTORY);
        // Core threads also exit after 30 idle seconds, so an idle pool holds no threads.
        executor.allowCoreThreadTimeOut(true);
        THREAD_POOL_EXECUTOR = executor;
    }

    private SerialExecutor() {
    }

    public static SerialExecutor getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Only the first submission into an idle executor starts work directly; later ones wait in
     * tasks until the running one finishes.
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

    protected synchronized void scheduleNext() {
        if ((active = tasks.poll()) != null) {
            THREAD_POOL_EXECUTOR.execute(active);
        }
    }

    /**
     * The running task is not interrupted; when it finishes, scheduleNext finds the deque empty
     * and sets active to null.
     */
    public synchronized void cancelAll() {
        if (!tasks.isEmpty()) {
            tasks.clear();
        }
    }

    /**
     * The holder class defers creating the instance until getInstance first runs, relying on the
     * JVM's thread-safe class initialization.
     */
    private static class SingletonHolder {
        private static SerialExecutor INSTANCE = new SerialExecutor();
    }
}
