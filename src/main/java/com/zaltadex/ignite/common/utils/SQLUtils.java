/*
 * JDBC helpers that set statement parameters, mapping null to setObject(index, null), and that
 * read and write timestamps through a Calendar in a chosen time zone. Other helpers build
 * placeholder fragments for IN and LIKE clauses. Two getSqlString overloads render a statement
 * with its argument values inlined for display. The named-parameter overload turns named
 * parameters into positional '?' markers with Spring's NamedParameterUtils and flattens their
 * values. It then hands both to the positional overload, which formats the SQL and either
 * substitutes or lists the values.
 */
package com.zaltadex.ignite.common.utils;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.utils.sql.SQLFormatter;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterUtils;
import org.springframework.jdbc.core.namedparam.ParsedSql;

public class SQLUtils {

    /**
     * Shared by the UTC helpers; each call builds its own Calendar from this zone, so no Calendar
     * is reused between calls.
     */
    private static final TimeZone UTC_TIME_ZONE = TimeZone.getTimeZone("UTC");

    public static void setString(PreparedStatement statement, int index, String value) throws SQLException {
        if (value != null) {
            statement.setString(index, value);
        } else {
            // Every typed setter here routes null through setNull, because the primitive setters
            // cannot take null.
            setNull(statement, index);
        }
    }

    public static void setInt(PreparedStatement statement, int index, Integer value) throws SQLException {
        if (value != null) {
            statement.setInt(index, value);
        } else {
            setNull(statement, index);
        }
    }

    public static void setLong(PreparedStatement statement, int index, Long value) throws SQLException {
        if (value != null) {
            statement.setLong(index, value);
        } else {
            setNull(statement, index);
        }
    }

    public static void setTimestamp(PreparedStatement statement, int index, Long value) throws SQLException {
        if (value != null) {
            // The Long is read as epoch milliseconds.
            statement.setTimestamp(index, new Timestamp(value));
        } else {
            setNull(statement, index);
        }
    }

    public static void setTimestampInUtcTimeZone(PreparedStatement statement, int index, Long value) throws SQLException {
        setTimestampInTimeZone(statement, index, value, UTC_TIME_ZONE);
    }

    public static void setTimestampInTimeZone(PreparedStatement statement, int index, Long value, TimeZone timeZone)
            throws SQLException {
        if (value != null) {
            // The Calendar tells the driver which time zone to use when converting the Timestamp
            // for storage.
            statement.setTimestamp(index, new Timestamp(value), Calendar.getInstance(timeZone));
        } else {
            setNull(statement, index);
        }
    }

    public static Timestamp getTimestampInUtcTimeZone(ResultSet resultSet, String columnLabel) throws SQLException {
        return getTimestampInTimeZone(resultSet, columnLabel, UTC_TIME_ZONE);
    }

    public static Timestamp getTimestampInTimeZone(ResultSet resultSet, String columnLabel, TimeZone timeZone)
            throws SQLException {
        // The stored value is interpreted in the Calendar's zone; a SQL NULL gives null.
        return resultSet.getTimestamp(columnLabel, Calendar.getInstance(timeZone));
    }

    public static void setNull(PreparedStatement statement, int index) throws SQLException {
        // Sends null with no SQL type, leaving the type to the driver.
        statement.setObject(index, null);
    }

    public static String getSqlPlaceholders(int count) {
        // Example: 3 gives " in (?, ?, ?)", with a leading space, while 1 gives "= ?"; the
        // caller's column name comes before either.
        if (count > 1) {
            return IntStream.range(0, count).mapToObj(i -> "?").collect(Collectors.joining(", ", " in (", ")"));
        } else if (count == 1) {
            return "= ?";
        }
        // Zero or a negative count gives an empty string.
        return "";
    }
    
    public static String getSqlPlaceholdersWildcard(String key, int count) {
        if (count > 0 && StringUtils.hasText(key)) {
            // Example: key "name" and count 2 give "name like ? or name like ? "; callers supply
            // parentheses when combining this with other conditions.
            return IntStream.range(0, count)
                    .mapToObj(i -> key + " like ? ")
                    .collect(Collectors.joining("or "));
        }
        return "";
    }

