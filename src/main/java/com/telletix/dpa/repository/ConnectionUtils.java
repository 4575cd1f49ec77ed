package com.telletix.dpa.repository;

import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.jdbc.datasource.ThreadBoundDataSource;
import com.zaltadex.ignite.common.jdbc.exceptions.DatabaseConnectionException;
import com.telletix.dpa.credentials.domain.CredentialsException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * Utility methods for management of thread-bound {@link SingleConnectionDataSource} instances.
 */
public class ConnectionUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionUtils.class);

  /**
   * Fallback in seconds, used only when the system property cannot be parsed.
   */
  private static final int DEFAULT_SOCKET_TIMEOUT = 300;

  // A positive value overrides the socket timeout of the connection properties;
  // zero or a negative value leaves the connection properties unchanged.
  // A non-zero value read from the system property must be at least 120 seconds.

  public static int socketTimeout = -1;

  static {

    String timeoutValue = null;

    try {

      timeoutValue = System.getProperty("com.zaltadex.idc.wizard.socketTimeout");

      if (timeoutValue != null) {

        socketTimeout = Integer.parseInt(timeoutValue);

        // Zero is kept and means no override; values from 1 to 119 and negatives are raised to
        // 120. For example, 60 becomes 120 and -5 becomes 120.
        if (socketTimeout != 0 && socketTimeout < 120) {

          LOGGER.warn("Invalid system property value [com.zaltadex.idc.wizard.socketTimeout]: {}. Setting to minimum of 120 seconds.",
              timeoutValue);

          socketTimeout = 120;
        }
      }

    } catch (Exception e) {
      LOGGER.warn("Invalid system property [com.zaltadex.idc.wizard.socketTimeout]: {}", timeoutValue);
      socketTimeout = DEFAULT_SOCKET_TIMEOUT;
    }
  }

  /**
   * Creates a {@link SingleConnectionDataSource} for the given properties and binds it to the
   * current thread.
   *
   * @param connectionProperties properties of the database to create the data source for
   * @return single connection data source shared in the context of current thread
   */
  public static SingleConnectionDataSource getDataSource(ConnectionProperties connectionProperties) {

    ConnectionProperties dataSourceProperties = connectionProperties;

    int socketTimeout = getSocketTimeout();

    // The properties are cloned before the timeout is set so the caller's shared properties object
    // stays unchanged.
    if (socketTimeout > 0) {

      dataSourceProperties = dataSourceProperties.cloneProperties();
      dataSourceProperties.setSocketTimeout(socketTimeout);
    }

    LOGGER.debug("Creating datasource [{}]", dataSourceProperties);

    try {

      SingleConnectionDataSource dataSource = JdbcConnectionUtils
          .getSingleConnectionDataSource(dataSourceProperties);
      // The database type comes from the caller's properties, which are the same as the clone's
      // apart from the timeout.
      ThreadBoundDataSource.set(dataSource, connectionProperties.getDatabaseType());
      return dataSource;

    } catch (CredentialsException ce) {

      LOGGER.warn("Credentials retrieval error.", ce);
      throw ce;

    } catch (DatabaseConnectionException ce) {

      LOGGER.warn("Database connection failed: {}\nCause: {}\n", ce.getMessage(), ce.getCause());
      throw ce;
    }
  }

  public static int getSocketTimeout() {
    return socketTimeout;
  }

  /**
   * Clears the data source bound to the current thread.
   *
   * @param connectionProperties properties of the database, used for logging only
   */
  public static void closeDataSource(ConnectionProperties connectionProperties) {

    LOGGER.debug("Closing datasource [{}]", connectionProperties);

    ThreadBoundDataSource.clear();
  }
}
