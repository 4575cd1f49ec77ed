/*
 * Keeps the set of DB2 databases being quick-polled in step with the databases active on the
 * instance. The three-argument doDNSP stores its collaborators and then runs the no-argument
 * doDNSP, which only acts for DB2 10.5 or later when monitoring is not limited to one database. It
 * compares the active list with the monitor's name set. It creates a data source and a quick-poll
 * job for each new name and stops the jobs for names no longer active. Two name sets are kept:
 * this service's own dbNamesSet and the monitor's set, and both are updated together.
 */
package com.zaltadex.idc.database.service.dbnamepoll;

import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.api.PublishJobResult;
import com.zaltadex.idc.database.service.DbnamePollService;
import com.zaltadex.idc.database.service.QuickPollSchedulerFactory;
import com.zaltadex.idc.database.service.support.ServiceSupport;
import com.zaltadex.idc.util.Db2Utils;
import com.zaltadex.ignite.common.jdbc.exceptions.DataSourceCreationException;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class DB2DbnamePollService extends ServiceSupport implements DbnamePollService {

	protected final Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Names this service has covered; it is seeded in init with the configured database, so that
	 * database never gets an extra data source.
	 */
	private Set<String> dbNamesSet = new HashSet<>();
	private ApplicationContext applicationContext;
	private QuickPollSchedulerFactory quickPollSchedulerFactory;
	private DatabaseMonitor databaseMonitor;

	@Override
	public void init() throws Exception {
		super.init();
		dbNamesSet.add(monitoredDatabaseProperties.getDatabaseName());
	}

	/**
	 * Create a Database List using the default MonitoredDatabaseProperties
	 * @return database List
	 */
	private List<String> createDatabeList() {
		List<String> dbs = null;
		if (databaseMonitor.isDb2MonitorSingleDatabase()) {
			dbs = Collections.singletonList(getMonitoredDatabaseProperties().getDatabaseName());
		} else {
			// Queries the active databases on the default partition using the configured data
			// source.
			dbs = Db2Utils.getActiveDatabases(getMonitoredDatabaseDataSource(), Db2Utils.DB2_DEFAULT_DB_PARTITION_NUM,
					getMonitoredDatabaseProperties().getDatabaseVersion());
		}
		logger.trace("Retrieving stats for databases: {}", dbs);
		return dbs;
	}

	/**
	 * Create a Database List when DB2 is version 10.5 or higher and more than a single database is monitored
	 * @return database List, or null otherwise
	 */
	private List<String> intializeAndGetDatabaseList() {

		// A null return means no per-database polling is done.
		if (Db2Utils.isTenFiveOrHigher(getMonitoredDatabaseProperties().getDatabaseVersion()) && !databaseMonitor.isDb2MonitorSingleDatabase()) {
			return createDatabeList();
		} else {
			logger.trace("No Need of Dbname scheduler as DB2 version is lower {}.{} and monitorSingleDatabase value is true",
					getMonitoredDatabaseProperties().getDatabaseVersion().getMajorVersionNumber(),
					getMonitoredDatabaseProperties().getDatabaseVersion().getMinorVersionNumber());
			return null;
		}
	}

	@Override
	public void doDNSP() {
		logger.trace("doDNSP().start Entering ");
		List<String> databaseList = intializeAndGetDatabaseList();
		// The two containment checks amount to set equality: for example, a list of A and B
		// against a set of A and B returns early, whatever the order.
		if (databaseList == null) {
			logger.trace("List of Database name null");
			return;
		} else if (databaseMonitor.getDbNamesSet().containsAll(databaseList) && databaseList.containsAll(databaseMonitor.getDbNamesSet())) {
			logger.trace("dbNamesSet contain all ddname {}", Arrays.toString(databaseList.toArray()));
			return;
		} else {
			for (String dbName : databaseList) {
				ComboPooledDataSource dbNameCombo = null;
				logger.trace("Executing db name query for dbName {}", dbName);
				// Only names not yet in this service's set get a cloned configuration, a data
				// source and a quick-poll job.
				if (!dbNamesSet.contains(dbName)) {
					logger.trace("db2DataSourceMap for dbName {} Does not exist", dbName);
					MonitoredDatabaseProperties clonedMonitoredDatabaseProperties = null;
					try {
						clonedMonitoredDatabaseProperties = (MonitoredDatabaseProperties) getMonitoredDatabaseProperties().clone();
					} catch (CloneNotSupportedException e) {
						logger.error("doDNSP() CloneNotSupportedException  {}", e);
					}
					clonedMonitoredDatabaseProperties.setDatabaseName(dbName);
					try {

						dbNameCombo = monitoredDatabaseDataSourceFactory.createDataSource(clonedMonitoredDatabaseProperties);
						// Names are recorded only after data source creation succeeds, so a failed
						// name is tried again on the next run.
						dbNamesSet.add(dbName);
						databaseMonitor.getDbNamesSet().add(dbName);
						quickPollSchedulerFactory.createAndAddQuickPoll(dbNameCombo, clonedMonitoredDatabaseProperties, databaseMonitor, applicationContext);
						databaseMonitor.setDbnameDatasource(dbNameCombo);

					} catch (DataSourceCreationException dsce) {
						logger.error("doDNSP() DataSourceCreationException  {}", dsce);
					} catch (Exception e) {
						logger.error("doDNSP() Exception  {}", e);
					}

				} else if (databaseMonitor.getDbNamesSet().contains(dbName)) {
					// Add dynamically added db name,if needed
					databaseMonitor.getDbNamesSet().add(dbName);
				} else {
					logger.trace("db2DataSourceMap for dbName {} exist", dbName);
				}

			}

			// Runs only when the monitor's set holds names missing from the active list. For
			// example, active A and B against A, B and C stops C's job and removes C from both
			// sets; this applies to the configured database too.
			if (!databaseList.containsAll(databaseMonitor.getDbNamesSet())) {
				// Iterates over a copy so names can be removed from dbNamesSet during the loop.
				for (String dbName : new HashSet<>(dbNamesSet)) {
					if (!databaseList.contains(dbName)) {
						logger.trace("stop quick poll job  for dbName {} ", dbName);
						quickPollSchedulerFactory.stopQuicklPollSchedular(databaseMonitor, dbName);
						dbNamesSet.remove(dbName);
						databaseMonitor.getDbNamesSet().remove(dbName);

					}
				}
			}

		}

	}

	/**
	 * Sets the given collaborators and runs the database name poll
	 */
	@Override
	public void doDNSP(ApplicationContext applicationContext, QuickPollSchedulerFactory quickPollSchedulerFactory, DatabaseMonitor databaseMonitor) {
		// These must be set before the no-argument doDNSP, which dereferences them.
		this.quickPollSchedulerFactory = quickPollSchedulerFactory;
		this.databaseMonitor = databaseMonitor;
		this.applicationContext = applicationContext;
		doDNSP();
	}

	@Override
	public PublishJobResult doPublish(Date currentDate) {
		logger.trace("doPublish().start Entering ");

		// Always returns null.
		return null;
	}

}
