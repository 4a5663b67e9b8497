package net.rendavo.cheikhabdelhamidkichk;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes. Each call gives a fresh code, since a reused code with
 * flags 0 would bring back an older intent's extras.
 */
public final class RequestCodes {
    /**
     * Seeded from the clock, so a new process starts away from the codes of an earlier run.
     */
    private static final AtomicInteger NEXT = new AtomicInteger((int) System.currentTimeMillis());

    private RequestCodes() {
    }

    public static int next() {
        // Past Integer.MAX_VALUE this wraps to negative values; codes stay distinct for 2^32
        // calls.
        return NEXT.getAndIncrement();
    }
}
