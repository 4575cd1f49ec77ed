/*
 * Checks that asking the real-time service for a data source for a database other than the
 * monitored one builds the source from properties that name the requested database, while the
 * running monitor's own properties keep their name. The service reaches the monitor through a
 * DatabaseManager written into a private field. The data source factory is a proxy that records
 * the database name of each properties object it receives.
 */
package com.zaltadex.iwc.core;

import static com.zaltadex.test.ProxyStubs.proxy;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.datasource.MonitoredDatabaseDataSourceFactory;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AbstractDatabaseRealTimeServiceTest {

    @Test
    void aSourceForAnotherDatabaseLeavesTheRunningMonitorsDatabaseName() throws Exception {
        MonitoredDatabaseProperties properties = new MonitoredDatabaseProperties();
        properties.setDatabaseName("SAMPLE");
        List<String> builtFor = new ArrayList<>();
        DatabaseMonitor monitor = new DatabaseMonitor() {
            @Override
            public boolean isHealthy() {
                return true;
            }

            @Override
            public boolean isRunning() {
                return true;
            }
        };
        monitor.setMonitoredDatabaseProperties(properties);
        // Every factory call is handled the same way: args[0] is cast to
        // MonitoredDatabaseProperties, its name is recorded, and null is returned as the data
        // source.
        monitor.setMonitoredDatabaseDataSourceFactory(proxy(MonitoredDatabaseDataSourceFactory.class, (method, args) -> {
            builtFor.add(((MonitoredDatabaseProperties) args[0]).getDatabaseName());
            return null;
        }));
        // Any id maps to the same monitor, so the database id 7 below needs no matching entry.
        DatabaseManager manager = new DatabaseManager() {
            @Override
            public DatabaseMonitor getDatabaseMonitorByID(Integer databaseID) {
                return monitor;
            }
        };
        AbstractDatabaseRealTimeService service = new AbstractDatabaseRealTimeService() {
        };
        // The manager is written straight into the private field of the declaring class.
        Field field = AbstractDatabaseRealTimeService.class.getDeclaredField("databaseManager");
        field.setAccessible(true);
        field.set(service, manager);
        MonitoredDatabase database = new MonitoredDatabase(null, new ManagedDatabase() {
            @Override
            public Integer getId() {
                return 7;
            }
        });

        // SALES is the requested database name, and it differs from the monitor's SAMPLE.
        service.getMonitoredDbDataSource("alice", database, "SALES");

        assertEquals(List.of("SALES"), builtFor);
        // The monitor's own properties must still name SAMPLE after the call.
        assertEquals("SAMPLE", properties.getDatabaseName());
    }
}
