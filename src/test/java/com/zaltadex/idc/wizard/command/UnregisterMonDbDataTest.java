/*
 * Checks that unregistration properties built from a SQL Server database with a named instance
 * take the server name from the instance name rather than the host, and the machine name from the
 * stored machine name.
 */
package com.zaltadex.idc.wizard.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseUnregistrationProperties;
import com.zaltadex.ignite.common.database.DatabaseType;

import org.junit.jupiter.api.Test;

class UnregisterMonDbDataTest {

    @Test
    void unregistrationPropertiesKeepTheNamedInstanceAndMachine() {
        MonitoredDatabaseProperties database = new MonitoredDatabaseProperties();
        // The type is set through its string form.
        database.setDatabaseTypeString(DatabaseType.SQLSERVER.toString());
        database.setName("Sales");
        database.setHost("dbhost");
        database.setPort("1433");
        database.setInstanceName("SQL2");
        database.setMachineName("DBMACHINE");
        UnregisterMonDbData data = new UnregisterMonDbData();
        data.setDatabase(database);

        // The flag is false, and the assertions cover only the server name and the machine name.
        MonitoredDatabaseUnregistrationProperties properties = data.getMonitoredDatabaseUnregistrationProperties(false);

        assertEquals("SQL2", properties.getServerName());
        assertEquals("DBMACHINE", properties.getMachineName());
    }
}
