package com.umeng.utils;

import com.ox.component.log.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A generic class holding a value with an initial value of null, to permit waiting
 * for the result to be set by another thread before returning the value. The setter thread should
 * call AsyncResultHolder.set() on a different thread to continue. The
 * caller can decide how long they are willing to wait for the result, and a default value to return
 * if the result is not set quickly enough to suit their needs.
 *
 */
public class AsyncResultHolder<E> {

    private final Object lock = new Object();
    private final String tag;
    private E result;
    private final CountDownLatch latch;

    /**
     * Construct an AsyncResultHolder holding a value of a specific type, which can be written to and read
     * by different threads.
     * @param tag the logging tag
     */
    public AsyncResultHolder(String tag) {
        this.tag = tag;
        // A count of 1 means the first set releases every waiting get.
        latch  = new CountDownLatch(1);
    }

    /**
     * Get the result that is in this holder, waiting for a maximum specified time for the result
     * to be set by another thread. If the result is still not set by the other thread
     * by the time the timeout elapses, the caller is unblocked and the caller gets the specified
     * defaultVal returned instead.
     * @param defaultVal The default value to return if the result is still not set when the timeout elapses.
     * @param timeoutMilliseconds The maximum time to wait in milliseconds for another thread to set this. Upon
     *                timeout, the default value is returned.
     * @return the result (fetched or default) that the caller should use going forward.
     */
    public E get(E defaultVal, long timeoutMilliseconds) {

        E retval = defaultVal;
        try {
            // await returns false on timeout, leaving defaultVal. When it returns true, the
            // countDown in set guarantees the written result is visible here.
            if(latch.await(timeoutMilliseconds, TimeUnit.MILLISECONDS)){
                retval = result;
            }
        } catch (InterruptedException e) {
            // An interrupted wait also returns defaultVal.
            Logger.warn(tag, "get() : Interrupted after " + timeoutMilliseconds + " ms");
        }

        return retval;
    }

    /**
     * To be called by the setter thread, sets the result associated with this AsyncResultHolder
     * and unblocks the waiting thread. Only the first call has an effect; later calls are ignored.
     * @param val the result to hand to the waiting thread
     */
    public void set(E val) {
        // The lock makes the check and countDown atomic, so two concurrent setters cannot both
        // write result.
        synchronized(lock) {
            if (latch.getCount() > 0) {
                result = val;
                latch.countDown();
            }
        }
    }
}
