package com.zaltadex.ignite.common.parameters.utils;

import com.telletix.data.InvalidArgumentException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BackupAdvancedOptionUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupAdvancedOptionUtils.class);
    /**
     * Non-greedy, so only the first parenthesised group is captured: "INCLUDE (a) (b)" yields "a".
     */
    private static final Pattern EXTRACT_DATABASES_IN_BRACKETS_PATTERN = Pattern.compile("\\((.*?)\\)");
    /**
     * Case-insensitive; leading whitespace is allowed and the text must start with INCLUDE,
     * EXCLUDE or ALL. The bracket group is optional, so a bare "ALL" matches.
     */
    private static final Pattern ADVANCED_OPTION_VALUE_PATTERN = Pattern.compile(
            "^\\s*(INCLUDE|EXCLUDE|ALL)(?:.*\\((.*?)\\))?$"
            , Pattern.CASE_INSENSITIVE);
    private static final String EXCLUDE = "exclude";
    private static final String ALL = "all";

    private BackupAdvancedOptionUtils() {
        // Utility class is supposed to be used as static
    }


    /**
     * Returns a list of database names provided after INCLUDE or EXCLUDE prefix
     * as a list of strings. Value of advanced option has to follow format
     * {INCLUDE|EXCLUDE} (<database1>,<database2>, ...)
     *
     * @param option Value of advanced option and input to normalize.
     * @return List of strings as normalized input.
     */
    public static List<String> parseAdvancedOptionDbList(String option) {
        if (StringUtils.isNotBlank(option)) {
            // Validates the format first and throws InvalidArgumentException on an unknown prefix.
            // The bracket search runs on the untrimmed input.
            String prefix = getOptionPrefix(option.trim());
            final Matcher matcher = EXTRACT_DATABASES_IN_BRACKETS_PATTERN.matcher(option);

            // ALL ignores any listed databases and always yields an empty list.
            if (matcher.find() && !prefix.equalsIgnoreCase(ALL)) {
                return getListOfDbs(matcher.group(1));
            }
        }
        return Collections.emptyList();
    }

    /**
     * Converts string in format '<database1>,<database2>, ...' to list of database names.
     *
     * @param dbList Normalized string of database names.
     * @return List of database name strings.
     */
    public static List<String> getListOfDbs(String dbList) {
        if (StringUtils.isBlank(dbList)) {
            return Collections.emptyList();
        }
        // Empty items are kept: "a,,b" gives ["a", "", "b"]. Duplicates are not removed.
        return Arrays.stream(dbList.split(",")).map(String::trim).collect(Collectors.toList());
    }

    /**
     * Returns keyword that will be injected to parametrized SQL query, based on provided option value.
     *
     * @param option The value of advanced option.
     * @return String with keyword or empty string for ALL keyword if option is blank.
     */
    private static String getDbSubsetQueryKeyword(String option) {
        if (StringUtils.isNotBlank(option)) {
            String prefix = getOptionPrefix(option.trim());
            String keyword = "";

            // Any prefix other than ALL or EXCLUDE maps to IN. The regex only allows INCLUDE here.
            if (!prefix.equalsIgnoreCase(ALL)) {
                keyword = prefix.equalsIgnoreCase(EXCLUDE) ? "NOT IN" : "IN";
            }
            return keyword;
        }

        return "";
    }

    /**
     * Returns normalized string containing the subset query suffix for
     * provided advanced option value and list of databases.
     * <p>
     * The result of this method should be used for PreparedStatement to avoid SQL injections
     * e.g. instead of injecting database names directly to query
     * SELECT * FROM ... WHERE dbname IN ({database1}, {database2}, ...;
     * please use:
     * SELECT * FROM ... WHERE dbname {database-subset-query} and set specific variables instead.
     *
     * @param option Value of advanced option.
     * @param dbs    List of databases from the option.
     * @return Normalized string containing the subset query.
     */
    public static String getDbSubsetQueryFromPrefix(String option, List<String> dbs) {
        String keyword = getDbSubsetQueryKeyword(option);
        // An empty keyword (ALL) or an empty list produces "", meaning no filter. This keeps "IN
        // ()" out of the SQL.
        if (StringUtils.isNotBlank(keyword) && !dbs.isEmpty()) {
            return getParameterizedSubsetQuery(keyword, dbs);
        }
        return "";
    }

    /**
     * Returns normalized string containing the subset query suffix for
     * provided advanced option value and list of databases.
     * <p>
     * The result of this method should be used for PreparedStatement to avoid SQL injections
     * e.g. instead of injecting database names directly to query
     * SELECT * FROM ... WHERE dbname IN ({database1}, {database2}, ...;
     * please use:
     * SELECT * FROM ... WHERE dbname {database-subset-query} and set specific variables instead.
     *
     * @param option Value of advanced option.
     * @return Normalized string containing the subset query.
     */
    public static String getDbSubsetQueryFromOption(String option) {
        // Blank options skip parsing, so they never reach getOptionPrefix and never throw.
        if (StringUtils.isNotBlank(option)) {
            List<String> dbs = parseAdvancedOptionDbList(option);
            String keyword = getDbSubsetQueryKeyword(option);

            if (StringUtils.isNotBlank(keyword) && !dbs.isEmpty()) {
                return getParameterizedSubsetQuery(keyword, dbs);
            }
        }

        return "";
    }

    private static String getOptionPrefix(String option) {
        Matcher matcher = ADVANCED_OPTION_VALUE_PATTERN.matcher(option);

        if (matcher.find()) {
            return matcher.group(1);
        } else {
            LOGGER.info("Incorrect value format in TRACK_BACKUPS_FOR_DBS advanced option = [{}].", option);
            throw new InvalidArgumentException(
                    String.format("The value '%s' defined in Advanced Option TRACK_BACKUPS_FOR_DBS is incorrect.",
                            option));
        }
    }

    private static String getParameterizedSubsetQuery(String keyword, List<String> dbs) {
        // Create parametrized SQL query expressed as a text, with query parameters that will be set after.
        // This mitigates the risk of the SQL injection exploits.
        // Number of '?' query parameters equals the number of dbs
        return keyword + " (" + StringUtils.repeat("?", ", ", dbs.size()) + ")";
    }
}
