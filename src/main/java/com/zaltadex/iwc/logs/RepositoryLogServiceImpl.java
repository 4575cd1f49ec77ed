/*
 * Reads, purges, lists and writes repository log entries through an injected RepositoryLogDao and
 * applies the user's database access limits. Listing passes the authorized databases to the DAO
 * and converts the rows with RepositoryLogUtils. Detail lookup rejects entries tied to databases
 * the user can't see, and only repository administrators may purge. Write failures are logged, not
 * thrown. setRepositoryLogDao must be called before any other method.
 */
package com.zaltadex.iwc.logs;

import com.zaltadex.iwc.core.AbstractRepositoryService;
import com.zaltadex.iwc.logs.dao.RepositoryLogDao;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InsufficientRepositoryPrivilegesException;
import com.zaltadex.iwc.services.RepositoryLogService;
import com.zaltadex.iwc.utils.DateFormatFactory;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class RepositoryLogServiceImpl extends AbstractRepositoryService implements RepositoryLogService {

	private RepositoryLogDao logDao;

	public RepositoryLogServiceImpl() {
		super();
	}

	public void setRepositoryLogDao(RepositoryLogDao logDao) {
		this.logDao = logDao;
	}

	public RepositoryLogItem[] getRepositoryLogItems(RepositoryLogFilter logFilter) {
		logger.debug("Retrieving Log Items [{}]", logFilter);

		Repository repo = logFilter.getRepository();

		// Stays null unless the user's database access is limited; otherwise holds the names from
		// repo.getDatabaseNames().
		String[] userAuthorizedDatabases = null;

		// need to filter log by db if this user has reduced privileges
		if (repo.isDatabaseAccessLimited()) {
			userAuthorizedDatabases = repo.getDatabaseNames();
		}

		List logEntries = logDao.getRepositoryLogItems(logFilter, userAuthorizedDatabases);
		return RepositoryLogUtils.generateLogItemArray(logEntries, logFilter);
	}

	public RepositoryLogItemDetail getRepositoryLogDetail(Repository repo, String logId) {
		logger.debug("Retrieving Log Detail [repo={}, logId={}]", repo.getName(), logId);

		RepositoryLogItemDetail logDetail = logDao.getLogDetail(logId);
		// a user with reduced privileges may only see the detail of entries the log listing shows them
		if (repo.isDatabaseAccessLimited() && logDetail.getDBName() != null
				&& Arrays.stream(repo.getDatabaseNames()).noneMatch(logDetail.getDBName()::equalsIgnoreCase)) {
			// Thrown only when access is limited, the entry names a database, and no authorized
			// name matches it ignoring case. Entries with no database name are returned.
			throw new InsufficientRepositoryPrivilegesException(repo, "View Repository Log Detail");
		}
		return logDetail;
	}

	public void purgeRepositoryLog(Repository repo, long denotingDate) {
		if (repo.getIsRepositoryAdministrator()) {
			// The guard skips the date formatting when info logging is off. If formatting throws,
			// the raw millisecond value is logged instead, so the purge still goes ahead.
			if (logger.isInfoEnabled()) {
				try {
					DateFormat format = DateFormatFactory.getDateTimeFormat();
					logger.info("Purging Repository Log [repo={}, cutoffDate={}]", repo.getName(), format.format(new Date(denotingDate)));
				} catch (Exception ex) {
					logger.info("Purging Repository Log [repo={}, cutoffTime={}]", repo.getName(), denotingDate);
				}
			}

			logDao.purgeLog(denotingDate);
		} else {
			// Non-administrators get this exception, and nothing is purged.
			throw new InsufficientRepositoryPrivilegesException(repo, "Purge Repository Log");
		}
	}

	public String[] getDatabaseAndApplicationServerNames(Repository repo) {
		logger.debug("Retrieving database/appserver names for Log [repo={}]", repo.getName());

		List databaseAndAppServerNames = logDao.getDatabaseAndAppServerNames();
		String[] names;
		// if this user has reduced privileges find the databases that they do have access to
		if (repo.isDatabaseAccessLimited()) {
			// The names are copied to an array first because the loop removes them from the list
			// by value. Removing from the list while iterating it would skip elements or fail. Any
			// name for which getDatabaseByName throws is removed.
			names = (String[]) databaseAndAppServerNames.toArray(new String[databaseAndAppServerNames.size()]);

			for (int x = 0; x < names.length; x++) {
				try {
					repo.getDatabaseByName(names[x]);
				} catch (Exception e) {
					// if exception they don't have access so lose it
					databaseAndAppServerNames.remove(names[x]);
				}
			}
		}

		return (String[]) databaseAndAppServerNames.toArray(new String[databaseAndAppServerNames.size()]);
	}

	@Override
	public void addRepositoryLogEntry(RepositoryLogEntry entry) {
		logger.debug("Adding Repository Log Entry [entry={}]", entry);

		// A failed write is logged at warn level with the entry and the exception and not
		// rethrown, so callers never see a write error.
		try {
			logDao.addLogEntry(entry);
		} catch (Exception e) {
			logger.warn("Error writing Repository Log Entry [{}]", entry, e);
		}
	}
}
