/*
 * Checks that IOStatsSQL derives read and write throughput from the change in byte counters
 * between a previous sample and the current one over the time between them.
 */
package com.zaltadex.idc.iostats.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

class IOStatsSQLTest {

    /**
     * Sets every count and time to the same value and both byte counters to the same value, so
     * read and write throughput should come out equal.
     */
    private static IOStatsSQL stat(ZonedDateTime time, long count, long bytes) {
        IOStatsSQL s = new IOStatsSQL();
        s.setCollectionTime(time);
        s.setCollectionMinute(Timestamp.from(time.toInstant()));
        s.setNumOfReads(count);
        s.setNumOfWrites(count);
        s.setReadTime(count);
        s.setWriteTime(count);
        s.setNumOfBytesRead(bytes);
        s.setNumOfBytesWritten(bytes);
        return s;
    }

    @Test
    void throughputIsTheBytesOfTheInterval() {
        // The current sample is taken 4 seconds after t0, which gives the interval length.
        ZonedDateTime t0 = ZonedDateTime.parse("2024-01-01T10:00:00Z");
        IOStatsSQL current = stat(t0.plusSeconds(4), 2000, 512_000 + 8_192_000);
        // Linking the previous sample gives the delta: (512,000 + 8,192,000) − 512,000 = 8,192,000
        // bytes; 8,192,000 / 4 s = 2,048,000 bytes per second, and 2,048,000 / 1,048,576 =
        // 1.953125.
        current.setPreviousIOStats(stat(t0, 1000, 512_000));

        // 8,192,000 bytes over 4 s
        assertEquals(1.953125, current.getReadThroughput(), 1e-9);
        // The write side uses the same delta and the same interval as the read side.
        assertEquals(1.953125, current.getWriteThroughput(), 1e-9);
    }
}
