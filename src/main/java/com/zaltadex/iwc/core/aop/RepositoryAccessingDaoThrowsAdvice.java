/*
 * Throws advice for Spring DataAccessException that logs the message and then rethrows it as a
 * repository exception when the cause can be classified. Connection failures become
 * RepositoryConnectionException through ConnectionExceptionTranslator. SQL timeouts, recognized
 * per repository database type from the wrapped SQLException, become
 * RepositoryDatabaseAccessTimeoutException. Anything else is rethrown unchanged. The
 * RepositoryManager must be set before any exception arrives, because the type check and both
 * translated exceptions read from it.
 */
package com.zaltadex.iwc.core.aop;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionFailureReason;
import com.zaltadex.ignite.common.jdbc.exceptions.ConnectionExceptionTranslator;
import com.zaltadex.ignite.common.jdbc.exceptions.DatabaseConnectionException;
import com.zaltadex.ignite.common.jdbc.exceptions.RepositoryConnectionException;
import com.zaltadex.iwc.core.RepositoryManager;
import com.zaltadex.iwc.core.logging.IgniteExceptionLogger;
import com.zaltadex.iwc.repository.exceptions.RepositoryDatabaseAccessTimeoutException;

import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.sql.SQLException;

import org.springframework.aop.ThrowsAdvice;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.UncategorizedSQLException;

/**
 * This advice translates the Spring DataAccessException thrown by JDBC operations
 * into a Ignite Repository exception class.
 */
public class RepositoryAccessingDaoThrowsAdvice implements ThrowsAdvice
{
	private RepositoryManager repoManager;
	private IgniteExceptionLogger exceptionLogger = null;

	public void setRepositoryManager(final RepositoryManager mgr) {
		repoManager = mgr;
	}
	public void setExceptionLogger(final IgniteExceptionLogger l) {
		exceptionLogger = l;
	}

	public void afterThrowing(final Method m, final Object[] args, final Object target, final DataAccessException e) throws Throwable {
		if (exceptionLogger != null) {
			// Only the message text is logged here; the exception itself is thrown further down.
			exceptionLogger.logException(m, args, target, e.getMessage());
		}
		// throwConnectionException never returns normally, so a connection failure never reaches
		// the timeout checks below.
		if (e instanceof CannotGetJdbcConnectionException) {
			throwConnectionException((CannotGetJdbcConnectionException) e);
		}

		final DatabaseType repositoryDatabaseType = repoManager.getRepositoryDatabaseType();

		// Throw a repository timeout exception.
		if (e.getCause() != null && e.getCause() instanceof SQLException) {
			boolean isTimeout = false;
			final SQLException sqle = (SQLException) e.getCause();
			// Determine if this is a timeout exception.
			switch (repositoryDatabaseType) {
				case ORACLE:
					// Oracle needs both error code 17002 and the message text; either one alone
					// does not count as a timeout.
					isTimeout = sqle.getErrorCode() == 17002 && sqle.getMessage().toLowerCase().contains("socket read timed out");
					break;
				case SQLSERVER: // SQLSERVER and SYBASE are handled the same way.
				case SYBASE:
					// SQL Server and Sybase timeouts are recognized by a SocketTimeoutException
					// directly beneath the SQLException.
					isTimeout = sqle.getCause() != null && sqle.getCause() instanceof SocketTimeoutException;
					break;
				case AZURESQLDB:
				case AZURESQLMI:
					// The Azure variants test the nested cause's message, null-checked because a
					// cause need not carry one.
					isTimeout = sqle.getCause() != null
							&& sqle.getCause().getMessage() != null
							&& sqle.getCause().getMessage().toLowerCase().contains("respond after a period of time");
					break;
				case MYSQL:
					// MySQL checks only the SQLException's own message, case-insensitively.
					isTimeout = sqle.getMessage().toLowerCase().contains("connection timed out");
					break;
				// Other database types leave isTimeout false, so their exceptions are rethrown
				// unchanged.
				default:
					// We're not handling time-out for this database
			}

			if (isTimeout) {
				throwTimeoutException(e);
			}
		}

		// Reached for every exception that was not translated above; the original
		// DataAccessException propagates.
		throw e;
	}

	/**
	 * Always throws: either the translated connection exception, or one with reason UNKNOWN that
	 * wraps whatever failed during translation.
	 */
	private void throwConnectionException(final CannotGetJdbcConnectionException e) {
		try {
			final DatabaseConnectionException dcx = ConnectionExceptionTranslator.translate(repoManager.getRepositoryConnectionProperties(), e);
			throw new RepositoryConnectionException(dcx);
		} catch (final RepositoryConnectionException e1) {
			// Rethrown as is so that the catch-all below does not wrap the exception built just
			// above a second time.
			throw e1;
		} catch (final Exception e2) {
			throw new RepositoryConnectionException(ConnectionFailureReason.UNKNOWN, null, e2);
		}
	}

	/**
	 * Attaches the failing SQL text when the Spring exception carries it as an
	 * UncategorizedSQLException; otherwise sql stays null.
	 */
	private void throwTimeoutException(final DataAccessException e) {
		String sql = null;
		if (e instanceof UncategorizedSQLException) {
			sql = ((UncategorizedSQLException) e).getSql();
		}
		throw new RepositoryDatabaseAccessTimeoutException(repoManager.getRepositoryConnectionProperties(), e, sql);
	}
}
