/*
 * Manages, per monitored database, the set of SQL hashes excluded from trend charts, checking
 * permissions before delegating storage to ExcludeSqlDao. Each public method first calls
 * validateDatabasePermissions and then the DAO, and the two writing methods also clear the chart
 * cache afterwards. As a DatabaseRegistrationListener added in init, the service drops a
 * database's exclusions when that database is unregistered. Both collaborators arrive through
 * setters and must be set before any public method runs.
 */
package com.zaltadex.iwc.sqlstatement.exclude;

import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.listener.DatabaseRegistrationListener;
import com.zaltadex.ignite.common.messages.DatabaseConnectionData;
import com.zaltadex.iwc.core.AbstractRepositoryService;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.services.ChartServices;
import com.zaltadex.iwc.sqlstatement.exclude.dao.ExcludeSqlDao;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcludeSqlServiceImpl extends AbstractRepositoryService implements DatabaseRegistrationListener, ExcludeSqlService
{
	private ChartServices chartServices;
	private ExcludeSqlDao excludeSqlDao;
	
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Must be called once after construction; without it this service is never added as a
	 * listener, so unregistering a database would not reach databaseUnregistered here.
	 */
	public void init()
	{
		IDCStateProviderService.addDatabaseRegistrationListener(this);
	}

	@Override
	public Set<ExcludedSqlStatement> getSqlsExcludedFromTrendCharts(MonitoredDatabase database)
	{
		// Reading methods pass false and the two writing methods pass true as the second argument,
		// along with a label naming the action.
		validateDatabasePermissions(database, false, "View Excluded SQL queries");
		return excludeSqlDao.getExcludedSqls(database.getId());
	}

	@Override
	public boolean hasSqlsExcludedFromTrendCharts(MonitoredDatabase database)
	{
		validateDatabasePermissions(database, false, "View Excluded SQL queries");
		return !excludeSqlDao.getExcludedSqls(database.getId()).isEmpty();
	}

	@Override
	public void excludeSqlFromTrendCharts(MonitoredDatabase database, Long sqlhash)
	{
		validateDatabasePermissions(database, true, "Add Excluded SQL query");
		logger.info("Excluding SQL query [sqlhash={}] from trend charts of database {} [id={}]", sqlhash, database.getName(), database.getId());
		excludeSqlDao.addExcludedSql(database.getId(), sqlhash);
		// Cleared after the DAO write, so anything ChartServices cached before the change is
		// dropped.
		chartServices.clearChartCache();
	}

	@Override
	public void reincludeSqlIntoTrendCharts(MonitoredDatabase database, Long sqlhash)
	{
		validateDatabasePermissions(database, true, "Remove Excluded SQL query");
		logger.info("Reincluding SQL query [sqlhash={}] into trend charts of database {} [id={}]", sqlhash, database.getName(), database.getId());
		excludeSqlDao.removeExcludedSql(database.getId(), sqlhash);
		chartServices.clearChartCache();
	}

	@Override
	public Map<MonitoredDatabase, Integer> getNumbersOfExcludedSqlsFromTrendCharts(Set<MonitoredDatabase> databases)
	{
		if (databases == null)
		{
			throw new IllegalArgumentException("databases is null");
		}
		for (MonitoredDatabase database : databases)
		{
			validateDatabasePermissions(database, false, "View Excluded SQL queries");
		}
		// Counts come back keyed by id, so idsToDatabases maps them back to the database objects;
		// two databases sharing an id keep only the last one added. Example: A with id 3 and B
		// with id 7, with counts {3=2, 7=0}, give {A=2, B=0}.
		final Set<Integer> databaseIds = new HashSet<>();
		final Map<Integer, MonitoredDatabase> idsToDatabases = new HashMap<>();
		for (MonitoredDatabase database : databases)
		{
			databaseIds.add(database.getId());
			idsToDatabases.put(database.getId(), database);
		}
		final Map<Integer,Integer> numbersOfExcludedSqls = excludeSqlDao.getExcludedSqlsCounts(databaseIds);
		final Map<MonitoredDatabase,Integer> result = new HashMap<>();
		for (Map.Entry<Integer, Integer> e : numbersOfExcludedSqls.entrySet())
		{
			result.put(idsToDatabases.get(e.getKey()), e.getValue());
		}
		return result;
	}

	@Override
	public boolean isSqlExcluded(MonitoredDatabase database, long sqlHash)
	{
		validateDatabasePermissions(database, false, "Check Excluded SQL query");
		boolean excluded = excludeSqlDao.isSqlExcluded(database.getId(), sqlHash);
		return excluded;
	}

	/**
	 * Called only from databaseUnregistered.
	 */
	private void removeAllExcludedSqlsForDatabase(Integer dbId)
	{
		logger.info("Clearing SQL exclusion table for database [id={}]", dbId);
		excludeSqlDao.removeAllExcludedSqlsForDatabase(dbId);
	}

	/**
	 * Registration, pending unregistration and repointing leave the exclusions untouched; only a
	 * completed unregistration clears them.
	 */
	@Override
	public void databaseRegistered(Integer dbId) {}

	@Override
	public void databaseUnregistrationPending(Integer dbId) {}

	@Override
	public void databaseUnregistered(Integer dbId)
	{
		removeAllExcludedSqlsForDatabase(dbId);
	}

	@Override
	public void databaseRepointed(Integer dbId, DatabaseConnectionData oldConnData, DatabaseConnectionData newConnData) {}

	public void setChartServices(ChartServices chartServices)
	{
		this.chartServices = chartServices;
	}

	public void setExcludeSqlDao(ExcludeSqlDao excludeSqlDao)
	{
		this.excludeSqlDao = excludeSqlDao;
	}
	
}
