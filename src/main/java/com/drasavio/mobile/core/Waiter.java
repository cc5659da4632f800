package com.drasavio.mobile.core;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A one-shot rendezvous: the first value set is kept, and waiters receive it
 * or a fallback after a timeout.
 */
public final class Waiter<T> {

    private final CountDownLatch latch = new CountDownLatch(1);
    private volatile T value;

    public boolean trySet(T newValue) {
        // Locking makes check-and-set atomic: only the first value is kept; later calls return
        // false.
        synchronized (latch) {
            if (latch.getCount() == 0) return false;
            value = newValue;
            latch.countDown();
            return true;
        }
    }

    public T await(long milliseconds, T fallback) throws InterruptedException {
        // A set value wins over the fallback, even null.
        if (latch.await(milliseconds, TimeUnit.MILLISECONDS)) return value;
        return fallback;
    }
}
