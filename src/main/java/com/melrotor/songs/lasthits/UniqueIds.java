package com.melrotor.songs.lasthits;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that no earlier call has handed out, in this run or (being seeded from the clock)
 * an earlier one.
 */
final class UniqueIds {
    private static final AtomicInteger nextId = new AtomicInteger((int) ((System.currentTimeMillis() / 1000) & 0x3fffffff));

    private UniqueIds() {
    }

    static int next() {
        return nextId.incrementAndGet();
    }
}