    /**
     * Gets the expanded SQL. The arguments will only be substituted if
     * args is not empty
     * 
     * @param sql the original sql, without any parameter substitution (i.e.
     *        '?' are in the sql)
     * @param args the SQL arguments, in order, matching the '?' in the original
     *        sql
     * @param dbType the database type used for formatting
     * @return the expanded SQL
     */
    public static String getSqlString(String sql, Object[] args, DatabaseType dbType) {
        // A null statement returns null before any formatting.
        if (sql == null) {
            return null;
        }
        SQLFormatter sqlFormatter = new SQLFormatter();
        sqlFormatter.setSmallSQLWidth(20);
        sqlFormatter.setPageWidth(120);
        sqlFormatter.setLinebreakKeyword(false);
        sqlFormatter.setIndentSpacesPerLevel(3);
        if (dbType == null) {
            // Formatting always gets a type; a null dbType becomes UNKNOWN, which also means the
            // Oracle date branches below are skipped.
            dbType = DatabaseType.UNKNOWN;
        }
        String formatedSql = sqlFormatter.formatSQLAsString(sql, dbType);
        if (formatedSql == null) {
            // If the formatter returns null, the unformatted SQL is used instead.
            formatedSql = sql;
        }

        if (args != null && args.length > 0) {
            try {
                // the number of '?"
                long indexCnt = sql.chars().filter(num -> num == '?').count();
                // the "simple" case, the number of args matches the number of
                // '?'
                boolean simpleNoNameParams = (args.length == indexCnt);

                StringBuffer strBuff = new StringBuffer();
                Matcher matcher = null;
                // In the simple case each '?' in the formatted SQL is replaced by the next value
                // in order. Otherwise the SQL is kept as is and the values are listed beneath it,
                // numbered from 1. The count comes from the original text, so a '?' inside a
                // literal also counts.
                if (simpleNoNameParams) {
                    matcher = Pattern.compile("\\?").matcher(formatedSql);
                } else {
                    strBuff.append(formatedSql).append(System.lineSeparator());
                }
                
                for (int i = 0; i < args.length; i++) {
                    Object arg = args[i];
                    String argStrRep;
                    if (arg instanceof Calendar) {
                        // A Calendar is turned into a Timestamp first so it takes the Timestamp
                        // branch below.
                        arg = new Timestamp(((Calendar)arg).getTime().getTime());
                    }
                    // Branch order matters: Timestamp and java.sql.Date extend java.util.Date, so
                    // they must be tested before the java.util.Date branch or they would be
                    // rendered with its pattern.
                    if (arg == null) {
                        argStrRep = "NULL";
                    } else if (arg instanceof String || arg instanceof Character) {
                        // Strings and characters are wrapped in single quotes.
                        argStrRep = "'" + arg.toString() + "'"; 
                    } else if (arg instanceof Timestamp) {
                        if (dbType == DatabaseType.ORACLE) {
                            // Oracle gets to_timestamp with a format mask that matches the Java
                            // pattern, including milliseconds; other databases get a quoted
                            // string. SimpleDateFormat renders in the JVM default time zone.
                            final SimpleDateFormat dateForm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                            argStrRep = "to_timestamp('" +  dateForm.format(arg) + "','YYYY-MM-DD HH24:MI:SS.FF3')";
                        } else {
                            final SimpleDateFormat dateForm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                            argStrRep = "'" + dateForm.format(arg) + "'";
                        }
                    } else if (arg instanceof Date) {
                        if (dbType == DatabaseType.ORACLE) {
                            // A java.sql.Date is rendered to the day only.
                            final SimpleDateFormat dateForm = new SimpleDateFormat("yyyy-MM-dd");
                            argStrRep = "to_date('" + dateForm.format(arg) + "','YYYY-MM-DD')";
                        } else {
                            final SimpleDateFormat dateForm = new SimpleDateFormat("yyyy-MM-dd");
                            argStrRep = "'" + dateForm.format(arg) + "'";
                        }
                    } else if (arg instanceof java.util.Date) {
                        if (dbType == DatabaseType.ORACLE) {
                            // A plain java.util.Date is rendered to the second, without
                            // milliseconds.
                            final SimpleDateFormat dateForm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            argStrRep = "to_date('" + dateForm.format(arg) + "','YYYY-MM-DD HH24:MI:SS')";
                        } else {
                            final SimpleDateFormat dateForm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            argStrRep = "'" + dateForm.format(arg) + "'";
                        }
                    } else if (arg instanceof Boolean) {
                        // Booleans render as 1 and 0.
                        argStrRep = ((Boolean)arg).booleanValue() ? "1" : "0";
                    } else {
                        // Any other value, such as a number, uses toString without quotes.
                        argStrRep = arg.toString();
                    }

                    if (simpleNoNameParams) {
                        if (matcher.find()) {
                            // quoteReplacement stops a '$' or '\' in a value from being read as a
                            // group reference.
                            matcher.appendReplacement(strBuff, Matcher.quoteReplacement(argStrRep));
                        }
                    } else {
                        strBuff.append(System.lineSeparator()).append("  ");
                        // Indexes 1 to 10 get one extra leading space: i=0 writes "   1: value",
                        // while i=10 writes "  11: value".
                        if (i<10) {
                            strBuff.append(" ");
                        }
                        strBuff.append(i + 1).append(": ").append(argStrRep);
                    }
                }
                if (simpleNoNameParams) {
                    // Copies the text after the last replaced '?'.
                    matcher.appendTail(strBuff);
                }
                formatedSql = strBuff.toString();
            }
            catch (Exception e) {
                // not expected, attempt to fall back to something useful
                StringBuilder sb = new StringBuilder(sql);
                // Any failure falls back to the raw SQL followed by the argument list, for example
                // "[42, abc]".
                sb.append(System.lineSeparator()).append(Arrays.asList(args));
                formatedSql = sb.toString();
            }
        }
        return formatedSql;
    }
    
