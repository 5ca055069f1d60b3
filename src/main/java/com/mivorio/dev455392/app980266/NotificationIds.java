package com.mivorio.dev455392.app980266;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes and notification ids that are unique in this process
 */
public final class NotificationIds {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private NotificationIds() {
    }

    public static int nextId() {
        // Ids start at 1001 and only grow, so two callers never get the same id.
        return lastId.incrementAndGet();
    }
}
