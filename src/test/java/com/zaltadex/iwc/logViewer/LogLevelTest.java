/*
 * Checks for every LogLevel that getEnumById, given the level's id as a string, returns that same
 * constant.
 */
package com.zaltadex.iwc.logViewer;

import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class LogLevelTest {

    @Test
    void eachLevelIsFoundAgainByTheIdThePageSendsBack() {
        for (LogLevel level : LogLevel.values()) {
            assertSame(level, LogLevel.getEnumById(String.valueOf(level.getId())));
        }
    }
}
