/*
 * Static helpers that decide whether, and how, Oracle optimizer statistics are gathered on
 * per-database trend tables, which are named tableName_databaseId. The ORACLE_ANALYZE_TREND_TABLES
 * parameter turns analysis on; on Oracle 10 or later it is turned off again while GATHER_STATS_JOB
 * is enabled. Each table's need is judged from USER_TABLES. The gather call is then built as a
 * PL/SQL block. Every parameter read goes through one accessor, which asserts that the parameter
 * service is set.
 */
package com.zaltadex.idc.repo.cleaner.impl;

import com.zaltadex.idc.repo.RepositoryProperties;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.Types;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.Assert;

public class CleanerHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(CleanerHelper.class);

    static boolean isAnalyzeTrendingTables(IgniteParameterService service,
                                                    RepositoryProperties properties,
                                                    JdbcTemplate template) {
        boolean analyze = getRepositoryParameter(service, Parameter.ORACLE_ANALYZE_TREND_TABLES).getBoolean();
        // Below major version 10 the parameter decides alone. From 10 up, a true value becomes
        // false whenever the job is enabled, or is assumed to be enabled.
        if (analyze && properties.getDatabaseVersion().getMajorVersionNumber() >= 10) {
            // Only analyze trend tables if Oracle doesn't have the built-in GATHER_STATS_JOB active
            analyze = !isGatherStatsJobEnabled(template);
        }
        return analyze;
    }

    static boolean isGatherStatsJobEnabled(JdbcTemplate template) {
        // Starts as true, so a failed dictionary query (for example, no access to
        // dba_scheduler_jobs) makes the caller assume Oracle gathers statistics itself and skip
        // its own analysis.
        boolean enabled = true;
        try {
            enabled = SpringJdbcUtils.queryForInt(template,
                    "SELECT COUNT(1) FROM dba_scheduler_jobs WHERE job_name = 'GATHER_STATS_JOB' AND enabled = 'TRUE'") > 0;
        } catch (DataAccessException e) {
            LOGGER.debug("Failed to determine if 'GATHER_STATS_JOB' is enabled due to [{}].", e.getMessage());
        }
        return enabled;
    }

    static String getTrendingAnalyzeQuery(IgniteParameterService parameterService, RepositoryProperties properties,
                                                   long databaseId, String tableName) {
        // Values are concatenated into the PL/SQL text, not bound. For example, user REPO, table
        // T, id 5 and percent 10 give begin dbms_stats.gather_table_stats('REPO','T_5',
        // estimate_percent=>10 , cascade=>true); end; where cascade also gathers index statistics.
        return "begin dbms_stats.gather_table_stats('" + properties.getUser() + "','"
                + tableName + "_" + databaseId
                + "', estimate_percent=>"
                + getRepositoryParameter(parameterService, Parameter.ORACLE_ANALYZE_TREND_ESTIMATE_PERCENT)
                .getInteger()
                + " , cascade=>true); end;";
    }

    static boolean doesTableNeedsAnalysis(IgniteParameterService parameterService, JdbcTemplate template,
                                                   long databaseId, String tableName, StatsAnalyzedLogTime statsAnalyzedLogTime) {
        boolean needsAnalysis = false;
        String fullTableName = tableName + "_" + databaseId;
        int daysAgo = getRepositoryParameter(parameterService, Parameter.ORACLE_ANALYZE_TREND_DAYS_AGO).getInteger();
        int minSamplePercentage = getRepositoryParameter(parameterService,
                Parameter.ORACLE_ANALYZE_TREND_MIN_SAMPLING_PERCENT).getInteger();

        // is_stale is Y when LAST_ANALYZED is null (nvl yields the SYSDATE-1000 sentinel) or older
        // than the first ? days. is_low_percent is Y only for analyzed, non-empty tables where
        // ceil(sample_size/(num_rows+1)*100) is under the second ?. For example, 1000 sampled of
        // 9999 rows gives 10, which is low when the minimum is 20.
        final String sql = "select "
                + "table_name, "
                + "LAST_ANALYZED, "
                + "CASE WHEN nvl(LAST_ANALYZED,SYSDATE-1000)=SYSDATE-1000 THEN 'Y' WHEN NVL(LAST_ANALYZED, SYSDATE-500) < SYSDATE - ? THEN 'Y' ELSE 'N' END as is_stale, "
                + "trunc(CEIL((NVL(sample_size, 0) / NVL(num_rows+1, 1))*100),2) sample_percent, "
                + "CASE WHEN nvl(LAST_ANALYZED,SYSDATE-1000)=SYSDATE-1000 THEN 'N' WHEN NUM_ROWS = 0 THEN 'N' WHEN CEIL((NVL(sample_size, 0) / NVL(num_rows+1, 1))*100) < ? THEN 'Y' ELSE 'N' END as is_low_percent "
                + "from USER_TABLES where TABLE_NAME like ? escape '!'";

        // Order matches the three placeholders: days for is_stale, percent for is_low_percent,
        // then the full table name used as the LIKE pattern.
        Object[] params = {daysAgo, minSamplePercentage, fullTableName};
        int[] types = {Types.INTEGER, Types.INTEGER, Types.VARCHAR};

        try {
            // queryForMap needs exactly one row. No match, or several, throws
            // IncorrectResultSizeDataAccessException, which is a DataAccessException, so the
            // result stays false.
            Map<String, Object> result = template.queryForMap(sql, params, types);

            // Spring returns a case-insensitive map, so the lowercase aliases still find Oracle's
            // uppercase column labels.
            String isLowPercent = (String) result.get("is_low_percent");
            String isStale = (String) result.get("is_stale");

            // Low sampling is tested first, so when both flags are Y only the low-percent message
            // can be logged.
            if ("Y".equals(isLowPercent)) {
                needsAnalysis = true;
                long currentLogTime = System.currentTimeMillis();
                // The shared log-time holder throttles this debug message across calls; its
                // timestamp moves only when a message is actually written.
                if (statsAnalyzedLogTime.shouldLog(currentLogTime)) {
                    LOGGER.debug("Generating table statistics because the current statistics "
                            + "sample percent is low (< {}%)", minSamplePercentage);
                    statsAnalyzedLogTime.setLastTimeStatsAnalyzedMessageLogged(currentLogTime);
                }
            } else if ("Y".equals(isStale)) {
                needsAnalysis = true;
                long currentLogTime = System.currentTimeMillis();
                if (statsAnalyzedLogTime.shouldLog(currentLogTime)) {
                    LOGGER.debug("Generating table statistics because the current statistics "
                            + "are stale (>  {} days old)", daysAgo);
                    statsAnalyzedLogTime.setLastTimeStatsAnalyzedMessageLogged(currentLogTime);
                }
            }
        } catch (DataAccessException e) {
            LOGGER.debug("Failed to determine if the Table [{}] needs analysis due to [{}].", fullTableName, e.getMessage());
        }

        return needsAnalysis;
    }

    /**
     * Assert.notNull throws IllegalArgumentException with this message when the service is null.
     */
    private static ParameterValue getRepositoryParameter(IgniteParameterService parameterService, Parameter parameter) {
        Assert.notNull(parameterService, "parameterService not set!");
        return parameterService.getRepositoryParameterValue(parameter);
    }

}
