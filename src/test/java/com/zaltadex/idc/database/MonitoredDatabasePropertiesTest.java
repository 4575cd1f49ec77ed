package com.zaltadex.idc.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MonitoredDatabasePropertiesTest {

    @Test
    void quickPollIntervalInSecondsIsGivenInMilliseconds() {
        MonitoredDatabaseProperties properties = new MonitoredDatabaseProperties();
        // The interval is set in seconds and read in milliseconds, so 5 gives 5000.
        properties.setQuickPollInterval(1);
        assertEquals(1000, properties.getQuickPollIntervalMillis());

        properties.setQuickPollInterval(5);
        assertEquals(5000, properties.getQuickPollIntervalMillis());
    }
}
