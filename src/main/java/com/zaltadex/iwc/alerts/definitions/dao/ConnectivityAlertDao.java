/*
 * Reads and writes per-database settings and a failed-connection record in the CONDPRM and CONPRM
 * tables, using the Spring JdbcTemplate built from the given DataSource. Numeric settings are
 * looked up for the alert's database first, then globally, and fall back to built-in defaults. The
 * failed-attempt record is a "count|epochMillis" string stored under a parameter name derived from
 * the alert ID. Writing the record deletes any existing row first, and reading it parses the
 * string back into a two-element array. Every query is keyed on the database ID taken from the
 * alert at construction.
 */
package com.zaltadex.iwc.alerts.definitions.dao;

import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.iwc.alerts.DatabaseAlert;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * Connectivity alert DAO to allow updating previous data for a specific connectivity alert.
 *
 */
public class ConnectivityAlertDao extends JdbcDaoSupport {

  private static final Logger LOGGER = LoggerFactory.getLogger(ConnectivityAlertDao.class);

  protected static final int DEFAULT_NUMBER_OF_ATTEMPTS = 3;
  private static final int DEFAULT_TIME_BETWEEN_ATTEMPTS = 90;
  /**
   * The alert ID is appended to this prefix, so each alert on the same database keeps its own
   * failed-attempt row.
   */
  private static final String FAILED_CONNECTION_PARAM_NAME = "CONNECTIVITY_ALERT_FAILED_ATTEMPT_COUNT_";

  private final DatabaseAlert databaseAlert;
  private final String paramName;
  private final Integer databaseId;

  public ConnectivityAlertDao(DatabaseAlert databaseAlert, DataSource dataSource) {
    // This must run before any getJdbcTemplate call, because JdbcDaoSupport builds the template
    // from this DataSource.
    setDataSource(dataSource);
    this.databaseAlert = databaseAlert;
    // For example, alert ID 7 gives the key "CONNECTIVITY_ALERT_FAILED_ATTEMPT_COUNT_7".
    this.paramName = FAILED_CONNECTION_PARAM_NAME + this.databaseAlert.getAlertId();
    this.databaseId = databaseAlert.getDatabaseId();
  }

  public String getMonitorStatus() {
    String sql = "select STATUS from COND where ID=?";
    try {
      return getJdbcTemplate().queryForObject(sql, new Object[]{ databaseId }, String.class);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Fetch the (table) parameter. If not found fetch the (global) parameter. If neither is found or both are found but are not
   * numeric, default.
   */
  protected int getNumericParameter(Parameter parameter, int defaultValue) {
    // This is the per-database override, matched on both parameter name and database ID.
    Integer value = doQuery("select V from CONDPRM where P=? and ID=?", new Object[]{ parameter.getName(), databaseId });
    if (value != null) {
      return value;
    }
    // This is the global value, used only when the per-database lookup yields null, whether from a
    // missing row, null text or an unparsable value.
    value = doQuery("select V from CONPRM where P=?", new Object[]{ parameter.getName() });
    if (value != null) {
      return value;
    }
    return defaultValue;
  }

  private Integer doQuery(String query, Object[] args) {
    try {
      // The value is stored as text, so non-numeric text raises NumberFormatException; the handler
      // below logs it and returns null, and the caller then moves on to the next source.
      String result = getJdbcTemplate().queryForObject(query, args, String.class);
      if (result == null) {
        return null;
      }
      return Integer.parseInt(result);
    } catch (EmptyResultDataAccessException e) {
      return null;
    } catch (Exception e) {
      // args[0] is the parameter name in both queries built by getNumericParameter.
      LOGGER.warn("Error retrieving database parameter [{}] for Database ID [{}]: {}", new Object[]{ args[0], databaseId, e.toString() });
      return null;
    }

  }

  public int getMinimumTimeBetweenAttempts() {
    return getNumericParameter(Parameter.ALERT_CONNECTION_INTERVAL, DEFAULT_TIME_BETWEEN_ATTEMPTS);
  }

  public int getMaximumNumberOfAttempts() {
    return getNumericParameter(Parameter.ALERT_CONNECTION_ATTEMPTS, DEFAULT_NUMBER_OF_ATTEMPTS);
  }

  /**
   * Returns failed connection attempt information in the form [attemptCount, attemptTime].
   */
  public long[] getFailedConnectionAttemptInformation() {
    // The result stays {0, 0} when no row exists, the value is null, or the value does not split
    // into exactly two parts.
    long[] results = new long[2];
    String sql = "select V from CONDPRM where ID=? and P=?";
    String value = null;
    try {
      value = getJdbcTemplate().queryForObject(sql, new Object[] { databaseId, paramName }, String.class);
      if (value != null) {
        // For example, "3|5000" yields [3, 5000].
        String[] parts = value.split("\\|"); // "|" is regex alternation meta character
        if (parts.length == 2) {
          results[0] = Integer.parseInt(parts[0]);
          results[1] = Long.parseLong(parts[1]);
        }
      }
    } catch (EmptyResultDataAccessException e) {
      // No failed attempt recorded.
    } catch (Exception e) {
      LOGGER.warn("Error retrieving failed connection attempt [CONDPRM.P={}, databaseId={}, value={}]: {}", new Object[]{
          paramName, databaseId, value, e.toString() });
      // On a query or parse error the count becomes Integer.MAX_VALUE, which is at least as large
      // as any int maximum it is compared with; the time stays 0.
      results[0] = Integer.MAX_VALUE;
    }
    return results;
  }

  public void clearFailedConnectionResult() {
    getJdbcTemplate().update("delete from CONDPRM where ID=? and P=?", new Object[]{ databaseId, paramName });
  }

  public void writeFailedConnectionResult(long attemptCount) {
    // Deleting before inserting keeps a single row per database ID and key. The delete and the
    // insert are two separate updates.
    clearFailedConnectionResult();
    // The current epoch-millisecond time becomes the second element returned by
    // getFailedConnectionAttemptInformation.
    String value = attemptCount + "|" + System.currentTimeMillis();
    getJdbcTemplate().update("insert into CONDPRM (ID,P,V) values (?, ?, ?)", new Object[]{ databaseId, paramName, value });
  }

  protected DatabaseAlert getDatabaseAlert() {
    return databaseAlert;
  }

}
