/*
 * Collects edition details for monitored databases that have no edition or whose edition is
 * NOT_COLLECTED, and saves them to the repository. The databases are sorted and submitted as
 * EditionTasks to a fixed thread pool. Each task puts its non-null result into a shared concurrent
 * map keyed by database id. The caller polls the tasks once a second and cancels unfinished ones
 * after a five-minute budget. Whatever is in the map at the end is then saved.
 */
package com.zaltadex.idc.repo.migration.upgrade;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.domain.DatabaseEdition;
import com.zaltadex.idc.database.domain.DatabaseEditionUpdater;
import com.zaltadex.idc.database.domain.DatabaseServerInfo;
import com.zaltadex.idc.repo.dao.RepositoryDao;
import com.zaltadex.idc.repo.migration.support.RepositoryMigrationContext;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Updates edition information for each monitored db
 * 
 */

public class DatabaseServerInfoUpgrade {
	/**
	 * Measured from just before tasks are submitted and shared by all tasks, not applied to each
	 * task separately.
	 */
	private static long TOTAL_ALLOWABLE_RUNTIME = 300000l; // 5 min in milliseconds

	public static void doUpdate(final JdbcTemplate jdbcTemplate, final RepositoryMigrationContext ctx,
			final Logger logger) {

		ApplicationContext applicationContext = ctx.getApplicationContext();
		DatabaseEditionUpdater editionUpdater = (DatabaseEditionUpdater) applicationContext
				.getBean("databaseEditionUpdater");
		RepositoryDao repoDao = (RepositoryDao) applicationContext.getBean("repositoryDao");
		List<MonitoredDatabaseProperties> monPropList = repoDao.getMonitoredDatabasesForPatchLowerThan110104();
		// Tasks are submitted in this order, so entries at the front of the list start first when
		// there are more databases than pool threads.
		Collections.sort(monPropList, new EditionComparator());

		ConcurrentHashMap<Integer, DatabaseServerInfo> updatedEditions = new ConcurrentHashMap<>();
		ArrayList<Future<DatabaseServerInfo>> futures = new ArrayList<>();
		ExecutorService threadPool = Executors.newFixedThreadPool(getThreadPoolSize());
		boolean exit = false;
		boolean loggedMsg = false;
		try {
			long startTime = System.currentTimeMillis();
			for (MonitoredDatabaseProperties monProp : monPropList) {
				// skip if edition string exists and not in not collected state
				if (!(DatabaseEdition.NOT_COLLECTED.toString().equals(monProp.getEditionString()))
						&& !StringUtils.isEmpty(monProp.getEditionString())) {
					continue;
				}
				logger.trace("Adding task for {}", monProp.getName());
				futures.add(threadPool.submit(new EditionTask(editionUpdater, monProp, updatedEditions, logger)));
			}

			// Each pass sets exit to true and then stops at the first future that is not done, so
			// exit stays true only when every future has finished. An empty task list skips the
			// loop.
			while (!futures.isEmpty() && !exit) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}

				// once all futures are in done state, exit
				exit = true;

				// check if thread is done or running long
				for (Future<DatabaseServerInfo> f : futures) {
					exit = f.isDone();
					if (!exit) {
						// if we have exceeded max time, cancel the running task
						if (System.currentTimeMillis() - startTime > TOTAL_ALLOWABLE_RUNTIME) {
							f.cancel(true);
							if (!loggedMsg && logger.isDebugEnabled()) {
								logger.debug("Cancelled task due time limit");
								loggedMsg = true;
							}
						} else {
							logger.trace("Waiting for task to finish");
						}
						break;
					}

				}

			}

		} finally {
			// force shutdown if interrupted loop
			if (loggedMsg) {
				threadPool.shutdownNow();
			} else {
				threadPool.shutdown();
			}
			// save any collected edition info to repository
			for (Integer id : updatedEditions.keySet()) {
				editionUpdater.saveEditionInfo(id, updatedEditions.get(id), false);
			}

		}

	}

	/**
	 * Keeps no per-call state apart from its inputs. A null result from the updater leaves the map
	 * unchanged, so that database is not saved.
	 */
	static class EditionTask implements Callable<DatabaseServerInfo> {
		private DatabaseEditionUpdater databaseEditionUpdater;
		private ConcurrentHashMap<Integer, DatabaseServerInfo> updatedEditions;
		private MonitoredDatabaseProperties monitoredDatabaseProperties;

		EditionTask(DatabaseEditionUpdater databaseEditionUpdater, MonitoredDatabaseProperties monitoredDatabaseProperties,
				ConcurrentHashMap<Integer, DatabaseServerInfo> updatedEditions, Logger logger) {
			this.monitoredDatabaseProperties = monitoredDatabaseProperties;
			this.databaseEditionUpdater = databaseEditionUpdater;
			this.updatedEditions = updatedEditions;
		}

		@Override
		public DatabaseServerInfo call() throws Exception {
			DatabaseServerInfo databaseServerInfo = databaseEditionUpdater
					.getDatabaseServerInfo(monitoredDatabaseProperties);
			if (databaseServerInfo != null) {
				updatedEditions.put(monitoredDatabaseProperties.getId(), databaseServerInfo);
			}
			return databaseServerInfo;
		}
	}

	/**
	 * SQL Server entries sort after all others. Among the rest, a "START" command string sorts
	 * first and any other differing command sorts later. The command string of non-SQL Server
	 * entries must not be null, because equals is called on it.
	 */
	static class EditionComparator implements Comparator<MonitoredDatabaseProperties> {
		@Override
		public int compare(MonitoredDatabaseProperties mp1, MonitoredDatabaseProperties mp2) {
			if (mp1.getDatabaseType() == DatabaseType.SQLSERVER
					&& mp2.getDatabaseType() == DatabaseType.SQLSERVER) {
				return 0;
			} else if (mp1.getDatabaseType() == DatabaseType.SQLSERVER) {
				return 1;
			} else if (mp2.getDatabaseType() == DatabaseType.SQLSERVER) {
				return -1;
			}

			String cmdString = mp1.getCommandString();
			if (cmdString.equals(mp2.getCommandString())) {
				return 0;
			} else if ("START".equals(cmdString)) {
				return -1;
			} else if ("STOP".equals(cmdString)) {
				return 1;
			} else {
				return 1;
			}
		}
	}

	/**
	 * Defaults to 50 threads. A value that is not an integer falls back to 50, but a value below 1
	 * makes newFixedThreadPool throw IllegalArgumentException.
	 */
	private static int getThreadPoolSize() {
		int threadPoolSize = 50;
		String sizeStr = System.getProperty("edition.upgrade.threadpool.size");
		if (StringUtils.isNotEmpty(sizeStr)) {
			try {
				threadPoolSize = Integer.parseInt(sizeStr);
			} catch (NumberFormatException e) {
			}
		}
		return threadPoolSize;
	}
}
