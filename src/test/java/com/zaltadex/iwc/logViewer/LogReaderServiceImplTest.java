/*
 * Feeds raw log lines to the reader with an INFO threshold and checks which entries survive and
 * what message and context they carry.
 */
package com.zaltadex.iwc.logViewer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class LogReaderServiceImplTest {

    private final LogReaderServiceImpl reader = new LogReaderServiceImpl();

    @Test
    void continuationLinesOfAnEntryBelowTheLevelStayOffTheEntryAboveIt() {
        // The stack trace lines follow a DEBUG entry that the INFO level drops. They must be
        // dropped with it rather than joined to the INFO entry above.
        List<LogResult> results = reader.getLogResults(LogLevel.INFO, true, List.of(
                "INFO  (2024-01-05T10:00:00,000+0000) [main]  com.example.Starter - Started",
                "DEBUG (2024-01-05T10:00:01,000+0000) [main]  com.example.Worker - Retrying",
                "java.lang.IllegalStateException: connection reset",
                "\tat com.example.Worker.run(Worker.java:10)"));

        assertEquals(1, results.size());
        assertEquals("Started", results.get(0).getMessage());
    }

    @Test
    void aContextPieceWithoutValueIsSkippedRatherThanFailingTheRead() {
        // The braces hold db=sales and a bare startup piece; the bare piece is ignored and sales
        // becomes the context.
        List<LogResult> results = reader.getLogResults(LogLevel.INFO, false, List.of(
                "INFO  (2024-01-05T10:00:00,000+0000) [main] {db=sales, startup} com.example.Starter - Started"));

        assertEquals(1, results.size());
        assertEquals("sales", results.get(0).getContext());
    }
}
