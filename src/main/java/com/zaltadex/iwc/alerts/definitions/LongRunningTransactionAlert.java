/*
 * Lists active Oracle user sessions whose current call has run longer than the MIN_RUN_TIME
 * parameter, in seconds. It produces one numeric result per session. runAlert substitutes the
 * threshold into the SQL with MessageFormat and runs it as a name/value query. Each returned key
 * becomes a result label, and its value, the elapsed seconds, becomes the number.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.NumericAlertResultValue;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Map;

/**
 * A numeric alert that checks for existence of queries running longer than a threshold.
 */
public class LongRunningTransactionAlert extends AbstractAlertTask {

    @Override
    public boolean containsMultipleResults() {
        return true;
    }

    @Override
    public boolean supportsDatabaseType(final DatabaseType databaseType) {
        return (DatabaseType.ORACLE == databaseType);
    }
    
    @Override
    public AlertResultType getResultType() {
        return AlertResultType.NUMBER;
    }

    // @formatter:off
    private static final String LONG_RUNNING_TRANSACTION_SQL = "select "
            + "''Session '' || s.sid || '' logged in as '' || NVL(s.username, ''Unknown User'')"
            + " || '' running program '' || NVL(s.program, ''Unknown Program'') || '' executing SQL"
            + " \"'' || substr(NVL(sql.sql_text, ''No SQL text reported by DB''), 1, 50) || ''\" has been"
            + " running for '' || s.last_call_et || '' seconds.'' as MSG, NVL(s.last_call_et, 0) as VAL"
            + " from (select sql_hash_value, sql_address, sid, username, program, last_call_et from v$session si "
            + "where status = ''ACTIVE'' and type = ''USER'' and NVL(last_call_et,0) > 0 "
            + "and NVL(last_call_et,0) > {0}) s , v$sqltext sql where (s.sql_hash_value=sql.hash_value(+) "
            + "and s.sql_address=sql.address(+)) and nvl(sql.piece,0) = 0 ";
    // @formatter:on
    
    @Override
    protected void runAlert() throws Exception {
        // A missing parameter becomes null below, which MessageFormat renders as the text null.
        String minRunTime = this.getAlertParameterMap().get("MIN_RUN_TIME");

        String sql = new MessageFormat(LONG_RUNNING_TRANSACTION_SQL).format(new Object[] { toNumericLiteral(minRunTime) });
        
        //Run the SQL to return the long running sessions
        Map<String, String> longRunningSessions = getAlertDao(getDatabaseDataSource()).runNameValueSql(sql);        
        // Each session message is its own result label, carrying the seconds with zero as the last
        // argument.
        for (String msg : longRunningSessions.keySet()) {
            this.addResultValue(msg, NumericAlertResultValue.getResultValueFromObject(longRunningSessions.get(msg),
                    null, 0));
        }       
    }        

    /**
     * The BigDecimal parse throws NumberFormatException for text that is not a number, so only a
     * numeric literal reaches the SQL. toPlainString avoids exponent form, turning "1E+2" into
     * "100".
     */
    private static String toNumericLiteral(final String value) {
        if (value == null) {
            return null;
        }
        return new BigDecimal(value.trim()).toPlainString();
    }
}
