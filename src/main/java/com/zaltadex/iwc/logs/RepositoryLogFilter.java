package com.zaltadex.iwc.logs;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.utils.ArrayUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Holds the criteria for a log query. For users with limited database access, the database name
 * list is always kept within the databases they may view.
 */
public class RepositoryLogFilter {

	/**
	 * Upper bound on returned records; zero, negative or larger requests are all raised or capped
	 * to this value.
	 */
	private static final int MAX_RECORDS = 5000;
	private static final int DEFAULT_RECORDS = 500;

	private Repository repo;
	private DateFormat logDateFormat;

	private int maxSize = DEFAULT_RECORDS;
	/**
	 * An empty list means no database or application server filter. When access is limited, it
	 * holds the viewable databases instead of being empty.
	 */
	private List dbAppSvrNameList;
	private boolean isContextNull;
	/**
	 * Non-null only when access is limited; its presence is what marks the user as restricted.
	 */
	private List viewableDatabaseNames;
	private String includePhrase;
	private String excludePhrase;
	private long startTime = 0;
	private long endTime = 0;

	private RepositoryLogLevelFilter levelFilter = RepositoryLogLevelFilter.ALL;
	private RepositoryLogParameter sortParameter = RepositoryLogParameter.LOG_TIMESTAMP;
	private RepositoryLogSortDirection sortDirection = RepositoryLogSortDirection.DESCENDING;

	/**
	 * The repository must not be null, because access limits are read from it here.
	 */
	public RepositoryLogFilter(Repository repo) {
		this.repo = repo;
		populateDatabaseFilter();
	}

	private void populateDatabaseFilter() {
		if (repo.isDatabaseAccessLimited()) {
			viewableDatabaseNames = Arrays.asList(repo.getDatabaseNames());
			dbAppSvrNameList = new ArrayList(viewableDatabaseNames);
		} else {
			dbAppSvrNameList = new ArrayList();
		}
	}

	/**
	 * Set the name of the Database or Application Server for which to retrieve Log
	 * items.
	 * <p>
	 * Specifying a database name indicates that only Log entries related to the
	 * specified database should be retrieved.
	 * <p>
	 * Setting the value to null indicates that Log items related to any database or
	 * the application server are to be retrieved. If the calling user has limited
	 * database access (to less than all databases), this value is treated and
	 * stored as an explicit list of all authorized databases (i.e. no indicator is
	 * set to override the access limits).
	 *
	 * @param databaseApplicationServerNames The names of the Application Server or
	 *                                       Databases, or null.
	 */
	public void setDatabaseApplicationServerNames(String[] databaseApplicationServerNames) {

		// Empty input resets to the default: all viewable databases, or no filter at all.
		if (ArrayUtils.isEmpty(databaseApplicationServerNames)) {
			clearDatabaseApplicationServerNameFilter();
		} else {
			// make sure we're not adding db names not authorized for access
			if (viewableDatabaseNames != null) { // then db name list has been narrowed
				// Names the user may not view are dropped. If none remain, the list is empty,
				// which getDatabaseApplicationServerNames reports as an empty array.
				this.dbAppSvrNameList.clear();

				for (int x = 0; x < databaseApplicationServerNames.length; x++) {
					String name = databaseApplicationServerNames[x];

					if (viewableDatabaseNames.contains(name)) {
						dbAppSvrNameList.add(name);
					}
				}
			} else {
				// Copied into a fresh ArrayList so that clear() works later; a list from
				// Arrays.asList cannot be cleared.
				this.dbAppSvrNameList = new ArrayList(Arrays.asList(databaseApplicationServerNames));
			}
		}

	}

	/**
	 * Convenience method for setDatabaseApplicationServerNames
	 */
	public void setDatabaseApplicationServerName(String name) {
		if (StringUtils.isEmpty(name)) {
			clearDatabaseApplicationServerNameFilter();
		} else {
			setDatabaseApplicationServerNames(new String[] { name });
		}
	}

	private void clearDatabaseApplicationServerNameFilter() {
		// if db wide net filter to all of user's dbs
		if (viewableDatabaseNames != null) {
			// A new copy is made each time so that later clear calls never change
			// viewableDatabaseNames.
			dbAppSvrNameList = new ArrayList(viewableDatabaseNames);
		} else {
			dbAppSvrNameList.clear(); // an empty list means no name filter
		}
	}

