/*
 * Checks that the current DB2 connection can read the monitoring table functions the wizard relies
 * on, and reads the server's host name. accessRequiredViews picks function names by database
 * version, sorts them into lists by the argument shape each needs, and runs one count query per
 * function through executeQuery. No probe exception is caught, so the first function the user
 * cannot read stops the rest of the probes and goes to the caller.
 */
package com.zaltadex.idc.wizard.dao.impl;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.util.Db2Utils;
import com.zaltadex.idc.wizard.dao.DB2SetupDao;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DB2SetupDaoImpl extends ThreadLocalDataSourceDao implements DB2SetupDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(DB2SetupDaoImpl.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMachineName() {
        // Any failure returns null rather than throwing, whether a SQL error or no row. Callers
        // cannot tell an unreadable host name from a missing one.
        try {
            String sql = "SELECT host_name FROM TABLE(sysproc.env_get_sys_info()) AS SYSTEMINFO";
            return this.getJdbcTemplate().queryForObject(sql, String.class);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void accessRequiredViews(DatabaseVersion databaseVersion, boolean executeAsASingleDbQuery) {
        // The version flags decide which function names are probed. The ranges overlap, so one
        // name list can gain entries from several blocks below.
        boolean isNineFive = Db2Utils.isNineFiveOrHigher(databaseVersion);
        boolean isPreTenOne = Db2Utils.lessThanTenOne(databaseVersion);
        boolean isTenOneOrHigher = Db2Utils.isTenOneOrHigher(databaseVersion);
        boolean isPreTenFive = Db2Utils.lessThanTenFive(databaseVersion);
        boolean isTenFiveOrHigher = Db2Utils.isTenFiveOrHigher(databaseVersion);
        boolean isNineSevenOrHigher = Db2Utils.isNineSevenOrHigher(databaseVersion);
        // Passed literally as the single argument of each lock function query built below.
        String validLockName = "0000000E00000000000B00C152";

        // view lists
        List<String> snapFunctions = new ArrayList<String>();
        List<String> functionsWithDbArgument = new ArrayList<String>();
        List<String> functionsWithNullableArgument = new ArrayList<String>();
        List<String> functionsWithAgentArguments = new ArrayList<String>();
        List<String> tablefuncWorkloadMetrics = new ArrayList<String>();
        List<String> lockFunctions = new ArrayList<String>();

        // Example: with isNineFiveOrHigher and lessThanTenFive true and lessThanTenOne false, this
        // block is skipped, the next adds SNAP_GET_DB and SNAP_GET_BP, the 10.1 block adds
        // SNAP_GET_DYN_SQL, and the else branch below adds the SNAPSHOT_ names.
        if (isNineFive && isPreTenOne) {

            snapFunctions.add("SNAP_GET_APPL_INFO_V95");
            snapFunctions.add("SNAP_GET_STMT");
            snapFunctions.add("SNAP_GET_DYN_SQL_V95");
        }
        if (isNineFive && isPreTenFive) {

            snapFunctions.add("SNAP_GET_DB");
            snapFunctions.add("SNAP_GET_BP");

        }
        if (isNineSevenOrHigher && isPreTenOne) {
            snapFunctions.add("SNAP_GET_DB_V97");
        }

        if (isTenOneOrHigher) {
            snapFunctions.add("SNAP_GET_DYN_SQL");

            functionsWithNullableArgument.add("MON_GET_CONNECTION");
            functionsWithNullableArgument.add("MON_GET_ACTIVITY");
            functionsWithNullableArgument.add("MON_GET_UNIT_OF_WORK");
            functionsWithNullableArgument.add("MON_GET_TABLESPACE");
            functionsWithNullableArgument.add("MON_GET_BUFFERPOOL");
            functionsWithNullableArgument.add("MON_GET_APPL_LOCKWAIT");
            functionsWithNullableArgument.add("MON_GET_LOCKS");

            functionsWithAgentArguments.add("MON_GET_AGENT");
            functionsWithAgentArguments.add("MON_GET_PKG_CACHE_STMT");

            functionsWithDbArgument.add("MON_GET_DATABASE");
            functionsWithDbArgument.add("DB_GET_CFG");
            functionsWithDbArgument.add("MON_GET_TRANSACTION_LOG");


            tablefuncWorkloadMetrics.add("MON_SAMPLE_WORKLOAD_METRICS");

            lockFunctions.add("MON_FORMAT_LOCK_NAME");
        }
        // At 10.5 or higher, SNAP_GET_LOCK replaces the whole older set of table space and
        // SNAPSHOT_ functions.
        if (isTenFiveOrHigher) {
            snapFunctions.add("SNAP_GET_LOCK");
        } else {

            snapFunctions.add("SNAP_GET_TBSP");
            snapFunctions.add("SNAP_GET_TBSP_PART");
            snapFunctions.add("SNAPSHOT_APPL_INFO");
            snapFunctions.add("SNAPSHOT_BP");
            snapFunctions.add("SNAPSHOT_DATABASE");
            snapFunctions.add("SNAPSHOT_DYN_SQL");
            snapFunctions.add("SNAPSHOT_LOCK");
            snapFunctions.add("SNAPSHOT_STATEMENT");
            snapFunctions.add("SNAPSHOT_TBS_CFG");
        }


        // call the functions/views
        for (String fn : functionsWithDbArgument) {
            String sql = "select count(*) from table(SYSPROC." + fn + "(-2)) as snaps";
            executeQuery(sql, executeAsASingleDbQuery);
        }
        for (String fn : snapFunctions) {
            // Unlike the other groups, the snapshot functions are not qualified with SYSPROC, so
            // the database resolves them through its own function path.
            String sql = "select count(*) from table(" + fn + "(CAST(NULL as VARCHAR(1)), -2)) as snaps";
            executeQuery(sql, executeAsASingleDbQuery);
        }
        for (String fn : functionsWithNullableArgument) {
            String sql = "select count(*) from table(SYSPROC." + fn + "(CAST(NULL as VARCHAR(1)), -2)) as snaps";
            executeQuery(sql, executeAsASingleDbQuery);
        }
        for (String fn : functionsWithAgentArguments) {
            String sql = "select count(*) from table(SYSPROC." + fn + "('','',CAST(NULL as VARCHAR(1)), -2)) as snaps";
            executeQuery(sql, executeAsASingleDbQuery);
        }
        for (String fn : tablefuncWorkloadMetrics) {
            String sql = "select count(*) from table(SYSPROC." + fn + "('','','',1, -2)) as snaps";
            executeQuery(sql, executeAsASingleDbQuery);
        }
        for (String fn : lockFunctions) {
            String sql = "select count(*) from table(SYSPROC." + fn + "('" + validLockName + "')) as snaps";
            executeQuery(sql, executeAsASingleDbQuery);
        }

        // This query is run directly rather than through executeQuery. It is never converted, even
        // when executeAsASingleDbQuery is true.
        String s = "select count(1) from syscat.statements";
        LOGGER.debug("db2 sql: {}", s);
        SpringJdbcUtils.queryForInt(getJdbcTemplate(), s);
    }


    /*
     * Runs the query, converting it to a single database query first if requested.
     */
    private void executeQuery(String sql, boolean executeAsASingleDbQuery) {
        // The conversion is applied before logging, so the debug line shows the SQL that is
        // actually executed.
        if (executeAsASingleDbQuery) {
            sql = Db2Utils.convertQueryToSingleDb(sql);
        }
        LOGGER.debug("db2 sql: {}", sql);
        SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql);
    }

}
