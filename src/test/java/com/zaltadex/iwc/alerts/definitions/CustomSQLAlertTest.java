/*
 * Checks that the custom SQL alert puts the database name in place of the #DBLINK# placeholder
 * literally, even when the name contains a dollar sign.
 */
package com.zaltadex.iwc.alerts.definitions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.alerts.DatabaseAlert;
import com.zaltadex.iwc.alerts.ManagedAlert;
import com.zaltadex.iwc.core.ManagedDatabase;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

class CustomSQLAlertTest {

    @Test
    void databaseNameWithDollarSignIsPutIntoTheSqlAsItIs() throws Exception {
        MonitoredDatabase database = new MonitoredDatabase(null, new ManagedDatabase() {
            @Override
            public Integer getId() {
                return 5;
            }

            @Override
            public String getName() {
                // In Java regex replacement strings a dollar sign starts a group reference, so
                // this name exposes any regex-based substitution.
                return "PAY$ROLL";
            }

            @Override
            public DatabaseType getDatabaseType() {
                return DatabaseType.ORACLE;
            }
        });
        ManagedAlert alert = new ManagedAlert();
        alert.setId("7");
        // V$SESSION also holds a dollar sign and must stay unchanged, because only the placeholder
        // is replaced.
        alert.addUserParameter("SQL", "select count(*) from V$SESSION where SCHEMANAME = '#DBLINK#'");
        CustomSQLAlert task = new CustomSQLAlert();
        task.setDatabaseAlert(new DatabaseAlert(alert, database));

        // getAlertSQL is private and takes no parameters, so it is looked up and opened by
        // reflection.
        Method getAlertSQL = CustomSQLAlert.class.getDeclaredMethod("getAlertSQL");
        getAlertSQL.setAccessible(true);

        assertEquals("select count(*) from V$SESSION where SCHEMANAME = 'PAY$ROLL'", getAlertSQL.invoke(task));
    }
}