	/**
	 * Gets the name of the database and/or application server names to filter by.
	 * If the calling user has limited database access (i.e. access rights to less
	 * than all databases), and the database and application server names have not
	 * been explicitly set, then an array containing the names of the user's viewable
	 * databases is returned.
	 *
	 * @return the name of the Database or Application Server to filter, possibly an
	 *         explicit list of databases representing all databases, or null
	 *         representing all databases and the application server.
	 */
	public String[] getDatabaseApplicationServerNames() {
		// Null means no name restriction; a non-empty list is returned as a new array.
		return (dbAppSvrNameList.isEmpty() && viewableDatabaseNames == null) ? null : (String[]) dbAppSvrNameList.toArray(new String[dbAppSvrNameList.size()]);

	}

	public void setContextIsNull(boolean bool) {
		isContextNull = bool;
	}

	public boolean getContextIsNull() {
		return isContextNull;
	}

	public void setSortParameter(RepositoryLogParameter sortParameter) {
		if (sortParameter == null) {
			this.sortParameter = RepositoryLogParameter.LOG_TIMESTAMP;
		} else {
			this.sortParameter = sortParameter;
		}
	}

	public RepositoryLogParameter getSortParameter() {
		return sortParameter;
	}

	public void setLevelFilter(RepositoryLogLevelFilter levelFilter) {
		if (levelFilter == null) {
			this.levelFilter = RepositoryLogLevelFilter.ALL;
		} else {
			this.levelFilter = levelFilter;
		}
	}

	public RepositoryLogLevelFilter getLevelFilter() {
		return levelFilter;
	}

	public void setSortDirection(RepositoryLogSortDirection sortDirection) {
		if (sortDirection == null) {
			this.sortDirection = RepositoryLogSortDirection.DESCENDING;
		} else {
			this.sortDirection = sortDirection;
		}
	}

	public RepositoryLogSortDirection getSortDirection() {
		return sortDirection;
	}

	/**
	 * Maximum number of log items to return.
	 *
	 * @param maxSize Maximum number of log items to return.
	 */
	public void setMaximumNumberOfRecords(int maxSize) {
		// A value of 5000 or more, or 0 or less, becomes 5000. For example, 6000 gives 5000, 0
		// gives 5000, and 200 stays 200.
		if (maxSize <= 0 || maxSize >= MAX_RECORDS) {
			this.maxSize = MAX_RECORDS;
		} else {
			this.maxSize = maxSize;
		}
	}

	/**
	 * Maximum number of log items to return.
	 *
	 * @return Maximum number of log items to return.
	 */
	public int getMaximumNumberOfRecords() {
		return maxSize;
	}

	public Repository getRepository() {
		return repo;
	}

	/**
	 * Example: one name "db1" gives "Database Instance [db1]", two names give "Database Instances
	 * [db1,db2]", and no filter gives "".
	 */
	public String getDatabaseApplicationServerNamesToString() {
		String result = "";

		String[] databaseApplicationServerNames = getDatabaseApplicationServerNames();

		if (databaseApplicationServerNames != null && databaseApplicationServerNames.length > 0) {

			if (databaseApplicationServerNames.length > 1) {
				String description = "Database Instances [";

				for (int i = 0; i < databaseApplicationServerNames.length; i++) {

					if (i > 0) {
						description += ",";
					}

					description += databaseApplicationServerNames[i];
				}

				result = description + "]";
			} else {
				result = "Database Instance [" + databaseApplicationServerNames[0] + "]";
			}
		}

		return result;
	}

	/**
	 * Sets the search phrase that the returned log messages must include. If set to
	 * null or a zero-length String, no include filter is applied.
	 *
	 * @param includePhrase The search phrase that the returned log messages must
	 *                      include, or null or a zero-length String.
	 */
	public void setMessageIncludePhrase(String includePhrase) {
		this.includePhrase = includePhrase;
	}

	/**
	 * Returns the search phrase that the returned log messages must include. If
	 * null or a zero-length String is returned, no include filter is applied.
	 *
	 * @return The search phrase that the returned log messages must include, or
	 *         null or a zero-length String.
	 */
	public String getMessageIncludePhrase() {
		return includePhrase;
	}

