/*
 * Runs a user-configured stored procedure as an alert. The SQL parameter is normalized, checked
 * for the required #ALERTVALUE# placeholder, and split into a procedure name and an argument list.
 * Each argument becomes either a bound placeholder value or a literal string input. PostgreSQL 11
 * and later go through AlertProcedurePostgreSQL and all other cases through the inner
 * AlertProcedure. The returned value and message become one unnamed result.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.alerts.exceptions.InvalidAlertProcedure;
import com.zaltadex.iwc.alerts.exceptions.MissingAlertProcedureException;

import java.nio.charset.Charset;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.SqlOutParameter;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.object.StoredProcedure;

/**
 * This class provides extensibility through the definition of
 * custom alert procedures.
 *
 */
public class CustomProcedureAlert extends CustomAlert {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomProcedureAlert.class);

    private String procedureName;
    /**
     * Keeps its previous value, initially empty, when the call has no parentheses.
     */
    private List<String> argumentList = new ArrayList<>();

    private String getProcedureCall() {
        String s = getAlertSQLCall();

        if (s == null) {
            throw new MissingAlertProcedureException(getAlertName());
        }

        // Checks only that the placeholder text appears somewhere in the call, not that it is a
        // separate argument.
        if (s.indexOf("#ALERTVALUE#") == -1) {
            throw new InvalidAlertProcedure("The procedure call does not contain the required #ALERTVALUE# parameter", getAlertName(), s);
        }

        return s;
    }

    /**
     * Method to implement a custom alert
     */
    @Override
    protected void runAlertImpl() {

        // Element 0 is the alert value and element 1 the optional message, both strings that
        // addResult converts.
        String[] results;

        // Parse the procedure name and parameters from the alert definition
        parseProcedureCall(getProcedureCall());
        DataSource dataSource = getTargetDataSource();

        DatabaseType dbType = getDatabaseType();
        int majorVersionNumber = getDatabase().getDatabaseVersion().getMajorVersionNumber();

        // Run the procedure
        if (dbType == DatabaseType.POSTGRESQL &&
                majorVersionNumber >= 11) {

            AlertProcedurePostgreSQL alertProcedure = new AlertProcedurePostgreSQL(dataSource, procedureName, argumentList, this);
            results = alertProcedure.runProcedure();
        } else {
            AlertProcedure alertProcedure = new AlertProcedure(dataSource, procedureName, argumentList);
            results = alertProcedure.runProcedure();
        }

        // Convert returned parameters to match this alert result
        addResult(null, results[0], results[1]);
    }

    // -- Methods for parsing the procedure call parameters from the alert row
    void parseProcedureCall(final String procedureCall) {

        final String s = procedureCall.trim();
        // Splits at the first '('. The text before it is the procedure name, and the text between
        // it and the final character, assumed to be ')', is the argument list. For example,
        // "pkg.chk(#ALERTVALUE#,#DBID#)" gives the name "pkg.chk" and the arguments
        // "#ALERTVALUE#,#DBID#".
        final int p = s.indexOf(40);
        if (p == -1) {
            this.procedureName = s;
        } else {
            this.procedureName = s.substring(0, p);
            final String parms = s.substring(p+1, s.length() - 1);

            this.argumentList = parseProcedureArguments(parms);
        }
    }

    /**
     * Walks the bytes in the default charset, with prev as a two-state flag: a comma means outside
     * quotes and a quote means inside. Quote characters are dropped, and commas split arguments
     * only outside quotes, so #ALERTVALUE#,'a,b',#DBID# yields #ALERTVALUE#, a,b and #DBID#.
     * Spaces stay for later trimming, and an empty final argument is not added.
     */
    private List<String> parseProcedureArguments(final String parms) {
        StringBuilder sb = new StringBuilder();
        List<String> result = new ArrayList<>();

        byte prev = ',';
        Charset cs = Charset.defaultCharset();
        byte[] temp = parms.getBytes(cs);
        for (byte b: temp) {
            if (isStartOfQuotedArg(prev, b)) {
                prev = '\'';
            } else if (isEndOfQuotedArg(prev, b)) {
                prev = ',';
            } else if (isCommaDelimiter(prev, b)) {
                result.add(sb.toString());
                sb = new StringBuilder();
            } else {
                sb.append(new String(new byte[]{b}, cs));
            }
        }

        if (sb.length() > 0) {
            result.add(sb.toString());
        }

        return result;
    }

    private boolean isStartOfQuotedArg(final byte prev, final byte b) {
        return (prev != '\'' && b == '\'');
    }

    private boolean isEndOfQuotedArg(final byte prev, final byte b) {
        return (prev == '\'' && b == '\'');
    }

    /**
     * prev is only ever a comma or a quote, so this is true for any comma outside quotes.
     */
    private boolean isCommaDelimiter(final byte prev, final byte b) {
        return (prev == ',' && b == ',');
    }

    String getProcedureName() {
        return this.procedureName;
    }

    List<String> getArgumentList() {
        return this.argumentList;
    }


    // Inner class for executing the procedure
    private class AlertProcedure extends StoredProcedure {

        /**
         * Maps each parameter name to its input value in the form execute expects; OUT parameters
         * map to null.
         */
        private final Map<String, String> inputMap = new HashMap<>();

        AlertProcedure(final DataSource dataSource, final String prodecureName, final List<String> argumentList) {
            LOGGER.trace("AlertProcedure(dataSource=[{}], procedureName=[{}], argumentList=[{}])", dataSource, prodecureName, argumentList);
            setDataSource(dataSource);
            setFunction(false);
            setSql(prodecureName);

            // Parameters are declared in argument order, which is the order the call binds them.
            // Placeholders map to named OUT or typed IN parameters. Anything else becomes a
            // VARCHAR input named arg plus its 1-based position, so the second argument becomes
            // arg2.
            for (int i=0; i<argumentList.size(); i++) {

                final String s = argumentList.get(i).trim();

                SqlParameter parameter;
                String value;
                if (s.equals("#ALERTVALUE#")) {
                    parameter = new SqlOutParameter("alertValue", Types.VARCHAR);
                    value = null;
                } else if (s.equals("#ALERTSTRING#")) {
                    parameter = new SqlOutParameter("alertString", Types.VARCHAR);
                    value = null;
                } else if (s.equals("#DBID#")) {
                    parameter = new SqlParameter("databaseId", Types.NUMERIC);
                    value = getDatabase().getId().toString();
                } else if (s.equals("#FREQUENCY#")) {
                    parameter = new SqlParameter("alertFrequency", Types.NUMERIC);
                    value = String.valueOf(getDatabaseAlert().getAlertFrequency());
                } else if (s.equals("#DBLINK#")) {
                    parameter = new SqlParameter("databaseLink", Types.VARCHAR);
                    value = getDatabase().getName();
                } else if (s.equals("#ALERTID#")) {
                    parameter = new SqlParameter("alertId", Types.NUMERIC);
                    value = getAlertId();
                } else {
                    final String name = "arg" + (i+1);
                    parameter = new SqlParameter(name, Types.VARCHAR);
                    value = s;
                }

                declareParameter(parameter);
                this.inputMap.put(parameter.getName(), value);
            }

            // compile must follow all declareParameter calls; it fixes the call built from the
            // procedure name and the declared parameters.
            compile();
        }

        /**
         * The output map holds entries only for declared OUT parameters, so a call without
         * #ALERTSTRING# returns a null message.
         */
        String[] runProcedure() {
            LOGGER.trace("runProcedure(inputMap=[{}])", inputMap);
            final Map<String, Object> result = execute(inputMap);
            final String s1 = (String) result.get("alertValue");
            final String s2 = (String) result.get("alertString");
            return(new String[] {s1, s2});
        }
    }

}
