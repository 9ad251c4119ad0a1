/*
 * Hands out increasing ints from one shared AtomicInteger, so concurrent callers never get the
 * same value within a process.
 */
package com.mivorio.dev614087.app989995;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes that differ within one run of the app, for PendingIntents. */
final class IdGenerator {
    /**
     * The seed is at most 1048575, far below int overflow.
     */
    private static final AtomicInteger lastId = new AtomicInteger(
            (int) (System.currentTimeMillis() & 0xFFFFF));

    private IdGenerator() {
    }

    /** A request code not handed out before in this process. */
    static int nextId() {
        return lastId.incrementAndGet();
    }
}
