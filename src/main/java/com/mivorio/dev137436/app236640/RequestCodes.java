package com.mivorio.dev137436.app236640;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new code, so two PendingIntents for equal
 * intents do not replace each other.
 */
public class RequestCodes {
    // The count starts from the clock: PendingIntents made by an earlier run of the process may
    // still be held by the system, and reusing one of their codes would return the old extras.
    private static final AtomicInteger last = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    public static int next() {
        // The increment is atomic, so concurrent callers always get distinct codes. Past
        // Integer.MAX_VALUE it wraps to negative values.
        return last.incrementAndGet();
    }
}
