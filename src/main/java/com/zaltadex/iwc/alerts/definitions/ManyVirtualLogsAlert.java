/*
 * Finds SQL Server or AZURESQLMI databases whose transaction log has at least MIN_VIRTUAL_LOGS
 * virtual log files, with one numeric result per database. runAlert joins three fragments into one
 * batch. The first drops and recreates two temp tables, the second is a column list chosen by
 * major version, and the third loops over databases with sp_MSforeachdb, runs DBCC LOGINFO for
 * each and stores the row count per database. The threshold is substituted with MessageFormat, and
 * each returned name and count becomes a result.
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
 * A numeric alert that checks for databases whose log has a number of Virtual Log Files (VLFs) above a given
 * threshold.
 */
public class ManyVirtualLogsAlert extends AbstractAlertTask {

    @Override
    public boolean containsMultipleResults() {
        return true;
    }

    @Override
    public boolean supportsDatabaseType(final DatabaseType databaseType) {
        return (DatabaseType.SQLSERVER == databaseType || DatabaseType.AZURESQLMI == databaseType);
    }
    
    @Override
    public AlertResultType getResultType() {
        return AlertResultType.NUMBER;
    }

    // @formatter:off
    private static final String LOG_HAS_MANY_VIRTUAL_LOGS_SQL_SERVER_PRE = 
            "IF  EXISTS (SELECT * FROM tempdb.dbo.sysobjects " +
            "WHERE id = OBJECT_ID(N''tempdb..#VLF_temp'') AND type in (N''U'')) " +
            "DROP TABLE #VLF_temp; " +
            "IF  EXISTS (SELECT * FROM tempdb.dbo.sysobjects " +
            "WHERE id = OBJECT_ID(N''tempdb..#VLF_db_total_temp'') AND type in (N''U'')) " +
            "DROP TABLE #VLF_db_total_temp; " +
            "CREATE TABLE #VLF_temp ";
    
    /**
     * This layout adds a leading RecoveryUnitID column; INSERT ... EXEC needs the temp table's
     * columns to match DBCC LOGINFO's output.
     */
    private static final String LOG_HAS_MANY_VIRTUAL_LOGS_CENTER_2012 = 
            "(RecoveryUnitID int, FileID varchar(3), FileSize numeric(20,0), ";
    
    private static final String LOG_HAS_MANY_VIRTUAL_LOGS_CENTER = 
            "(FileID varchar(3), FileSize numeric(20,0), ";
    
    /**
     * Quadruple quotes become doubled quotes inside the command string given to sp_MSforeachdb,
     * where ? stands for each database name. master and model are skipped. #VLF_temp is truncated
     * after each database so counts do not accumulate. Results are sorted by count, highest first.
     */
    private static final String LOG_HAS_MANY_VIRTUAL_LOGS_SQL_SERVER_POST = 
            "StartOffset bigint, FSeqNo bigint, Status char(1), Parity varchar(4), " +
            "CreateLSN numeric(25,0)) " + 
            "CREATE TABLE #VLF_db_total_temp (name sysname, vlf_count int);" +
            " EXEC sp_MSforeachdb N''IF EXISTS (" + 
            " SELECT 1 FROM sys.databases WHERE name = ''''?'''' AND name NOT IN (''''master'''', ''''model'''') " + 
            ")" + 
            " BEGIN" + 
            " USE [?];" + 
            " INSERT INTO #VLF_temp EXEC (''''DBCC LOGINFO ([?]) WITH NO_INFOMSGS'''');" + 
            " INSERT INTO #VLF_db_total_temp" + 
            " SELECT ''''?'''', COUNT(*) FROM #VLF_temp;" + 
            " TRUNCATE TABLE #VLF_temp;" + 
            " END'';" +
            " SELECT * FROM #VLF_db_total_temp WHERE vlf_count >= {0} ORDER BY vlf_count DESC; ";
    
    // @formatter:on
    
    @Override
    protected void runAlert() throws Exception {
        String minVirtualLogs = this.getAlertParameterMap().get("MIN_VIRTUAL_LOGS");     
            
        // Version 10 is SQL Server 2008
        int version = getDatabaseAlert().getDatabase().getDatabaseVersion().getMajorVersionNumber();
        
        // Run the SQL to return the total number of VLFs in each log.        
        String vlfSql = LOG_HAS_MANY_VIRTUAL_LOGS_SQL_SERVER_PRE;
        
        // Major version 11 and above take the RecoveryUnitID layout; 10 and below take the older
        // one.
        if (version > 10) {
            // SQL Server 2012 and later.
            vlfSql += LOG_HAS_MANY_VIRTUAL_LOGS_CENTER_2012;
        } else {
            vlfSql += LOG_HAS_MANY_VIRTUAL_LOGS_CENTER;
        }
        
        vlfSql += LOG_HAS_MANY_VIRTUAL_LOGS_SQL_SERVER_POST;
        
        // {0} is the only placeholder and receives the threshold as a plain numeric literal; a
        // missing parameter becomes the text null.
        String sql = new MessageFormat(vlfSql).format(new Object[] { toNumericLiteral(minVirtualLogs) });
        
        //Run the SQL to return the databases with at least the given number of VLFs
        Map<String, String> manyVirtualLogsResults = getAlertDao(getDatabaseDataSource()).runNameValueSql(sql);        
        // Each database name becomes a result label, with its virtual log file count as the value.
        for (String resultMsg : manyVirtualLogsResults.keySet()) {
            this.addResultValue(resultMsg, NumericAlertResultValue.getResultValueFromObject(manyVirtualLogsResults
                    .get(resultMsg), null, 0));
        }
    }

    /**
     * The BigDecimal parse rejects text that is not a number, and toPlainString avoids exponent
     * form in the SQL.
     */
    private static String toNumericLiteral(final String value) {
        if (value == null) {
            return null;
        }
        return new BigDecimal(value.trim()).toPlainString();
    }
}
