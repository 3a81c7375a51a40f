/*
 * Hands out increasing ints from a process-wide atomic counter, so concurrent callers never share
 * one; the first is 1.
 */
package com.mivorio.dev842139.app1005919;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Numbers unique within the process, for request codes.
 */
final class IdGenerator {
    private static final AtomicInteger LAST = new AtomicInteger();

    private IdGenerator() {
    }

    static int nextId() {
        return LAST.incrementAndGet();
    }
}
