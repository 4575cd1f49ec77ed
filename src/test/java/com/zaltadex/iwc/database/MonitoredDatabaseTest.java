package com.zaltadex.iwc.database;

import static com.zaltadex.test.ProxyStubs.proxy;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zaltadex.iwc.core.ManagedDatabase;
import com.zaltadex.iwc.database.dao.TrendReportingDao;

import org.junit.jupiter.api.Test;

class MonitoredDatabaseTest {

    @Test
    void storageDataIsNotSummarizedWhenOnlyTrendDataWasPublished() {
        ManagedDatabase managedDatabase = new ManagedDatabase() {
            @Override
            public Integer getId() {
                return 7;
            }
        };
        managedDatabase.setTrendReportingDao(proxy(TrendReportingDao.class,
                (method, args) -> "getTrendDataPublishedInInterval".equals(method)));
        MonitoredDatabase database = new MonitoredDatabase(null, managedDatabase);

        assertFalse(database.storageDataSummarizedInInterval(0L, 3600000L));
    }
}
