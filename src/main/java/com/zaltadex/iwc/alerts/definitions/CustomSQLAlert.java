/*
 * Runs a configured SQL statement against the alert's target data source and turns its rows into
 * alert results. getAlertSQL fills the placeholders in the statement. runAlertImpl runs it through
 * a private DAO, whose row handler collects rows into a map, and then reports that map through
 * addResult. The alert's multiple-results flag decides whether the rows are read as one value or
 * as name/value pairs. runAlertImpl reads the flag once and passes it to the DAO so both sides use
 * the same mode.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.iwc.alerts.exceptions.MissingAlertSQLException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import javax.sql.DataSource;

import org.springframework.jdbc.core.RowCountCallbackHandler;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * A CustomSQLAlert executes a user-defined SQL query against the alert's target data source. The SQL statement
 * returns either a single value or multiple name/value results.
 */
public class CustomSQLAlert extends CustomAlert
{
    @Override
    public boolean containsMultipleResults()
    {
        return getDatabaseAlert().getAlertReturnsMultipleResults();
    }

    /**
     * Throws MissingAlertSQLException when no statement is configured. Otherwise it replaces every
     * occurrence of each of the four placeholders; for example, each "#DBID#" becomes the string
     * form of the database id.
     */
    private String getAlertSQL()
    {
        String sql = getAlertSQLCall();
        if (sql == null) throw new MissingAlertSQLException(getAlertName());
        // replaceAll treats each placeholder as a regular expression and each replacement as a
        // pattern where '$' and '\' are special, so the database name, which may contain those
        // characters, is quoted.
        return sql.replaceAll("#DBID#", getDatabase().getId().toString())
            .replaceAll("#DBLINK#", Matcher.quoteReplacement(getDatabase().getName()))
            .replaceAll("#FREQUENCY#", String.valueOf(getDatabaseAlert().getAlertFrequency()))
            .replaceAll("#ALERTID#", getAlertId());
    }

    @Override
    protected void runAlertImpl() throws Exception
    {
        // Read once here so that the DAO's row handling and the reporting below use the same mode.
        boolean containsMultipleResults = containsMultipleResults();

        String sql = getAlertSQL();

        DataSource targetDataSource = getTargetDataSource();

        CustomSQLAlertDao dao = new CustomSQLAlertDao(targetDataSource);

        Map<Object, Object> resultMap = dao.executeAlertSql(sql, containsMultipleResults);

        // A query that returned no rows reports nothing.
        if (resultMap.isEmpty()) return;

        if (containsMultipleResults)
        {
            Set<Map.Entry<Object, Object>> entrySet = resultMap.entrySet();
            for (Map.Entry<Object, Object> e : entrySet)
            {
                if (e.getKey() != null) addResult(e.getKey().toString(), e.getValue());
            }
        }
        else
        {
            // In single-value mode the handler stores the value under the null key, which HashMap
            // permits.
            if (resultMap.containsKey(null))
            {
                addResult(null, resultMap.get(null));
            }
        }
    }

    /**
     * Wraps the target data source so that Spring's JdbcTemplate can run the statement.
     */
    private class CustomSQLAlertDao extends JdbcDaoSupport
    {
        CustomSQLAlertDao(DataSource targetDataSource)
        {
            setDataSource(targetDataSource);
        }
        
        /**
         * Each call builds a fresh map, which the row handler fills while the query streams rows.
         */
        Map<Object, Object> executeAlertSql(final String sql, boolean multiResultAlert)
        {
            Map<Object, Object> resultMap = new HashMap<Object, Object>();
            
            AlertReturnRowCallbackHandler callback = new AlertReturnRowCallbackHandler(resultMap, multiResultAlert);
            
            getJdbcTemplate().query(sql, callback);
            
            return resultMap;
        }
        
        /**
         * Extends RowCountCallbackHandler, which numbers rows from 0 and reads the column count
         * before handing the first row to processRow.
         */
        private class AlertReturnRowCallbackHandler extends RowCountCallbackHandler
        {
            private Map<Object, Object> resultMap;
            private boolean multiResultAlert;
            private List<String> nameList;
            
            AlertReturnRowCallbackHandler(Map<Object, Object> resultMap, boolean multiResultAlert)
            {
                this.resultMap = resultMap;
                this.multiResultAlert = multiResultAlert;
                this.nameList = new ArrayList<String>();
            }
            
            
            @Override
            protected void processRow(ResultSet rs, int rowNum) throws SQLException
            {
                // In single-value mode only the first column of row 0 is kept; later rows are
                // still read but ignored.
                if (multiResultAlert || rowNum == 0)
                {
                    Object column1Value = rs.getObject(1);
                    if (multiResultAlert)
                    {
                        // A null name becomes the text "NULL" so it can be upper-cased and stored.
                        if (column1Value == null) column1Value = "NULL";
                        Object column2Value = null;
                        // With a one-column result, each name maps to null.
                        if (getColumnCount() > 1) column2Value = rs.getObject(2);
                        String upperCaseColumn1Value = column1Value.toString().toUpperCase();
                        // Names are deduplicated case-insensitively and the first row wins: rows
                        // named "Disk" and then "DISK" keep only "Disk" with its value.
                        if (!nameList.contains(upperCaseColumn1Value))
                        {
                            nameList.add(upperCaseColumn1Value);
                            resultMap.put(column1Value, column2Value);
                        }
                    }
                    else
                    {
                        resultMap.put(null, column1Value);
                    }
                }
            }
        }
    }
}
