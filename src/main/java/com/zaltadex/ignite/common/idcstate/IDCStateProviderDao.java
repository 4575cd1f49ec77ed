/*
 * Reads and removes repository rows through one JDBC connection supplied by setConnection, which
 * must be called before any query method. Parameters come from key/value rows in CONPRM, the
 * schema version from CON_VERSION, counts from COND and CON_MUD, and the database clock from a
 * query chosen by DatabaseType. Each method opens its own statement and closes it and any result
 * set in finally blocks. The connection itself is never closed here, so the caller owns it. Most
 * failures come back as RuntimeException, while isValidRepo rethrows the original SQLException and
 * getRepositoryTime throws IllegalArgumentException for unsupported types.
 */
package com.zaltadex.ignite.common.idcstate;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.telletix.dpa.logging.PeriodicLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.NoSuchElementException;
import java.util.TimeZone;

public class IDCStateProviderDao {

    /**
     * Rate-limits the invalid-repository warning in isValidRepo to one entry per hour (60*60*1000
     * ms).
     */
    private static final PeriodicLogger PERIODIC_LOGGER = new PeriodicLogger(IDCStateProviderDao.class);

    /**
     * Null until setConnection is called.
     */
    private Connection cn;

    /**
     * The stored key is upper-cased in SQL and the caller's key is upper-cased and trimmed in
     * Java, so lookups ignore case on both sides.
     */
    private final static String SQL_GET_PARM = "select V from CONPRM where upper(P) = ?";
    private final static String SQL_DELETE_PARM = "delete from CONPRM where upper(P) = ?";
    private final static String SQL_IS_VALID_CONPRM = "select count(1) from CONPRM";
    private final static String SQL_IS_VALID_CONLIC = "select count(1) from CONLIC";
    private final static String SQL_IS_VALID_COND = "select count(1) from COND";
    private final static String SQL_IS_VALID_CONVERSION = "select count(1) from CON_VERSION";
    private final static String SQL_GET_REPO_VERSION = "select VERSION from CON_VERSION where ARTIFACT = 'REPOVERSION'";
    /**
     * Unlike SQL_GET_PARM, this is an exact, case-sensitive key match.
     */
    private final static String SQL_GET_REPO_GUID = "select V from CONPRM where P = 'REPO_GUID'";
    private final static String SQL_REPO_TIME_ORACLE = "select sysdate REPO_DATE from dual";
    private final static String SQL_REPO_TIME_SQL_SERVER = "select CURRENT_TIMESTAMP REPO_DATE";
    private final static String SQL_REPO_TIME_MYSQL = "select NOW() REPO_DATE";
    private final static String SQL_MON_DB_COUNT = "select COUNT(1) from COND";
    private final static String SQL_UNREGISTERED_MON_DB_COUNT = "select COUNT(1) from CON_MUD";
    /**
     * Passed to getTimestamp so the repository clock value is read as GMT before being turned into
     * epoch milliseconds.
     */
    private final static Calendar GMT_CAL = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

    /**
     * Both heartbeat keys are read the same way. The old key is also removed by
     * deleteOldHeartBeatParameter.
     */
    private final static String OLD_HEARTBEAT = "IDC_HEARTBEAT";
    private final static String HEARTBEAT = "PI_HEARTBEAT";

