package com.torroren.naraseehagatha;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one each call so no pending intent replaces another. */
public final class RequestCodeGenerator {

    /**
     * Codes start at 1000 and are unique across threads. They start again on a new process, so
     * they are unique only within one run.
     */
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
