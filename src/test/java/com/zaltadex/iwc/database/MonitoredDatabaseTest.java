/*
 * Tests two answers of MonitoredDatabase, each built on an anonymous ManagedDatabase that
 * overrides only what its case reads. The first is the storage summary check over an interval in
 * which only trend data was published. The second is the type display when version display,
 * version and edition are all null.
 */
package com.zaltadex.iwc.database;

import static com.zaltadex.test.ProxyStubs.proxy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.database.DatabaseType;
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
        // The stub's handler yields true for getTrendDataPublishedInInterval and false for every
        // other call, so only trend data counts as published.
        managedDatabase.setTrendReportingDao(proxy(TrendReportingDao.class,
                (method, args) -> "getTrendDataPublishedInInterval".equals(method)));
        MonitoredDatabase database = new MonitoredDatabase(null, managedDatabase);

        // The interval runs from 0 to 3,600,000 ms, the first hour after the epoch.
        assertFalse(database.storageDataSummarizedInInterval(0L, 3600000L));
    }

    @Test
    void typeDisplayFallsBackToTheTypeNameWhenTheDatabaseHasNoVersion() {
        ManagedDatabase managedDatabase = new ManagedDatabase() {
            @Override
            public String getVersionDisplay() {
                return null;
            }

            @Override
            public DatabaseVersion getDatabaseVersion() {
                return null;
            }

            @Override
            public String getEditionString() {
                return null;
            }

            @Override
            public DatabaseType getDatabaseType() {
                return DatabaseType.MARIADB;
            }
        };

        // With every version source null, the expected text is the database type's own display
        // name.
        assertEquals(DatabaseType.MARIADB.getDisplayName(),
                new MonitoredDatabase(null, managedDatabase).getTypeDisplayString());
    }
}