	/**
	 * Sets the search phrase that the returned log messages must not include. If
	 * set to null or a zero-length String, no exclude filter is applied.
	 *
	 * @param excludePhrase The search phrase that the returned log messages must
	 *                      not include, or null or a zero-length String.
	 */
	public void setMessageExcludePhrase(String excludePhrase) {
		this.excludePhrase = excludePhrase;
	}

	/**
	 * Returns the search phrase that the returned log messages must not include. If
	 * null or a zero-length String is returned, no exclude filter is applied.
	 *
	 * @return The search phrase that the returned log messages must not include, or
	 *         null or a zero-length String.
	 */
	public String getMessageExcludePhrase() {
		return excludePhrase;
	}

	/**
	 * Sets the end of the required time range filter for the returned log messages.
	 * Only messages received during or prior to the end of the required time range
	 * will be included in the collection of returned messages.
	 * <p/>
	 * If set to zero or a negative value, no end time filter is applied.
	 *
	 * @param endTime The end of the required time range filter for the returned log
	 *                messages.
	 */
	public void setTimeRangeEnd(long endTime) {
		// Zero serves as the no-filter marker, so negative values are stored as zero.
		if (endTime > 0) {
			this.endTime = endTime;
		} else {
			this.endTime = 0L;
		}
	}

	/**
	 * Returns the end of the required time range filter for the returned log
	 * messages.
	 * <p/>
	 * A value of zero indicates that no time range filter is applied.
	 *
	 * @return The end of the required time range filter for the returned log
	 *         messages.
	 */
	public long getTimeRangeEnd() {
		return endTime;
	}

	public String getFormattedTimeRangeEnd() {
		return endTime == 0 ? null : getDateFormat().format(new Date(endTime));
	}

	/**
	 * Sets the start of the required time range filter for the returned log
	 * messages. Only messages received during or after the start of time range will
	 * be included in the collection of returned messages.
	 * <p/>
	 * If set to zero or a negative value, no start time filter is applied.
	 *
	 * @param startTime The start of the required time range filter for the returned
	 *                  log messages.
	 */
	public void setTimeRangeStart(long startTime) {
		// As with the end time, any value that is not positive is stored as zero, meaning no start
		// bound.
		if (startTime > 0) {
			this.startTime = startTime;
		} else {
			this.startTime = 0L;
		}
	}

	/**
	 * Returns the start of the required time range filter for the returned log
	 * messages.
	 * <p/>
	 * A value of zero indicates that no time range filter is applied.
	 *
	 * @return The start of the required time range filter for the returned log
	 *         messages.
	 */
	public long getTimeRangeStart() {
		return startTime;
	}

	public String getFormattedTimeRangeStart() {
		return startTime == 0 ? null : getDateFormat().format(new Date(startTime));
	}

	@Override
	public String toString() {
		String prefix = "Max Records [" + getMaximumNumberOfRecords();
		String result = prefix + "], Level Filter [" + getLevelFilter().toString() + "]";

		String databaseApplicationServerNamesToString = getDatabaseApplicationServerNamesToString();

		if (!databaseApplicationServerNamesToString.isEmpty()) {
			result += ", " + databaseApplicationServerNamesToString;
		}

		if (getFormattedTimeRangeStart() != null) {
			result += ", Start Time [" + getFormattedTimeRangeStart() + "]";
		}

		if (getFormattedTimeRangeEnd() != null) {
			result += ", End Time [" + getFormattedTimeRangeEnd() + "]";
		}

		if (getMessageIncludePhrase() != null && !getMessageIncludePhrase().isEmpty()) {
			result += ", Include Phrase [" + getMessageIncludePhrase() + "]";
		}

		if (getMessageExcludePhrase() != null && !getMessageExcludePhrase().isEmpty()) {
			result += ", Exclude Phrase ['" + getMessageExcludePhrase() + "]";
		}

		return result;
	}

	/**
	 * The format is created lazily on first use and reused for this filter.
	 */
	private DateFormat getDateFormat() {
		if (logDateFormat == null) {
			logDateFormat = RepositoryLogUtils.getLogDateFormat(this);
		}

		return logDateFormat;
	}
}
