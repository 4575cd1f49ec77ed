/*
 * Counts Oracle alert-log messages that contain a search string and fall within the last
 * alert-frequency minutes, with one numeric result per distinct message prefix of up to 300
 * characters. runAlert picks the source: V$DIAG_ALERT_EXT with an rdbms component filter for
 * Amazon-hosted databases, and X$DBGALERTEXT otherwise. It substitutes the frequency into the SQL
 * and runs the query through the inner DAO as a name/value map. On Oracle error 942 the DAO makes
 * one attempt to create a view, grant and synonym through a SYS procedure, and the query is
 * retried once. If access still fails, an AlertExecutionException names the table that could not
 * be read.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.datasource.MonitoredDatabaseSingleConnectionDataSource;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.exceptions.AlertExecutionException;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.NumericAlertResultValue;
import com.zaltadex.iwc.core.utils.ValueTransformer;
import com.telletix.dpa.credentials.domain.CredentialsException;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.cxf.common.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;

/**
 * This implementation of the alert log errors alert uses V$DIAG_ALERT_EXT when the database is hosted on Amazon and
 * X$DBGALERTEXT otherwise. If the table is not accessible when running this alert, an attempt is made to create a
 * view on X$DBGALERTEXT, so that this alert can run.
 */
public class OracleAlertLogErrorsAlert extends AbstractAlertTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(OracleAlertLogErrorsAlert.class);

    @Override
    public AlertResultType getResultType() {
        return AlertResultType.NUMBER;
    }

    @Override
    public boolean containsMultipleResults() {
        return true;
    }

    @Override
    public boolean supportsDatabaseType(DatabaseType type) {
        return type == DatabaseType.ORACLE;
    }

    @Override
    protected void runAlert() throws Exception {
        // SEARCHSTRING is the only required parameter; abortRun is called when it is empty.
        String searchString = getAlertParameterMap().get("SEARCHSTRING");
        if (StringUtils.isEmpty(searchString)) {
            abortRun("Search string parameter is empty");
        }
        String sql;
        boolean useAlertExt = getDatabase().isAmazon();
        if (useAlertExt) {
            sql =
                "select substr(MESSAGE_TEXT, 1, 300) message_text, count(1) cnt from V$DIAG_ALERT_EXT where MESSAGE_TEXT like ? and TRIM(COMPONENT_ID) = 'rdbms' and ORIGINATING_TIMESTAMP > current_timestamp - (FRQ/1440.) group by substr(MESSAGE_TEXT, 1, 300)";
        } else {
            String alertSql =
                "select substr(MESSAGE_TEXT, 1, 300) message_text, count(1) cnt from X$DBGALERTEXT where MESSAGE_TEXT like ? and ORIGINATING_TIMESTAMP > current_timestamp - (FRQ/1440.) group by substr(MESSAGE_TEXT, 1, 300)"
                .replace("@RDBMS_FILTER@", "");
            sql = alertSql;
        }

        // Every "FRQ" in the SQL becomes the alert frequency in minutes, and dividing by 1440
        // turns it into a fraction of a day. A frequency of 15 looks back 15 minutes.
        sql = sql.replace("FRQ", String.valueOf(getAlertFrequency()));
        // The search text is wrapped in % wildcards and bound as a VARCHAR parameter rather than
        // concatenated into the SQL.
        String[] args = new String[] {"%" + searchString + "%"};
        int[] argTypes = new int[] {Types.VARCHAR};

        MonitoredDatabaseSingleConnectionDataSource databaseDataSource = getDatabaseDataSource();
        AlertLogErrorsDao alertErrorsDao = new AlertLogErrorsDao(databaseDataSource);
        Map<String, String> messages = null;
        try {
            messages = alertErrorsDao.runNameValueSql(sql, args, argTypes);
        } catch (DataAccessException e) {
            boolean viewMissing = false;
            // getMostSpecificCause reaches the innermost cause, so ORA-00942 is still recognised
            // when the driver exception is wrapped several levels deep.
            Throwable exception = e.getMostSpecificCause();
            if (exception instanceof SQLException && ((SQLException)exception).getErrorCode() == 942) {
                // missing table or view exception
                viewMissing = true;
                // The query is retried only when access creation reports success. An exception
                // from the retry propagates straight out of this catch block.
                if (alertErrorsDao.createTableAccess()) {
                    messages = alertErrorsDao.runNameValueSql(sql, args, argTypes);
                }
            }
            // A null map here means either a different error occurred or access creation failed.
            // The 942 case gets a descriptive exception, and anything else rethrows the original
            // exception.
            if (messages == null) {
                if (viewMissing) {
                    String message = "The " + (useAlertExt ? "V$DIAG_ALERT_EXT" : "X$DBGALERTEXT") +
                        " table was not accessible by the Ignite user.";
                    if (!useAlertExt) {
                        message += " Access to this SYS table is required for this alert.";
                    }
                    throw new AlertExecutionException(message);
                }
                throw e;
            }
        }

        if (messages != null) {
            for (Map.Entry<String, String> message : messages.entrySet()) {
                // Each map entry becomes one result keyed by its name. Its value is converted
                // through getResultValueFromObject.
                NumericAlertResultValue resultValue =
                    NumericAlertResultValue.getResultValueFromObject(message.getValue(), null, 0);
                addResultValue(message.getKey(), resultValue);
            }
        }
    }

    private class AlertLogErrorsDao extends AlertTaskDao {
        /**
         * Source of the random letters placed around the timestamp in each generated package key.
         */
        private final SecureRandom random = new SecureRandom();

        AlertLogErrorsDao(DataSource dataSource) {
            super(dataSource);
        }

        private void runSysProc(String statement, String packageKey) {
            // Passes the statement text and key to sys.utl_con.gp as bound parameters of a JDBC
            // escape call.
            getJdbcTemplate().update("{call sys.utl_con.gp(?, ?)}", statement, packageKey);
        }

        /**
         * The steps must run in this order: create a view over X$DBGALERTEXT via the SYS
         * procedure, grant select on it to the monitoring user, then create a synonym named
         * X$DBGALERTEXT in the user's schema so the unchanged query resolves to the view. Any
         * failure is logged at trace level and returns false, and steps that already succeeded
         * stay in place.
         */
        private boolean createTableAccess() {
            try {
                // A fresh key is built for each attempt, and both procedure calls share it.
                String packageKey = ValueTransformer.resolveValue(generatePackageKey()).toString();
                runSysProc("create or replace view X_$DBGALERTEXT as select * from X$DBGALERTEXT", packageKey);
                runSysProc("grant select on X_$DBGALERTEXT to " + getUserName(), packageKey);
                getJdbcTemplate().execute("create synonym X$DBGALERTEXT for sys.X_$DBGALERTEXT");
                return true;
            } catch (CredentialsException e) {
                LOGGER.trace("Error creating access to X$DBGALERTEXT in {}. Username could not be retrieved",
                    getDatabase().getName(), e);
            } catch (Exception e) {
                LOGGER.trace("Error creating access to X$DBGALERTEXT in {} for user {}", getDatabase().getName(),
                    getUserName(), e);
            }
            return false;
        }

        /**
         * Builds the key text from 4 random letters between A and T (nextInt(20) added to 'A'),
         * then the database's own clock formatted as HH24DDMMYYYY (12 digits), then 4 to 7 more
         * random letters. The text is therefore 20 to 23 characters long. It is passed with the
         * fixed arguments to ValueTransformer.applyTransform on a new Object, which is returned to
         * createTableAccess for resolveValue.
         */
        private Object generatePackageKey() throws Exception {
            Object packageKeyObject = new Object();
            StringBuffer packageKeyBuffer = new StringBuffer();
            for (int i = 0; i < 4; i++) {
                packageKeyBuffer.append((char)(random.nextInt(20) + ("A".charAt(0))));
            }

            packageKeyBuffer.append(getJdbcTemplate()
                .queryForObject("select to_char(sysdate, 'HH24DDMMYYYY') FROM dual", String.class));

            int len = random.nextInt(4) + 4;
            for (int i = 0; i < len; i++) {
                packageKeyBuffer.append((char)(random.nextInt(20) + ("A".charAt(0))));
            }
            ValueTransformer.applyTransform(packageKeyObject, 11, 0,
                packageKeyBuffer.toString());
            return packageKeyObject;
        }
    }
}
