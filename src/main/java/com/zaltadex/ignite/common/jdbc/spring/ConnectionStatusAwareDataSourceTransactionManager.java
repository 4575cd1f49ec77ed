/*
 * Rolls back a Spring-managed JDBC transaction only while its connection is still open. A closed
 * connection, or a rollback failure that ExceptionUtils classes as a connection problem, ends the
 * rollback quietly; any other SQLException becomes a TransactionSystemException.
 */
package com.zaltadex.ignite.common.jdbc.spring;

import com.zaltadex.idc.util.ExceptionUtils;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.JdbcTransactionObjectSupport;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.transaction.support.DefaultTransactionStatus;

/**
 * This extends the Spring {@link DataSourceTransactionManager} so that attempted
 * rollbacks are aborted if the connection is closed.
 */
public class ConnectionStatusAwareDataSourceTransactionManager extends DataSourceTransactionManager {

	private static final long serialVersionUID = 8615616788761472438L;
	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionStatusAwareDataSourceTransactionManager.class);

	@Override
	protected void doRollback(DefaultTransactionStatus status) {
		// Casting assumes the transaction object extends JdbcTransactionObjectSupport and holds a
		// connection.
		Connection connection = ((JdbcTransactionObjectSupport) status.getTransaction()).getConnectionHolder()
				.getConnection();

		if (status.isDebug()) {
			LOGGER.debug("Rolling back JDBC transaction on Connection [{}]", connection);
		}
		try {
			// A connection closed after this check but before rollback is caught as a connection
			// problem below.
			if (connection.isClosed()) {
				if (status.isDebug()) {
					LOGGER.debug("JDBC transaction rollback aborted because connection is closed");
				}
			} else {
				try {

					// Call connection rollback method
					connection.rollback();
				} catch (SQLException e) {
					// If connection was closed (possible race condition), then log and return
					if (!ExceptionUtils.isConnectionProblem(e)) {
						// Rethrown so the outer catch wraps it; connection problems are only
						// logged.
						throw new SQLException("JDBC transaction rollback aborted: " + e.getMessage(), e);
					} else {
						LOGGER.debug("JDBC transaction rollback aborted because connection is closed");
					}
				}
			}
		} catch (SQLException e) {
			// Also covers an SQLException thrown by isClosed itself.
			throw new TransactionSystemException("Could not roll back JDBC transaction", e);
		}
	}
}
