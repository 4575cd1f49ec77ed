/*
 * Computes percentage size growth for each name between the two most recent size collections that
 * a separate collector alert stored in the repository's alert history tables. It does not query
 * the monitored PostgreSQL database. runAlert gets one of three repository-specific SQL texts from
 * getDatabaseQuery, supplies the collector alert name from the alert parameters and the monitored
 * database id, and runs the text against the repository data source. Each returned pair of name
 * and percentage becomes one numeric result. The MySQL text defines a stored procedure and goes
 * through executeProcedure, while the Oracle and SQL Server texts run as parameterized queries.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.NumericAlertResultValue;

import java.util.Map;

import org.intellij.lang.annotations.Language;

/**
 * This alert definition doesn't query the database target,
 * but reports off of the Ignite repository database.
 */
public class RepositoryPgDbSizeGrowthAlert extends AbstractAlertTask {

    @Language ("SQL")
    private static final String SQL_SERVER_QUERY =
        "declare @CurrentCollection datetime, @PriorCollection datetime, @CollectorAlertID int, @DBid int; " +
            "select @CollectorAlertID = id from ignite.Con_ALERT where alertname=:PG_DB_TABLE_SIZE_COLLECT_ALERT; " +
            "select @DBid = id from ignite.ConD where id = :DB_ID; " +
            "declare col_cursor cursor for select top 2 actiondate from (select distinct ah.actiondate from ignite.CON_ALERT a inner join ignite.Con_ALERT_HISTORY ah on ah.alertid=a.id where a.id=@CollectorAlertID and ah.actiondate >= dateadd(day, -10, current_timestamp) and ah.DB_ID = @DBid) a order by actiondate desc; " +
            "open col_cursor; " +
            "fetch next from col_cursor into @CurrentCollection; " +
            "fetch next from col_cursor into @PriorCollection; " +
            "close col_cursor; " +
            "deallocate col_cursor; " +
            "if object_id('tempdb..#TodaySizes') is not null drop table #TodaySizes " +
            "if object_id('tempdb..#YesterdaySizes') is not null drop table #YesterdaySizes " +
            "select ahr.parametername db_name, ah.actiondate, convert(float, replace(ahr.levelvalue,',','')) db_size_mb into #TodaySizes from ignite.CON_ALERT a inner join ignite.CON_ALERT_HISTORY ah on ah.alertid=a.id inner join ignite.CON_ALERT_HISTORY_RESULTS ahr on ahr.historyid=ah.historyid where a.id=@CollectorAlertID and ah.actiondate=@CurrentCollection and ah.DB_ID = @DBid " +
            "select ahr.parametername db_name, ah.actiondate, convert(float, replace(ahr.levelvalue,',','')) db_size_mb into #YesterdaySizes from ignite.CON_ALERT a inner join ignite.CON_ALERT_HISTORY ah on ah.alertid=a.id inner join ignite.CON_ALERT_HISTORY_RESULTS ahr on ahr.historyid=ah.historyid where a.id=@CollectorAlertID and ah.actiondate=@PriorCollection and ah.DB_ID= @DBid " +

            "select " +
            "TodaySizes.db_name,   " +
                "case when (YesterdaySizes.db_size_mb = 0  and TodaySizes.db_size_mb =0)  " +
                "then 0      " +
                " when ( YesterdaySizes.db_size_mb = 0  and TodaySizes.db_size_mb !=0) " +
                " then 100      " +
                " else  ISNULL((100.0*(TodaySizes.db_size_mb - YesterdaySizes.db_size_mb) / YesterdaySizes.db_size_mb),0) end " +
                "AS pct_growth " +
            "from #TodaySizes TodaySizes inner join #YesterdaySizes YesterdaySizes on TodaySizes.db_name = YesterdaySizes.db_name " +
            "where TodaySizes.db_size_mb - YesterdaySizes.db_size_mb >= 0 " +
            "drop table #TodaySizes; " +
            "drop table #YesterdaySizes;";

