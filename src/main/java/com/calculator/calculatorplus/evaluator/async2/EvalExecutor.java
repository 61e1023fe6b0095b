/*
 * Base class for asynchronous evaluators that keeps the config and result callback for subclasses.
 * It also owns one static thread pool that all subclasses share. The pool size follows the CPU
 * count: with 4 CPUs it keeps 5 core threads and grows to 9. Up to 128 tasks can wait in the
 * queue, and the pool's default policy rejects any task beyond that with an exception.
 */
package com.calculator.calculatorplus.evaluator.async2;

import com.calculator.calculatorplus.evaluator.EvalConfig;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 异步计算任务的执行者
 */
public abstract class EvalExecutor {

    protected ResultCallback resultCallback;
    protected EvalConfig config;
    public static final int cpuCount = Runtime.getRuntime().availableProcessors();
    public static final int corePoolSize = cpuCount + 1;
    public static final int maxPoolSize = cpuCount * 2 + 1;
    public static final BlockingQueue<Runnable> workQueue =
            new LinkedBlockingQueue<>(128);
    public static final ThreadFactory threadFactory = new ThreadFactory() {
        private final ThreadGroup group = new ThreadGroup("threadGroup");

        @Override
        public Thread newThread(Runnable runnable) {
            // Each thread asks for a 500000-byte stack for deep recursive evaluation, and all
            // threads share one name and one group.
            return new Thread(group, runnable, "Calculus Thread", 500000);
        }
    };

    public static Executor executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 1,
            TimeUnit.SECONDS, workQueue, threadFactory);

    public EvalExecutor(EvalConfig config, ResultCallback callback) {
        this.config = config;
        this.resultCallback = callback;
    }

    /**
     * shutdownNow interrupts running tasks and empties the shared queue. The new pool then reuses
     * that queue with the same sizes.
     */
    public static void resetExecutor() {
        if (executor instanceof ThreadPoolExecutor) {
            ((ThreadPoolExecutor) executor).shutdownNow();
            executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 1,
                    TimeUnit.SECONDS, workQueue, threadFactory);
        }
    }

    public interface ResultCallback {
        void onResult(ArrayList<String> results);

        void onError(Exception e);
    }
}