    /**
     * Returns the V column of the first matching row. It returns null for a null key or when no
     * row matches. For example, the key " pi_heartbeat" is looked up as "PI_HEARTBEAT".
     */
    public String getRepositoryParameter(final String key) {
        if (key == null) {
            return null;
        }

        String ret = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = cn.prepareStatement(SQL_GET_PARM);
            stmt.setString(1, key.toUpperCase().trim());
            rs = stmt.executeQuery();
            if (rs.next()) {
                ret = rs.getString(1);
            }
        } catch (Exception e) {
            // Any failure, including a null connection, is wrapped so callers only see
            // RuntimeException.
            throw new RuntimeException("Unable to get the repository parameter " + key + ": " + e, e);
        } finally {
            // The nested finally closes the statement even if closing the result set throws. Close
            // errors are swallowed so they cannot replace the returned value or the exception from
            // the try.
            try {
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } finally {
                    if (stmt != null) {
                        stmt.close();
                        stmt = null;
                    }
                }
            } catch (Exception ignored) {
            }
        }

        return ret;
    }

    public void deleteOldHeartBeatParameter() {
        deleteParameter(OLD_HEARTBEAT);
    }

    /**
     * Does nothing for a null key. Otherwise it deletes every row whose upper-cased key matches,
     * and matching no rows is not an error.
     */
    public void deleteParameter(final String key) {
        if (key == null) {
            return;
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = cn.prepareStatement(SQL_DELETE_PARM);
            stmt.setString(1, key.toUpperCase().trim());
            stmt.execute();
        } catch (Exception e) {
            throw new RuntimeException("Unable to delete the repository parameter " + key + ": " + e, e);
        } finally {
            try {
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } finally {
                    if (stmt != null) {
                        stmt.close();
                        stmt = null;
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Checks that the repository tables exist; returns false when they are missing.
     */
    public boolean isValidRepo(DatabaseType type) throws Exception {
        Statement stmt = null;
        try {
            // One statement runs four probe queries whose results are never read. The first query
            // that hits a missing table throws, so the remaining probes are skipped.
            stmt = cn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            stmt.executeQuery(SQL_IS_VALID_CONPRM);
            stmt.executeQuery(SQL_IS_VALID_COND);
            stmt.executeQuery(SQL_IS_VALID_CONVERSION);
            stmt.executeQuery(SQL_IS_VALID_CONLIC);
            return true;
        } catch (SQLException e) {
            // The table-missing mapping is done per database type. Any type or error not matched
            // below, AZURESQLDB included, reaches the rethrow.
            if (type == DatabaseType.SQLSERVER) {
                String ss = e.getSQLState();
                String es = e.getMessage();
                if (es != null) {
                    es = es.toLowerCase();
                } else {
                    es = "";
                }

                // Either SQLState code, or a message starting with "invalid object name", counts
                // as a missing table. The message is lower-cased first so the prefix check ignores
                // case, and a null message becomes "" so startsWith cannot fail.
                if ("42S02".equalsIgnoreCase(ss)
                        ||
                        "S0002".equalsIgnoreCase(ss)
                        ||
                        es.startsWith("invalid object name")) {
                    //table or view does not exist
                    return false;
                }
            } else if (type == DatabaseType.ORACLE  && e.getMessage().indexOf("ORA-00942") >= 0) {
                //table or view does not exist
                return false;
            } else if (type == DatabaseType.MYSQL && e.getErrorCode() == 1286 && e.getSQLState().equals("42000")) {
                // This is the only branch that logs, and it logs at most once per hour interval.
                PERIODIC_LOGGER.atWarn()
                        .atInterval(60*60*1000L)

                        .withArguments(e.getLocalizedMessage())
                        .log("Invalid Repository: {}");
                return false;
            }
            // Rethrows the original SQLException unwrapped, unlike the other query methods.
            throw e;
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns the first row's value. When there are no rows, the NoSuchElementException is caught
     * by the catch below and comes back wrapped in RuntimeException.
     */
    public String getRepositoryGuid() {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = cn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            rs = stmt.executeQuery(SQL_GET_REPO_GUID);
            if (rs.next()) {
                return rs.getString(1);
            } else {
                throw new NoSuchElementException("No results were returned from the 'CONPRM' table for the Repository GUID.");
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to get the repository GUID from the 'CONPRM' table. " + e, e);
        } finally {
            try {
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } finally {
                    if (stmt != null) {
                        stmt.close();
                        stmt = null;
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The -1 default is never returned: the method either returns the row's value or throws. The
     * "no results" RuntimeException is caught and wrapped a second time. Per JDBC, getInt gives 0
     * for a SQL NULL.
     */
    public int getRepositoryVersion() {
        int ret = -1;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = cn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            rs = stmt.executeQuery(SQL_GET_REPO_VERSION);
            if (rs.next()) {
                ret = rs.getInt(1);
            } else {
                throw new RuntimeException("No results were returned from the 'CON_VERSION' table for the Repository version.");
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to get the repository version from the 'CON_VERSION' table. " + e, e);
        } finally {
            try {
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } finally {
                    if (stmt != null) {
                        stmt.close();
                        stmt = null;
                    }
                }
            } catch (Exception ignored) {
            }
        }

        return ret;
    }

    /**
     * Selects the clock query by type, with SQLSERVER and AZURESQLDB sharing one. Any other type
     * throws IllegalArgumentException before a statement is opened, so that exception is not
     * wrapped. A null type throws NullPointerException from the switch.
     */
    public long getRepositoryTime(DatabaseType type) {
        long ret = -1;
        String sql = null;
        switch (type) {
            case ORACLE:
                sql = SQL_REPO_TIME_ORACLE;
                break;
            case SQLSERVER:
            case AZURESQLDB:
                sql = SQL_REPO_TIME_SQL_SERVER;
                break;
            case MYSQL:
                sql = SQL_REPO_TIME_MYSQL;
                break;
            default:
                throw new IllegalArgumentException("Unable to get the repository time, the repository database type is not supported.");
        }

        if (sql == null) {
            return ret;
        }

        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = cn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            rs = stmt.executeQuery(sql);
            if (rs.next()) {
                // Returns epoch milliseconds. If the query yields no row, the -1 default is
                // returned.
                ret = rs.getTimestamp(1, GMT_CAL).getTime();
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to get the repository time. " + e, e);
        } finally {
            try {
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } finally {
                    if (stmt != null) {
                        stmt.close();
                        stmt = null;
                    }
                }
            } catch (Exception ignored) {
            }
        }

        return ret;
    }

    /**
     * Returns the stored value as a long. It returns -1 when the row is missing or empty, or when
     * the value is not a plain number. Long.parseLong does not trim, so " 123" gives -1.
     */
    public long getOldHeartbeat() {
        long ret = -1;
        final String t = getRepositoryParameter(OLD_HEARTBEAT);
        if (t == null || t.isEmpty()) {
            return ret;
        }

        try {
            ret = Long.parseLong(t);
        } catch (NumberFormatException ignored) {
        }
        return ret;
    }

    /**
     * Same parsing rules as getOldHeartbeat, applied to the current heartbeat key.
     */
    public long getHeartbeat() {
        long ret = -1;
        final String t = getRepositoryParameter(HEARTBEAT);
        if (t == null || t.isEmpty()) {
            return ret;
        }

        try {
            ret = Long.parseLong(t);
        } catch (NumberFormatException ignored) {
        }
        return ret;
    }

    /**
     * Counts all COND rows. A missing row or any SQL failure becomes a RuntimeException.
     */
    public int getMonitorDatabaseCount() {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = cn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            rs = stmt.executeQuery(SQL_MON_DB_COUNT);
            if (rs.next()) {
                return rs.getInt(1);
            } else {
                throw new NoSuchElementException("No results were returned when trying to get the monitored instance count.");
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to get the monitored instance count. " + e, e);
        } finally {
            try {
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } finally {
                    if (stmt != null) {
                        stmt.close();
                        stmt = null;
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Counts all CON_MUD rows, following the same error rules as getMonitorDatabaseCount.
     */
    public int getUnRegisteredMonitorDatabaseCount() {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = cn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            rs = stmt.executeQuery(SQL_UNREGISTERED_MON_DB_COUNT);
            if (rs.next()) {
                return rs.getInt(1);
            } else {
                throw new NoSuchElementException("No results were returned trying to get the unregistered monitored instance count.");
            }
        } catch (Exception e) {
            throw new RuntimeException("Unable to get the unregistered monitored instance count. " + e, e);
        } finally {
            try {
                try {
                    if (rs != null) {
                        rs.close();
                        rs = null;
                    }
                } finally {
                    if (stmt != null) {
                        stmt.close();
                        stmt = null;
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Replaces the connection used by later calls. The previous connection is not closed here.
     */
    public void setConnection(final Connection cn) {
        this.cn = cn;
    }
}
