/*
 * Reads every CONPRM entry whose name ends in "-GLOBAL-SEQ". For each name that splits into a
 * prefix and a numeric id, it inserts the prefix and value into the CON_KEY table for that id. It
 * then removes the CONPRM entry even if the insert failed. Entries that do not match the pattern
 * stay in CONPRM.
 */
package com.zaltadex.idc.repo.migration.upgrade;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.intellij.lang.annotations.Language;
import org.slf4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Migrates keys from CONPRM to appropriate CON_KEY tables.
 */
public final class MigrateKeysFromConprmUpgrade {

    @Language("SQL")
    private static final String GET_ALL_SEQUENCES = "select P, V from CONPRM where P like '%-GLOBAL-SEQ'";

    /**
     * For example, "ABC_12-GLOBAL-SEQ" gives name "ABC" and id "12". find() lets a match start
     * partway into the key, so a name part containing digits is cut down to the non-digits just
     * before the underscore.
     */
    private static final Pattern SEQUENCE_ID_PATTERN = Pattern.compile("(\\D*)_(\\d+)-GLOBAL-SEQ$");

    public static void migrate(final JdbcTemplate jdbcTemplate, Logger logger) {
        try {
            Map<String, Long> sequences = new HashMap<>();
            jdbcTemplate.query(GET_ALL_SEQUENCES, (RowCallbackHandler) (rs) -> sequences.put(rs.getString("P"), rs.getLong("V")));
            sequences.forEach((key, value) -> {
                Matcher matcher = SEQUENCE_ID_PATTERN.matcher(key);
                if (matcher.find()) {
                    final String name = matcher.group(1);
                    final String id = matcher.group(2);
                    try {
                        // The table name is built from the digit group only. The name and value
                        // are bound as parameters.
                        jdbcTemplate.update("insert into CON_KEY_" + id + " values (?,?)", name, value);
                    } catch (Exception e) {
                        // a failed insert is ignored, the old entry is removed anyway
                    } finally {
                        jdbcTemplate.update("delete from CONPRM where P = ?", key);
                    }
                }
            });
        } catch (Exception e) {
            logger.error("An error occurred when migrating database specific sequences to CON_KEY tables.", e);
        }
    }
}
