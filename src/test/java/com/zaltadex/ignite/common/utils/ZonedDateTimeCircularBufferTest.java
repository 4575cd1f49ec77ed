/*
 * Checks that the time-keyed buffer refuses a point one full window older than its newest point,
 * and that the refusal leaves the head and the stored content unchanged.
 */
package com.zaltadex.ignite.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ZonedDateTimeCircularBufferTest {

    @Test
    void aPointOneWholeWindowOlderThanTheHeadIsDropped() {
        // One hour at 5-minute steps keeps 12 points: the head and the 11 before it
        ZonedDateTimeCircularBuffer<String> buffer = new ZonedDateTimeCircularBuffer<>(Duration.ofHours(1), Duration.ofMinutes(5));
        ZonedDateTime head = ZonedDateTime.of(2024, 1, 1, 12, 0, 0, 0, ZoneOffset.UTC);
        buffer.put(head, "newest");

        // Sixty minutes back is twelve 5-minute steps, one step past the oldest slot that is kept,
        // so put returns false and stores nothing.
        assertFalse(buffer.put(head.minusHours(1), "too old"));
        assertEquals(head, buffer.getHead());
        assertEquals(Optional.of("newest"), buffer.getContent().get(head));
    }
}