    /**
     * In the Oracle version, row_number numbers the history rows for this alert and database
     * within the last ten days, newest first, and sr < 3 keeps the latest row (sr 1) and the one
     * before (sr 2). lag, ordered by sr descending, places the sr 2 size beside the sr 1 size for
     * the same parameter name, so filtering on sr = 1 leaves one current/prior pair per name. A
     * name with no prior row gets a null prior size and is dropped by the >= 0 filter. For
     * example, 400 then 300 gives -25.
     */
    @Language ("SQL")
    private static final String ORACLE_QUERY =
        "with with_latest_alert_history as ( " +
            "  select c.id, c.alertName, c.db_id, c.actionDate, c.historyId,c.sr " +
            "    from( " +
            "  select a.id, a.alertName, ah.db_id, ah.actionDate, ah.historyId, " +
            "            row_number() over(partition by ah.db_id, ah.alertid order by ah.db_id, ah.alertid, ah.actionDate desc) sr " +
            "            from con_alert a " +
            "            inner join con_alert_history ah " +
            "                    on ah.alertid = a.id " +
            "            where a.alertname=:PG_DB_TABLE_SIZE_COLLECT_ALERT " +
            "            and ah.db_id = :DB_ID " +
            "            and ah.actiondate >= current_timestamp - 10 " +
            "        )c " +
            "    where c.sr < 3 " +
            "), with_alert_history_results as ( " +
            "  select wlah.id, wlah.alertName, wlah.db_id, wlah.actionDate, wlah.historyId,wlah.sr, " +
            "     ahr.parameterName, replace(ahr.levelvalue,',','') as levelvalue " +
            "    from with_latest_alert_history wlah " +
            "    inner join con_alert_history_results ahr " +
            "    on ahr.historyid = wlah.historyId " +
            "), with_process_history_row as ( " +
            "    select wahr.id, wahr.alertName, wahr.db_id, wahr.actionDate, wahr.historyId,wahr.sr, " +
            "     wahr.parameterName, wahr.levelvalue as TodaySizes_db_size_mb, " +
            "    lag(wahr.levelvalue) over( partition by wahr.id, wahr.db_id, wahr.parameterName " +
            "                                order by wahr.id, wahr.db_id, wahr.parameterName, wahr.sr desc " +
            "                            ) as YesterdaySizes_db_size_mb " +
            "    from with_alert_history_results wahr " +
            ") select " +
            " r.parameterName as db_name, " +
            "       case when (r.YesterdaySizes_db_size_mb = 0  and r.TodaySizes_db_size_mb =0)  then 0 " +
            "          when ( r.YesterdaySizes_db_size_mb = 0  and r.TodaySizes_db_size_mb !=0)  then 100  " +
            "           else    100.0*(r.TodaySizes_db_size_mb - r.YesterdaySizes_db_size_mb) / r.YesterdaySizes_db_size_mb " +
            "       end AS pct_growth " +
            "from with_process_history_row r  " +
            "where sr = 1 " +
            " and r.TodaySizes_db_size_mb >= 0 and r.YesterdaySizes_db_size_mb >= 0";

    /**
     * The MySQL text drops and recreates the stored procedure dpa_dbtable_growth, which takes the
     * database id and the collector alert name. The procedure looks up the alert id and uses a
     * two-row cursor over distinct collection times from the last ten days to set the current and
     * prior times. It then builds the TodaySizes and YesterdaySizes temporary tables and returns
     * the same growth figure, keeping only names that did not shrink. Sizes are stored as
     * characters and converted by MySQL during the arithmetic and comparisons.
     */
    @Language ("SQL")
    private static final String MYSQL_QUERY =
        "drop procedure if exists `dpa_dbtable_growth`;  " +
        "CREATE " +
        " PROCEDURE `dpa_dbtable_growth`( " +
        "  in db_id int, " +
        "   in valert_name varchar(100) " +
        " )  " +
        "   READS SQL DATA " +
        "begin " +
                "declare v_current_collection datetime; " +
                "declare v_prior_collection datetime; " +
                "declare v_CollectorAlertID int; " +
                "declare v_alertName varchar(200); " +
                "declare v_dbId int; " +

