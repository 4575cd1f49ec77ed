/*
 * Wraps a PostgreSQL "call proc(?, ?, ...)" statement as a Spring SqlQuery. The constructor turns
 * each argument into a declared parameter. Alert tokens become named out-parameters or take their
 * value from the alert task's database id, name, alert frequency or alert id, and any other
 * argument is passed as its own text. All values are collected in inputMap. runProcedure executes
 * the compiled call with those values and returns the alert value and alert string from the first
 * row.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SqlOutParameter;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.object.SqlQuery;

public class AlertProcedurePostgreSQL extends SqlQuery<AlertProcedurePostgreSQL.CustomProcedureAttributes> {
    private static final Logger LOGGER = LoggerFactory.getLogger(AlertProcedurePostgreSQL.class);

    /**
     * Holds one value per argument in the order added; runProcedure sends these values
     * positionally to the ? placeholders.
     */
    private final MapSqlParameterSource inputMap = new MapSqlParameterSource();
    
    /**
     * Assigned before setSql, because constructCallProcedureSql reads its size to count
     * placeholders.
     */
    private final List<String> argumentList;

    AlertProcedurePostgreSQL(
            final DataSource dataSource,
            final String procName,
            final List<String> argumentList,
            final AbstractAlertTask alertTask) {

        LOGGER.trace("AlertProcedurePostgreSQL(dataSource=[{}], procedureName=[{}], argumentList=[{}], alertTask=[{}])",
                dataSource, procName, argumentList, alertTask);

        setDataSource(dataSource);
        this.argumentList = argumentList;

        setSql(constructCallProcedureSql(procName));

        SqlParameter sqlParameter;
        String value;

        // Tokens are mapped to named parameters; any other argument is passed as-is.
        for (int i = 0; i < argumentList.size(); i++) {
            {
                // Tokens match only after trimming, and only in exact, case-sensitive form.
                String inputParameter = argumentList.get(i).trim();

                switch (inputParameter) {
                    case "#ALERTVALUE#":
                        sqlParameter = new SqlOutParameter("alertValue", Types.VARCHAR);
                        value = " #ALERTVALUE#";
                        break;

                    case "#ALERTSTRING#":
                        sqlParameter = new SqlOutParameter("alertString", Types.VARCHAR);
                        value = " #ALERTSTRING#";
                        break;

                    case "#DBID#":
                        sqlParameter = new SqlParameter("databaseId", Types.OTHER);
                        value = alertTask.getDatabase().getId().toString();
                        break;

                    case "#FREQUENCY#":
                        sqlParameter = new SqlParameter("alertFrequency", Types.OTHER);
                        value = String.valueOf(alertTask.getDatabaseAlert().getAlertFrequency());
                        break;

                    case "#DBLINK#":
                        sqlParameter = new SqlParameter("databaseLink", Types.OTHER);
                        value = alertTask.getDatabase().getName();
                        break;

                    case "#ALERTID#":
                        sqlParameter = new SqlParameter("alertId", Types.OTHER);
                        value = alertTask.getAlertId();
                        break;

                    default:
                        // Plain arguments are named by their 1-based position, e.g. a third
                        // argument "42" becomes arg3 with value "42".
                        String parname = "arg" + (i + 1);
                        sqlParameter = new SqlParameter(parname, Types.OTHER);
                        value = inputParameter;
                        break;
                }

                declareParameter(sqlParameter);
                // A token repeated in the list reuses the same name, so its value is keyed by
                // position as well to keep one value per declared parameter.
                String key = sqlParameter.getName();
                if (inputMap.hasValue(key)) {
                    // For example, "#DBID#" at the first and fourth positions yields the keys
                    // databaseId and databaseId4.
                    key = key + (i + 1);
                }
                inputMap.addValue(key, value);
            }
        }

        // Must run after every declareParameter call, since Spring does not allow declaring
        // parameters once the query is compiled.
        compile();
    }

    @NotNull
    @Override
    protected RowMapper<AlertProcedurePostgreSQL.CustomProcedureAttributes> newRowMapper(
            @Nullable Object[] parameters, @Nullable Map context) {
        return new CustomProcedureMapper();
    }

    String[] runProcedure() {
        LOGGER.trace("runProcedure(inputMap=[{}])", inputMap.getValues());

        // Only the first row is read, and an empty result list makes get(0) throw
        // IndexOutOfBoundsException.
        final var list = execute(inputMap.getValues().values().toArray());
        final var alertValue = list.get(0).getAlertValue();
        final var alertString = list.get(0).getAlertString();

        // Index 0 holds the alert value and index 1 the alert string, which is null when that
        // column is absent.
        return new String[] { alertValue, alertString };
    }

    /**
     * A procedure "chk" with three arguments gives "call chk(?, ?, ?)", and with none gives "call
     * chk()"; the name is inserted as given.
     */
    private String constructCallProcedureSql(String procName) {
        final StringBuilder sql = new StringBuilder("call " + procName + "(");
        sql.append(StringUtils.repeat("?", ", ", argumentList.size()));
        sql.append(')');
        return sql.toString();
    }

    private static class CustomProcedureMapper implements RowMapper<CustomProcedureAttributes> {
        @Override
        public CustomProcedureAttributes mapRow(final ResultSet rs, final int i)
                throws SQLException {
            final CustomProcedureAttributes customProcedureAttributes = new CustomProcedureAttributes();
            // Reads the column labelled "#ALERTVALUE", while the alert string is read only when
            // the check below finds its column.
            customProcedureAttributes.setAlertValue(rs.getString("#ALERTVALUE"));
            if (hasAlertStringColumn(rs)) {
                customProcedureAttributes.setAlertString(rs.getString("#ALERTSTRING"));
            }
            return customProcedureAttributes;
        }

        /**
         * True only when there are at least two columns and the second is named "#ALERTSTRING",
         * ignoring case; a column in any other position is not read.
         */
        private boolean hasAlertStringColumn(final ResultSet rs) throws SQLException {
            final ResultSetMetaData metaData = rs.getMetaData();
            if (metaData.getColumnCount() > 1) {
                final String secondColumn = metaData.getColumnName(2);
                return "#ALERTSTRING".equalsIgnoreCase(secondColumn);
            }
            return false;
        }
    }

    /**
     * Holds the two strings mapped from one result row of the procedure call.
     */
    static class CustomProcedureAttributes {
        private String alertValue;
        private String alertString;

        String getAlertValue() {
            return alertValue;
        }

        void setAlertValue(final String alertValue) {
            this.alertValue = alertValue;
        }

        String getAlertString() {
            return alertString;
        }

        void setAlertString(final String alertString) {
            this.alertString = alertString;
        }
    }
}
