/*
 * Polls pg_stat_activity for active sessions other than the poller's own and turns each row into
 * an SQLWaitEvent. getQuickPollQuery builds the SELECT once and caches it. It reads the lock-info
 * parameter first, because that flag decides both whether the query has a blockers column and
 * whether the handler reads one. For each row, the inner handler keys events by session id,
 * normalizes and hashes the SQL text, and builds wait and client labels with numeric ids. It links
 * blockers when lock detection is on, then drops excluded events, stores SQL examples for the rest
 * and sends the batch.
 */
package com.zaltadex.idc.database.service.quickpoll;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.domain.SQLWaitEvent;
import com.zaltadex.idc.database.domain.SQLWaitEventList;
import com.zaltadex.idc.database.service.postgres.PostgreSQLText;
import com.zaltadex.idc.database.service.postgres.PostgreSQLTextNormalizer;
import com.zaltadex.idc.util.PostgreSqlUtils;
import com.zaltadex.idc.util.PostgreSqlVersionUtils;
import com.zaltadex.idc.util.SQLHashUtils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.utils.ArrayUtils;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.VisibleForTesting;

public class PostgreSQLQuickPollService extends AbstractQuickPollService {
    private static final String LOCAL_CONNECTION = "local";
    private static final String WAIT_TYPE_EXECUTION = "Memory/CPU";

    /**
     * Must be set before any result set is processed, since handleSqlTextAndHash calls it for
     * every row.
     */
    private PostgreSQLTextNormalizer sqlTextNormalizer;
    /**
     * Read once, on the first getQuickPollQuery call; the query builder and the row handler both
     * consult it, so the blockers column and the code that reads it stay in step.
     */
    private boolean lockDetectionEnabled;
    /**
     * Holds lower-cased prefixes; raw SQL starting with any of them gets no stored example. It
     * stays empty until setIgnoreExampleStrings receives a non-null value.
     */
    private Set<String> ignoreExampleStrings = Set.of();

    public void setSqlTextNormalizer(PostgreSQLTextNormalizer sqlTextNormalizer) {
        this.sqlTextNormalizer = sqlTextNormalizer;
    }

    @Override
    public String getQuickPollQuery() {
        // Lazy build: the flag is read before initQuickPollQuery because the builder uses it, and
        // later calls reuse the cached text without re-reading the parameter.
        if (quickPollQuery == null) {
            lockDetectionEnabled = parameterService.getDatabaseParameterValue(getMonitoredDatabaseProperties().getId(), Parameter.QUICKPOLL_QUERY_LOCK_INFO).getBoolean();
            initQuickPollQuery();
        }
        return getQuickPollQuery(quickPollQuery, null, false, quickPollOrderByClause);
    }

    private void initQuickPollQuery() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("SELECT a.datid, a.datname, a.pid, a.usesysid, a.usename, a.application_name, a.client_addr, a.client_hostname, a.state, a.query");
        buffer.append(", a.wait_event_type, a.wait_event");
        if (lockDetectionEnabled) {
            // pg_blocking_pids gives the pids holding locks this backend waits on; the handler
            // reads it back as the blockers column.
            buffer.append(", pg_blocking_pids(a.pid) as blockers ");
        }
        // appendFromClause writes the FROM text into the buffer; its result only decides whether
        // the finished query is logged as fake below.
        boolean appendFromClause = appendFromClause(buffer, " FROM pg_catalog.pg_stat_activity a ");
        // Only running statements are kept, and the poller's own backend is left out so the poll
        // does not report itself.
        buffer.append(" WHERE a.state = 'active' AND a.pid != pg_catalog.pg_backend_pid()");
        // Unless internal waits are wanted, rows are limited to client backends, but only on
        // versions whose pg_stat_activity has a backend_type column.
        if (!parameterService.getDatabaseParameterValue(monitoredDatabaseProperties.getId(), Parameter.POSTGRESQL_POLL_INTERNAL_WAIT).getBoolean() && PostgreSqlVersionUtils.hasBackendTypeInActivity(monitoredDatabaseProperties.getDatabaseVersion())) {
            buffer.append(" AND a.backend_type = 'client backend'");
        }

