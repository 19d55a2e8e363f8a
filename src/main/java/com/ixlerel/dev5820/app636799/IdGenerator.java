package com.ixlerel.dev5820.app636799;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes, a new one on each call, so no two PendingIntents share one. */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
