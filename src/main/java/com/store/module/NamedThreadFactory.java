/*
 * Creates the task executor's threads with names that carry a shared counter, so they are numbered
 * #1, #2 and so on in creation order.
 */
package com.store.module;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

class NamedThreadFactory implements ThreadFactory {
    final TaskExecutor owner;
    private final AtomicInteger threadCount;

    NamedThreadFactory(TaskExecutor owner) {
        this.owner = owner;
        // getAndIncrement is atomic, so concurrent calls never give two threads the same number.
        this.threadCount = new AtomicInteger(1);
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, "StoreNetUtil Runnable #" + this.threadCount.getAndIncrement());
    }
}