                "declare col_cursor CURSOR FOR  " +
                "select " +
                "   actiondate " +
                " from " +
                "   ( " +
                "    select " +
                "       distinct ah.actiondate " +
                "     from " +
                "       CON_ALERT a " +
                "       inner join CON_ALERT_HISTORY ah ON ah.alertid = a.id " +
                "     where " +
                "       a.id = v_CollectorAlertID " +
                "       and ah.actiondate >= TIMESTAMPADD(day, -10, CURRENT_TIMESTAMP) " +
                "       and ah.DB_ID = db_id " +
                "  ) a " +
                " order by " +
                "   actiondate DESC " +
                " LIMIT " +
                "   2; " +

                "declare continue HANDLER " +
                "FOR NOT FOUND  set v_alertName = valert_name COLLATE utf8_unicode_ci; " +

                "select concat ('alert name ', v_alertName); " +

                "SELECT id INTO v_CollectorAlertID FROM CON_ALERT WHERE alertname= valert_name COLLATE utf8_unicode_ci; " +

                "select concat ('alert id ', v_CollectorAlertID); " +

                "open col_cursor; " +
                "fetch next " +
                " from " +
                "   col_cursor into v_current_collection; " +
                "fetch next " +
                " from " +
                "   col_cursor into v_prior_collection; " +
                "close col_cursor; " +

                "drop TEMPORARY " +
                " table " +
                "if exists YesterdaySizes; " +

                "drop TEMPORARY " +
                " table " +
                "if exists TodaySizes; " +

        "create temporary table TodaySizes " +

                " SELECT " +
                "ahr.parametername db_name, " +
                "ah.actiondate, " +
                "CAST(REPLACE(ahr.levelvalue,',','') AS CHAR) db_size_mb " +
                "FROM CON_ALERT a " +
                "INNER JOIN CON_ALERT_HISTORY ah ON ah.alertid=a.id " +
                "INNER JOIN CON_ALERT_HISTORY_RESULTS ahr ON ahr.historyid=ah.historyid " +
                "WHERE a.id = v_CollectorAlertID AND ah.actiondate=v_current_collection " +
                "AND ah.DB_ID = db_id " +

        " ; create temporary table YesterdaySizes " +
                "SELECT ahr.parametername db_name, " +
                "ah.actiondate, " +
                "CAST(REPLACE(ahr.levelvalue,',','') AS CHAR) db_size_mb " +
                "FROM CON_ALERT a " +
                "INNER JOIN CON_ALERT_HISTORY ah ON ah.alertid=a.id " +
                "INNER JOIN CON_ALERT_HISTORY_RESULTS ahr ON ahr.historyid=ah.historyid " +
                "WHERE a.id=v_CollectorAlertID AND ah.actiondate=v_prior_collection " +
                "AND ah.DB_ID = db_id " +

        "; SELECT " +
                "TodaySizes.db_name, " +
                "case when (YesterdaySizes.db_size_mb = 0  and TodaySizes.db_size_mb =0)  then 0 " +
                "       when ( YesterdaySizes.db_size_mb = 0  and TodaySizes.db_size_mb !=0)  then 100 " +
                "       else  IFNULL((100.0*(TodaySizes.db_size_mb - YesterdaySizes.db_size_mb) / YesterdaySizes.db_size_mb),0) end " +
                "AS pct_growth " +
                "FROM TodaySizes TodaySizes " +
                "INNER JOIN YesterdaySizes YesterdaySizes ON TodaySizes.db_name = YesterdaySizes.db_name " +
                "WHERE TodaySizes.db_size_mb - YesterdaySizes.db_size_mb >= 0; " +
        "END;";

