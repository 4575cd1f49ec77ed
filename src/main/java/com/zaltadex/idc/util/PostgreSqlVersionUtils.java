/*
 * Maps a PostgreSQL server version to what monitoring queries may use: which pg_stat_activity
 * columns exist, the name of the total execution time column in pg_stat_statements, and whether
 * backend_type or the read-all-stats role is available. Thresholds are Version constants compared
 * with equalsOrGreater, and the column lists are joined into comma-separated strings once at class
 * load. The column getters reject versions below 9.6, matching getMinSupportedVersion. It also
 * reduces an edition string to a short display name.
 */
package com.zaltadex.idc.util;

import com.zaltadex.ignite.common.domain.Version;
import com.telletix.dpa.database.domain.enums.DatabaseType;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Provides PostgreSQL version utilities.
 */
public final class PostgreSqlVersionUtils {
    @VisibleForTesting
    static final Version VERSION_13 = new Version("13");

    static final Version VERSION_10 = new Version("10");
    @VisibleForTesting
    static final Version VERSION_9_6 = new Version("9.6");

    /**
     * Columns read from pg_stat_activity on PostgreSQL 10 and later
     */
    private static final List<String> PG_STAT_ACTIVITY_COLUMNS_10 = List.of(
            "pid", "datid", "datname", "usesysid", "usename", "application_name", "client_addr",
            "client_hostname", "client_port", "backend_start", "xact_start", "query_start",
            "state_change", "wait_event_type", "wait_event", "state", "backend_xid",
            "backend_xmin", "backend_type", "query"
    );
    /**
     * Joined with commas and no spaces, e.g. "pid,datid,datname,...,query", ready to drop into a
     * SELECT list.
     */
    private static final String PG_STAT_ACTIVITY_COLUMNS_10_STRING = String.join(",", PG_STAT_ACTIVITY_COLUMNS_10);

    /**
     * Columns read from pg_stat_activity on PostgreSQL 9.6
     */
    private static final List<String> PG_STAT_ACTIVITY_COLUMNS_9_6 = List.of(
            "pid", "datid", "datname", "usesysid", "usename", "application_name", "client_addr",
            "client_hostname", "client_port", "backend_start", "xact_start", "query_start",
            "state_change", "wait_event_type", "wait_event", "state", "backend_xid",
            "backend_xmin", "query"
    );
    /**
     * Differs from the 10 string only by lacking backend_type, which hasBackendTypeInActivity
     * reports as absent before 10.
     */
    private static final String PG_STAT_ACTIVITY_COLUMNS_9_6_STRING = String.join(",", PG_STAT_ACTIVITY_COLUMNS_9_6);

    /**
     * Used for every supported version, unlike the pg_stat_activity lists.
     */
    private static final List<String> PG_LOCKS_COLUMNS = List.of(
            "pid", "locktype", "database", "relation", "page", "tuple", "virtualxid", "transactionid",
            "classid", "objid", "objsubid", "virtualtransaction", "mode", "granted", "fastpath");
    private static final String PG_LOCKS_COLUMNS_STRING = String.join(",", PG_LOCKS_COLUMNS);

    private PostgreSqlVersionUtils() {
        // Util class
    }

    /**
     * Checks run from the highest threshold down, so 12 gets the 10 list, 9.6 gets the 9.6 list
     * and 9.5 throws IllegalStateException; a null version throws IllegalArgumentException. Both
     * returned lists are immutable.
     */
    public static List<String> getPgStatActivityColumns(Version version) {
        if (version == null) {
            throw new IllegalArgumentException("PostgreSQL version cannot be null");
        }
        if (version.equalsOrGreater(VERSION_10)) {
            return PG_STAT_ACTIVITY_COLUMNS_10;
        }
        if (version.equalsOrGreater(VERSION_9_6)) {
            return PG_STAT_ACTIVITY_COLUMNS_9_6;
        }

        throw new IllegalStateException("Unsupported PostgreSQL version " + version.getVersionString());
    }

    /**
     * Returns the name of the total execution time column of pg_stat_statements for the given version.
     * PostgreSQL 13 replaced the total_time column with total_exec_time, so versions 13 and higher
     * use total_exec_time and older versions use total_time.
     *
     * @param version a non-nullable Version object of the PostgreSQL database
     * @return string containing total_exec_time or total_time depending on the version of PostgreSQL
     */
    public static String getPgStatStatementsTotalExecTimeColumn(@NotNull Version version) {
        return version.equalsOrGreater(VERSION_13) ? "total_exec_time" : "total_time";
    }

    /**
     * Same thresholds and errors as getPgStatActivityColumns; the two must change together.
     */
    public static String getPgStatActivityColumnsString(Version version) {
        if (version == null) {
            throw new IllegalArgumentException("PostgreSQL version cannot be null");
        }
        if (version.equalsOrGreater(VERSION_10)) {
            return PG_STAT_ACTIVITY_COLUMNS_10_STRING;
        }
        if (version.equalsOrGreater(VERSION_9_6)) {
            return PG_STAT_ACTIVITY_COLUMNS_9_6_STRING;
        }

        throw new IllegalStateException("Unsupported PostgreSQL version " + version.getVersionString());
    }

    public static List<String> getPgLocksColumns() {
        return PG_LOCKS_COLUMNS;
    }

    public static String getPgLocksColumnsString() {
        return PG_LOCKS_COLUMNS_STRING;
    }

    public static Version getMinSupportedVersion() {
        return VERSION_9_6;
    }

    /**
     * Unlike the column getters, a null version answers false instead of throwing.
     */
    public static boolean hasBackendTypeInActivity(Version version) {
        if (version == null) {
            return false;
        }

        return version.equalsOrGreater(VERSION_10);
    }

    /**
     * Returns the parenthesized Enterprise edition name if present, otherwise the leading product word,
     * falling back to the PostgreSQL type name.
     */
    public static String parsePostgreSqlEdition(final String editionString) {
        // Example: "PostgreSQL 14.5 (Foo Enterprise 14.5) on x86_64" gives "Foo Enterprise", as
        // the lazy group stops before the trailing space and digits; "PostgreSQL 14.5 on x86_64"
        // has no group 2 and gives "PostgreSQL". A blank string, or one not starting with a word,
        // a space and a version, falls back to the type name.
        if (StringUtils.isNotBlank(editionString)) {
            final Matcher matcher = EDITION_NORMALIZER_PATTERN.matcher(editionString);
            if (matcher.matches()) {
                if (StringUtils.isNotBlank(matcher.group(2))) {
                    return matcher.group(2);
                }
                return matcher.group(1);
            }
        }
        return DatabaseType.POSTGRESQL.getName();
    }

    /**
     * Declared after its user, but as a static field it is set at class initialisation, before any
     * call. The lookahead admits the parenthesized part only when it holds "Enterprise" before the
     * closing parenthesis.
     */
    private static final Pattern EDITION_NORMALIZER_PATTERN = Pattern.compile(
            "^(\\w+) [\\d.]+\\s*(?:\\((?=[^)]*Enterprise)([^)]*?)\\s*[\\d.]*\\))?.*");

    /**
     * A null version throws IllegalStateException here, not IllegalArgumentException as in the
     * column getters.
     */
    public static boolean isReadAllStatsRoleSupported(Version version) {
        if (version == null) {
            throw new IllegalStateException("PostgreSQL version can not be null.");
        }

        return version.equalsOrGreater(VERSION_10);
    }

}