    /**
     * Gets the expanded SQL for a statement with named parameters. The
     * arguments will only be substituted if params is not empty
     * 
     * @param sql the original sql, with named parameters
     * @param dbType the database type used for formatting
     * @param params the named parameter values
     * @return the expanded SQL
     */
    public static String getSqlString(String sql, DatabaseType dbType, 
            Map<String, Object> params) {
        if (params != null && !params.isEmpty()) {
            MapSqlParameterSource paramSource = 
                    new MapSqlParameterSource(params);
            // Named parameters such as ":id" become '?'. A collection value expands into one '?'
            // per element, so ":ids" bound to [1, 2] becomes "?, ?".
            ParsedSql parsedSql = NamedParameterUtils.parseSqlStatement(sql);
            String sqlToUse = NamedParameterUtils.substituteNamedParameters(parsedSql, paramSource);
            Object[] paramArray = NamedParameterUtils.buildValueArray(parsedSql, paramSource, null);
            List<Object> paramsList = new ArrayList<>();
            // buildValueArray still holds each collection as one value, so it is flattened here to
            // line up with the expanded markers; Object[] elements contribute each of their items.
            for (Object val : paramArray) {
                if (val instanceof Collection<?>) {
                    for (Object subVal : (Collection<?>)val) {
                        if (subVal instanceof Object[]) {
                            paramsList.addAll(Arrays.asList((Object[])subVal));
                        } else {
                            paramsList.add(subVal);
                        }
                    }
                } else {
                    paramsList.add(val);
                }
            }
            // With one value per '?', the positional overload normally takes the simple
            // substitution path.
            return getSqlString(sqlToUse, paramsList.toArray(), dbType);
        } else {
            // Without params no expansion happens; the cast selects the positional overload, which
            // then only formats the SQL.
            return getSqlString(sql, (Object[])null, dbType);
        }
    }
}