        quickPollQuery = buffer.toString();

        if (appendFromClause) {
            logger.warn("Fake quick poll query is [{}]", getQuickPollQuery());
        }
    }

    @Override
    public QuickPollResultSetHandler getQuickPollResultSetHandler(DatabaseType dbType) {
        return new PostgreSqlQuickPollResultSetHandler();
    }

    @Override
    protected boolean isBlockeeEvent(SQLWaitEvent waitEvent) {
        // getWaitDescription joins type and event as, for example, "Lock: relation", so lock waits
        // match this prefix; other texts fall back to the base rule, and null wait text is never a
        // blockee.
        String waitType = waitEvent.getWaitEvent();
        if (waitType != null) {
            return waitType.startsWith("Lock:") || super.isBlockeeEvent(waitEvent);
        } else {
            return false;
        }
    }


    /**
     * Detects if the query text is potentially truncated based on PostgreSQL configuration.
     * @param sqlText The SQL text returned from pg_stat_activity
     * @param trackActivityQuerySize Current track_activity_query_size setting
     * @return true if the text might be truncated
     */
    @VisibleForTesting
    static boolean isSqlTextTruncated(String sqlText, int trackActivityQuerySize) {
        // With a setting of 1024, a 1023-character text returns true and a 1022-character text
        // returns false; null text is never flagged.
        return sqlText != null && sqlText.length() >= trackActivityQuerySize - 1;
    }

    /**
     * Sets the ignored SQL example prefixes from a comma-separated string.
     *
     * @param ignoreExampleStrings Comma-separated list of prefixes (case-insensitive)
     */
    public void setIgnoreExampleStrings(String ignoreExampleStrings) {
        if (ignoreExampleStrings != null) {
            // Double quotes are stripped and blank entries dropped, but entries are not trimmed:
            // "\"set\",\"show\"" yields {set, show}, while "set, show" keeps " show" with its
            // leading space. A null argument leaves the current set unchanged.
            this.ignoreExampleStrings = Arrays.stream(ignoreExampleStrings.replace("\"", "").split(","))
                    .filter(s -> !s.isBlank())
                    .map(String::toLowerCase)
                    .collect(Collectors.toSet());
        }

    }

    /**
     * Handles one poll's rows using the outer instance's lock flag, ignore set and normalizer.
     */
    private class PostgreSqlQuickPollResultSetHandler implements QuickPollResultSetHandler {
        @Override
        public long process(ResultSet rs, Timestamp ts, Long interval) throws SQLException {
            long positiveCount = 0;
            long filteredCount = 0;

            // Keyed by session id, so if two rows carry the same pid, the later row replaces the
            // earlier one.
            Map<String, SQLWaitEvent> sqlWaitEventMap = new HashMap<>();
            // Read on every call, so a changed setting applies from the next poll.
            int trackActivityQuerySize = parameterService.getDatabaseParameterValue(databaseID, Parameter.POSTGRESQL_TRACK_ACTIVITY_QUERY_SIZE).getInteger();
            List<String> excludeWaitEventTypes = getSqlWaitEventDao().getExcludedEventTypeList();

            while (rs.next()) {
                long datid = rs.getLong("datid");
                // Missing database, user and program names get readable placeholders instead of
                // null.
                String dbName = StringUtils.ifNull(PostgreSqlUtils.getStringSafe(rs, "datname"), "No Database", 700);
                int pid = rs.getInt("pid");
                long dbUserid = rs.getLong("usesysid");
                String dbUser = StringUtils.ifNull(PostgreSqlUtils.getStringSafe(rs, "usename"), "No Login", 700);
                String appName = StringUtils.ifNull(PostgreSqlUtils.getStringSafe(rs, "application_name"), "No Program Name", 700);
                String clientAddr = PostgreSqlUtils.getStringSafe(rs, "client_addr");
                String clientHostname = PostgreSqlUtils.getStringSafe(rs, "client_hostname");
                String sqlText = PostgreSqlUtils.getStringSafe(rs, "query");
                String waitEventType = PostgreSqlUtils.getStringSafe(rs, "wait_event_type");
                String waitEvent = PostgreSqlUtils.getStringSafe(rs, "wait_event");

                long blockingPid = 0;
                if (lockDetectionEnabled) {
                    // This column exists only if lock detection was on when the query was built,
                    // which is the same flag tested here.
                    Array pidsArray = rs.getArray("blockers");
                    Integer[] pids = (Integer[]) pidsArray.getArray();

                    if (!ArrayUtils.isEmpty(pids)) {
                        // Only the last pid in the array is kept as the blocker; an empty array
                        // leaves 0, meaning no blocker.
                        blockingPid = pids[pids.length - 1];
                    }
                }

                SQLWaitEvent sqlWaitEvent = new SQLWaitEvent(DatabaseType.POSTGRESQL, excludeWaitEventTypes);

                sqlWaitEvent.setInterval(interval);
                sqlWaitEvent.setTimestamp(ts);
                sqlWaitEvent.setSessionID(Integer.toString(pid));
                sqlWaitEvent.setOsUsername(dbName);
                sqlWaitEvent.setQueryDbId(datid);
                sqlWaitEvent.setDbUsername(dbUser);
                sqlWaitEvent.setDbUsernameID(dbUserid);
                sqlWaitEvent.setProgramName(appName);
                // Names get a numeric id derived from their hash; see computeNormalizedInternalId.
                sqlWaitEvent.setProgramNameID(computeNormalizedInternalId(appName));

                String machineName = getClientInfo(clientHostname, clientAddr);
                sqlWaitEvent.setMachineName(machineName);
                sqlWaitEvent.setMachineNameID(computeNormalizedInternalId(machineName));

                // Null text gets the same placeholder in both fields; the raw field keeps the text
                // as reported, while handleSqlTextAndHash replaces the display text.
                sqlWaitEvent.setSqlText(sqlText != null ? sqlText : "/* No SQL text reported by database */");
                sqlWaitEvent.setRawSqlText(sqlText != null ? sqlText : "/* No SQL text reported by database */");
                handleSqlTextAndHash(sqlWaitEvent, getMonitoredDatabaseProperties().getId());

                // Checked against the original value, so a row with null text is never marked
                // truncated.
                boolean truncated = isSqlTextTruncated(sqlText, trackActivityQuerySize);
                sqlWaitEvent.setSqlTextTruncated(truncated);

                String waitText = getWaitDescription(waitEventType, waitEvent);
                sqlWaitEvent.setWaitEvent(waitText);
                sqlWaitEvent.setWaitEventID(computeNormalizedInternalId(waitText));

                // 0 means no blocker was found, so the blocking session id stays unset.
                if (blockingPid != 0) {
                    sqlWaitEvent.setBlockingSessionID(blockingPid);
                }

                sqlWaitEventMap.put(sqlWaitEvent.getSessionID(), sqlWaitEvent);
            }

            if (lockDetectionEnabled) {
                // Called once the map holds every session of this poll and before any are
                // excluded.
                setLockingRelationships(sqlWaitEventMap);
            }

            // Times only the exclusion and example loop; the count reported with it is the number
            // of excluded events.
            long startNanos = TimingService.getStartTime();

            SQLWaitEventList waitEvents = new SQLWaitEventList(ts);

            for (SQLWaitEvent sqlWaitEvent : sqlWaitEventMap.values()) {

                if (isExcluded(sqlWaitEvent)) {
                    logger.trace("Ignored {}", sqlWaitEvent);
                    // Excluded events are not sent, but they are still passed to
                    // updateLockingRelationships.
                    updateLockingRelationships(sqlWaitEvent);
                    filteredCount++;
                } else {
                    waitEvents.add(sqlWaitEvent);
                    // Save sql example
                    if (shouldCollectExample(sqlWaitEvent.getRawSqlText())) {
                        getSqlExampleService().addExample(sqlWaitEvent.getSqlHash(), sqlWaitEvent.getRawSqlText(), sqlWaitEvent.isSqlTextTruncated());
                    }

                    positiveCount++;
                }
            }

            TimingService.end(TimingEvent.QUICKPOLL_EXCLUSIONS, startNanos, databaseID, filteredCount);

            // One send per poll; the returned count covers only the events that were sent.
            send(waitEvents);

            return positiveCount;
        }

        // Don't send example for:
        // 1. SQL Text null, empty or the no-text placeholder
        // 2. SQL Example begin with the provided value
        private boolean shouldCollectExample(String sqlText) {
            if (StringUtils.isNotEmpty(sqlText) && !"/* No SQL text reported by database */".equals(sqlText)) {
                // Both sides are lower-cased, so the prefix test ignores case: with "set" in the
                // set, "SET search_path ..." gets no example.
                String lowerCaseText = sqlText.toLowerCase();
                return ignoreExampleStrings.stream().noneMatch(lowerCaseText::startsWith);
            }
            return false;
        }

        private String getClientInfo(String clientHostname, String clientAddr) {
            // The host name wins over the address; with neither, the label is "local".
            String clientInfo = "";

            //When clientHostname is provided,
            if (!StringUtils.isEmpty(clientHostname)) {
                clientInfo = StringUtils.ifNull(clientHostname, LOCAL_CONNECTION, 700);

                //When only clientAddr is provided
            } else if (!StringUtils.isEmpty(clientAddr)) {
                clientInfo = StringUtils.ifNull(clientAddr, LOCAL_CONNECTION, 700);

                // Use LocalConnection
            } else {
                clientInfo = LOCAL_CONNECTION;
            }

            return clientInfo;
        }


        private String getWaitDescription(String waitEventType, String waitEvent) {
            // "Memory/CPU" is used when both parts are empty. Otherwise the parts are joined with
            // ": ", so "Lock" and "tuple" give "Lock: tuple", and a lone part is used as is.
            String waitDescription = WAIT_TYPE_EXECUTION;

            if (!StringUtils.isEmpty(waitEventType) || !StringUtils.isEmpty(waitEvent)) {
                StringBuilder builder = new StringBuilder();

                if (!StringUtils.isEmpty(waitEventType)) {
                    builder.append(waitEventType);
                }

                if (!StringUtils.isEmpty(waitEvent)) {
                    if (builder.length() > 0) {
                        builder.append(": ");
                    }
                    builder.append(waitEvent);
                }

                waitDescription = StringUtils.ifNull(builder.toString(), WAIT_TYPE_EXECUTION, 700);
            }

            return waitDescription;
        }

        private Long computeNormalizedInternalId(String text) {
            // Maps the 32-bit String hash to an unsigned long from 0 to 4294967295, so a hash of
            // -1 becomes 4294967295; null or empty text gets null instead of an id.
            return StringUtils.isEmpty(text) ? null : Long.valueOf(Integer.toUnsignedLong(text.hashCode()));
        }

        private void handleSqlTextAndHash(SQLWaitEvent sqlWaitEvent, int monitoredDbId) {
            // The normalizer yields two forms: one is hashed into the SQL hash, and the other
            // replaces the display text, while the raw text the caller stored stays as reported.
            PostgreSQLText sqlText = sqlTextNormalizer.normalize(sqlWaitEvent.getSqlText(), monitoredDbId);
            long sqlTextHash = SQLHashUtils.getSQLHashForPostgreSQL(sqlText.getSqlTextForSqlHash());

            sqlWaitEvent.setSqlHash(sqlTextHash);
            sqlWaitEvent.setSqlText(sqlText.getSqlTextUserFriendly());
        }
    }
}