    /**
     * Serves both as the key read from the alert parameter map and as the named bind placeholder
     * in the Oracle and SQL Server texts.
     */
    private static final String alertName = "PG_DB_TABLE_SIZE_COLLECT_ALERT";
    /**
     * Bind placeholder name for the monitored database id, matching :DB_ID in the Oracle and SQL
     * Server texts.
     */
    private static final String dbId = "DB_ID";

    @Override
    protected void runAlert() throws Exception {
        // Runs against the repository data source rather than the monitored database
        final String alertNameValue = getAlertParameterMap().get(alertName);

        // The repository's own type picks the call style below and is independent of the
        // PostgreSQL target type checked in supportsDatabaseType.
        final DatabaseType databaseType = getDatabase().getRepository().getDatabaseType();

        // For a repository type with no SQL text, getDatabaseQuery calls abortRun and returns
        // null.
        final String query = getDatabaseQuery();
        final Map<String, String> resultMap;
        if (!databaseType.equals(DatabaseType.MYSQL)) {
            // Map.of rejects null values, so a missing collector alert name parameter or a null
            // database id raises NullPointerException before the query runs.
            resultMap = getAlertDao(getRepositoryDataSource()).runParameterizedQuery(query, Map.of(
                alertName, alertNameValue,
                dbId, getDatabaseAlert().getDatabaseId()
            ));
        } else {
            // The MySQL text is a procedure definition, so the alert name and database id are
            // passed as procedure arguments rather than as named binds.
            resultMap = getAlertDao(getRepositoryDataSource()).executeProcedure(query, alertNameValue, getDatabaseAlert().getDatabaseId());
        }

        // Each entry holds one name with its growth percentage as text; an empty map adds no
        // results.
        for (Map.Entry<String, String> entry : resultMap.entrySet()) {
            // Converts the text percentage into a numeric result value before it is recorded under
            // its name.
            NumericAlertResultValue resultValue = NumericAlertResultValue.getResultValueFromObject(entry.getValue(), null, 0);
            addResultValue(entry.getKey(), resultValue);
        }
    }

    /**
     * Maps the repository type to its SQL text. SQL Server and both Azure SQL variants share one
     * text because they use the same T-SQL dialect.
     */
    private String getDatabaseQuery() {
        final DatabaseType databaseType = getDatabase().getRepository().getDatabaseType();

        String query;

        if (databaseType.equals(DatabaseType.ORACLE)) {
            query = ORACLE_QUERY;
        } else if (databaseType.equals(DatabaseType.MYSQL)) {
            query = MYSQL_QUERY;
        } else if (databaseType.equals(DatabaseType.SQLSERVER)
                   || databaseType.equals(DatabaseType.AZURESQLDB)
                   || databaseType.equals(DatabaseType.AZURESQLMI)) {
            query = SQL_SERVER_QUERY;
        } else {
            // Any other repository type, PostgreSQL included, ends the run here, and null is
            // returned only after abortRun.
            abortRun("Invalid Repository Database Type");
            return null;
        }

        return query;
    }

    /**
     * This alert only supports PostgreSQL database targets.
     * @param pWhatToReturn The type of database to check
     * @return true if this database supports running this alert task, false otherwise
     */
    @Override
    public boolean supportsDatabaseType(DatabaseType databaseType) {
        // Checks the monitored target type; the repository type is handled separately in
        // getDatabaseQuery.
        return databaseType == DatabaseType.POSTGRESQL;
    }

    @Override
    public AlertResultType getResultType() {
        return AlertResultType.NUMBER;
    }

    @Override
    public boolean containsMultipleResults() {
        // True because the query returns one row per name, and runAlert records each as its own
        // result.
        return true;
    }

    @Override
    public String getNoResultsReturnedMessage() {
        // Message for a query that returns no rows, for example when fewer than two collections
        // exist for this database in the last ten days.
        return "No data found. please configure 'PostgreSQL Collect Database Size' or " +
            "'PostgreSQL Collect Relation Table Size' alert.";
    }
}
