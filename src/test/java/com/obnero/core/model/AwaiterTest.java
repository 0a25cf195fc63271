/*
 * Checks that Awaiter.awaitUntil returns true once the predicate on the given state holds, and
 * false when it never holds within the limits.
 */
package com.obnero.core.model;

import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class AwaiterTest {

    @Test
    public void trueOnceConditionHoldsFalseAfterTimeout() {
        assertTrue(Awaiter.awaitUntil(counter -> counter.incrementAndGet() >= 3, new AtomicInteger(), 2, 10));
        assertFalse(Awaiter.awaitUntil(counter -> false, new AtomicInteger(), 0, 100));
    }
}
