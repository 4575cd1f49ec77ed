/*
 * Static helpers that recognise and rewrite the per-database suffix in table names and SQL text.
 * The suffix is either an underscore followed by digits at the end, or the template marker
 * _DBIDXXX anywhere in the text.
 */
package com.zaltadex.idc.repo.reposchemacompare.service;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RepoSchemaUtils {

    private static final String DB_PLACEHOLDER = "_DBIDXXX";
    /**
     * Group 2 captures the digits of a trailing numeric suffix; for example, STATS_12 gives 12.
     */
    private static final Pattern FIND_DB_SUFFIX = Pattern.compile("(_(\\d+)$)|(_(DBIDXXX))");

    private RepoSchemaUtils() {
    }

    public static boolean isNumeratedTable(String tableName) {
        return FIND_DB_SUFFIX.matcher(tableName).find();
    }

    public static int getIdFromTableName(String tableName) {
        final int group = 2;
        final Matcher matcher = FIND_DB_SUFFIX.matcher(tableName);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(group));
        }
        throw new UnsupportedOperationException("Table [" + tableName + "] is not enumerated table");
    }

    /**
     * Compares the names with every suffix removed, so STATS_DBIDXXX, STATS_4 and STATS all reduce
     * to STATS and match.
     */
    public static boolean equalsIgnorePattern(String tableNameFirst, String tableNameSecond) {
        return FIND_DB_SUFFIX.matcher(tableNameFirst).replaceAll("").equals(FIND_DB_SUFFIX.matcher(tableNameSecond)
                                                                                           .replaceAll(""));
    }

    public static String replaceDbPlaceholder(String queryText, int id) {
        // Replaces every template marker, and any trailing numeric suffix, with the given id, so
        // for id 12 the marker _DBIDXXX becomes _12.
        return FIND_DB_SUFFIX.matcher(queryText).replaceAll("_" + id);
    }

    public static String userTableToTemplateTable(String tableNameWithIndex) {
        // Only the first match is rewritten, so STATS_12 becomes STATS_DBIDXXX, the key form used
        // in the script maps.
        return FIND_DB_SUFFIX.matcher(tableNameWithIndex).replaceFirst(DB_PLACEHOLDER);
    }

}
