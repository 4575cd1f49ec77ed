/*
 * Wraps JdbcTemplate single-value queries so that a SQL NULL result comes back as zero rather than
 * a boxed null; each overload passes the SQL, optional arguments and optional JDBC type codes
 * straight to queryForObject.
 */
package com.telletix.dpa.core.utils;

import org.intellij.lang.annotations.Language;
import org.springframework.jdbc.core.JdbcTemplate;

public final class SpringJdbcUtils {

    private SpringJdbcUtils() {
    }

    /**
     * queryForObject throws unless the query returns exactly one row, so the zero applies only
     * when that single value is NULL.
     */
    public static int queryForInt(final JdbcTemplate jdbcTemplate,
                                  @Language("SQL") final String sql) {

        Number val = jdbcTemplate.queryForObject(sql, Integer.class);

        return val == null ? 0 : val.intValue();
    }

    /**
     * The varargs arguments bind to the ? placeholders in order.
     */
    public static int queryForInt(final JdbcTemplate jdbcTemplate,
                                  @Language("SQL") final String sql,
                                  final Object... args) {

        Number val = jdbcTemplate.queryForObject(sql, args, Integer.class);

        return val == null ? 0 : val.intValue();
    }

    /**
     * argTypes holds java.sql.Types codes, one per entry in args, telling the driver how to bind
     * each value.
     */
    public static int queryForInt(final JdbcTemplate jdbcTemplate,
                                  @Language("SQL") final String sql,
                                  final Object[] args,
                                  final int[] argTypes) {

        Number val = jdbcTemplate.queryForObject(sql, args, argTypes, Integer.class);

        return val == null ? 0 : val.intValue();
    }

    /**
     * Long counterparts of the int overloads, for values that may exceed the int range.
     */
    public static long queryForLong(final JdbcTemplate jdbcTemplate,
                                    @Language("SQL") final String sql) {

        Number val = jdbcTemplate.queryForObject(sql, Long.class);

        return val == null ? 0 : val.longValue();
    }

    public static long queryForLong(final JdbcTemplate jdbcTemplate,
                                    @Language("SQL") final String sql,
                                    final Object... args) {

        Number val = jdbcTemplate.queryForObject(sql, args, Long.class);

        return val == null ? 0 : val.longValue();
    }

    public static long queryForLong(final JdbcTemplate jdbcTemplate,
                                    @Language("SQL") final String sql,
                                    final Object[] args,
                                    final int[] argTypes) {

        Number val = jdbcTemplate.queryForObject(sql, args, argTypes, Long.class);

        return val == null ? 0 : val.longValue();
    }
}
