package com.zaltadex.iwc.alerts.definitions;

import static com.zaltadex.test.ProxyStubs.proxy;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zaltadex.idc.database.domain.AlertableEventType;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.DatabaseAlert;
import com.zaltadex.iwc.alerts.ManagedAlert;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplateView;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.AlertResultValue;
import com.zaltadex.iwc.alerts.tasks.results.BooleanAlertResultValue;
import com.zaltadex.iwc.core.ManagedDatabase;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/**
 * With a JDBC stand-in in place of the repository that answers the given CON_ALERTABLE_EVENT row.
 */
class AvailabilityGroupFailoverAlertTest {

    @Test
    void roleChangeKeepingThePrimaryReplicaIsNoFailover() throws Exception {
        // Only the id, name, type and availability-group flag are overridden for this alert.
        MonitoredDatabase database = new MonitoredDatabase(null, new ManagedDatabase() {
            @Override
            public Integer getId() {
                return 5;
            }

            @Override
            public String getName() {
                return "SALES";
            }

            @Override
            public DatabaseType getDatabaseType() {
                return DatabaseType.SQLSERVER;
            }

            @Override
            public boolean isAgCluster() {
                return true;
            }
        });
        ManagedAlert alert = new ManagedAlert();
        alert.setId("9");
        // The template proxy answers getReturnType with BOOLEAN, which the BooleanAlertResultValue
        // cast below relies on. Every other template call returns null.
        alert.setTemplate(proxy(AlertTemplateView.class, (m, args) -> "getReturnType".equals(m) ? AlertResultType.BOOLEAN : null));
        AvailabilityGroupFailoverAlert task = new AvailabilityGroupFailoverAlert();
        task.setDatabaseAlert(new DatabaseAlert(alert, database));
        // The row follows the columns EVENT_TYPE, EVENT_TIME and DETAIL. DETAIL is a JSON array of
        // name/value pairs in which old_primary_replica and primary_replica are both SQL1.
        task.setRepositoryDataSource(dataSourceAnswering(new Object[] {AlertableEventType.AG_ROLE_CHANGED.getId(),
                new Timestamp(1000L),
                "[{\"name\":\"ag_name\",\"value\":\"AG1\"},{\"name\":\"old_primary_replica\",\"value\":\"SQL1\"},"
                        + "{\"name\":\"primary_replica\",\"value\":\"SQL1\"}]"}));

        task.runAlert();

        Field resultValueMap = AbstractAlertTask.class.getDeclaredField("resultValueMap");
        resultValueMap.setAccessible(true);
        // The map is read under the null key. The raw cast is unchecked, and a non-boolean result
        // would fail with ClassCastException.
        BooleanAlertResultValue result = (BooleanAlertResultValue) ((Map<String, AlertResultValue>) resultValueMap.get(task)).get(null);
        assertFalse(result.getValue());
        assertEquals("", result.getDescription());
    }

    private static DataSource dataSourceAnswering(Object[] row) {
        // Names and JDBC types are parallel arrays indexed from zero. JDBC column indexes start at
        // 1, hence the minus one below.
        String[] columns = {"EVENT_TYPE", "EVENT_TIME", "DETAIL"};
        int[] types = {Types.VARCHAR, Types.TIMESTAMP, Types.VARCHAR};
        ResultSetMetaData metaData = proxy(ResultSetMetaData.class, (m, args) -> {
            switch (m) {
                case "getColumnCount":
                    return columns.length;
                case "getColumnLabel":
                case "getColumnName":
                    return columns[(Integer) args[0] - 1];
                case "getColumnType":
                    return types[(Integer) args[0] - 1];
                default:
                    return null;
            }
        });
        // Each next call flips the flag, giving true, then false, then true again, so one read
        // loop sees exactly one row.
        boolean[] read = new boolean[1];
        ResultSet resultSet = proxy(ResultSet.class, (m, args) -> {
            switch (m) {
                case "getMetaData":
                    return metaData;
                case "next":
                    read[0] = !read[0];
                    return read[0];
                case "getObject":
                    // getObject is answered by index only. A call by column label would pass a
                    // String in args[0] and throw ClassCastException.
                    return row[(Integer) args[0] - 1];
                default:
                    return null;
            }
        });
        // Any SQL text and any parameters are accepted, and executeQuery always returns this same
        // result set.
        PreparedStatement statement = proxy(PreparedStatement.class, (m, args) -> "executeQuery".equals(m) ? resultSet : null);
        Connection connection = proxy(Connection.class, (m, args) -> "prepareStatement".equals(m) ? statement : null);
        return proxy(DataSource.class, (m, args) -> "getConnection".equals(m) ? connection : null);
    }
}
