/*
 * Schedules two PriorityTask jobs, one at priority 1 with a 500 ms delay and one at priority 3
 * with none. Each job records the thread it ran on. The background job is awaited on a latch, and
 * the delayed one is run by stepping the main looper clock to just before and then exactly at its
 * delay.
 */
package com.daltarel.data;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PriorityTaskTest {

    @Test
    public void viewWorkRunsOnTheMainThreadAfterItsDelayAndFileWorkInTheBackground() throws Exception {
        Thread[] ran = new Thread[2];
        // The latch's countDown and await also make the background job's write to ran[1] visible
        // to this thread.
        CountDownLatch background = new CountDownLatch(1);

        PriorityTask.schedule(() -> ran[0] = Thread.currentThread(), 500L, 1);
        PriorityTask.schedule(() -> {
            ran[1] = Thread.currentThread();
            background.countDown();
        }, 0L, 3);

        assertTrue(background.await(5, TimeUnit.SECONDS));
        assertNotSame(Looper.getMainLooper().getThread(), ran[1]);
        // At 499 ms the delayed job has not run, and one more millisecond runs it on the main
        // thread, so the delay is exact.
        shadowOf(Looper.getMainLooper()).idleFor(499, TimeUnit.MILLISECONDS);
        assertNull(ran[0]);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);
        assertSame(Looper.getMainLooper().getThread(), ran[0]);
    }
}
