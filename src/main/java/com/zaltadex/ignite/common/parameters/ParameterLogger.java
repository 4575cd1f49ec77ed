/*
 * Keeps log snapshots of parameter values by scope: repository, database and vSphere server.
 * Parameter-change callbacks and the IDC entering STARTED each request a write for one or more
 * scopes through a delayed task manager. While a write task is still queued, each new request
 * takes that task, merges in its scopes and queues it again, so a burst of changes ends up as one
 * dump. When the task runs, it holds a lock. For each scope it rolls the matching log over, then
 * writes every current value read from ParameterDao.
 */
package com.zaltadex.ignite.common.parameters;

import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.listener.IDCListener;
import com.zaltadex.ignite.common.parameters.dao.ParameterDao;
import com.zaltadex.ignite.common.parameters.domain.EntitySpecificParameterNameValuePair;
import com.zaltadex.ignite.common.parameters.domain.ParameterNameValuePair;
import com.zaltadex.ignite.common.parameters.domain.ParameterScope;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.task.DelayedTask;
import com.zaltadex.ignite.common.utils.task.DelayedTaskManager;
import com.telletix.dpa.logging.triggers.ManualTriggeringPolicy;
import com.telletix.dpa.logging.triggers.ManualTriggeringPolicyType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParameterLogger implements IDCListener, ParameterChangeListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(ParameterLogger.class);;
	/**
	 * Each scope has its own named logger, paired in writeParameterFile with the rollover type of
	 * the same name.
	 */
	private static final Logger CONPRM_LOGGER = LoggerFactory.getLogger("com.zaltadex.idc.CONPRM");
	private static final Logger CONDPRM_LOGGER = LoggerFactory.getLogger("com.zaltadex.idc.CONDPRM");
	private static final Logger CONVPRM_LOGGER = LoggerFactory.getLogger("com.zaltadex.idc.CONVPRM");
	private static final String QUOTE = "\"";
	private static final String COMMA = ",";
	/**
	 * Delay given to the task manager before a queued write runs; requests that arrive while a
	 * write is still queued merge into it.
	 */
	private static final int WRITE_DELAY = 20000;
	private ParameterDao parameterDao;
	private MyDelayedTaskManager delayedTaskManager;
	/**
	 * Held for a whole executeTask run, so two dumps never interleave in the same loggers.
	 */
	private ReentrantLock fileWriterLock = new ReentrantLock();

	public ParameterLogger() {
		// Registering here means the first full dump of all three scopes is requested once the IDC
		// reaches STARTED.
		IDCStateProviderService.addChangedStateListener(this);
		delayedTaskManager = new MyDelayedTaskManager("parameter-logger", true, WRITE_DELAY);
	}

	/**
	 * Must be set before any write task runs, because writeParameterFile reads all values through
	 * this DAO.
	 */
	public void setParameterDao(ParameterDao dao) {
		parameterDao = dao;
	}

	private void writeParameterFile(ParameterScope scope) {
		LOGGER.trace("Writing Parameter Log: {}", scope);
		// Rolling over before writing makes each file hold a full current snapshot rather than a
		// history of changes; a scope not listed here writes nothing.
		switch (scope) {
			case DATABASE:
				ManualTriggeringPolicy.rollOver(ManualTriggeringPolicyType.CONDPRM);
				List<EntitySpecificParameterNameValuePair> allDatabaseParameters = parameterDao.getDatabaseParameters();
				writeParameterFile(CONDPRM_LOGGER, allDatabaseParameters);
				break;
			case REPOSITORY:
				ManualTriggeringPolicy.rollOver(ManualTriggeringPolicyType.CONPRM);
				List<ParameterNameValuePair> allRepositoryParameters = parameterDao.getRepositoryParameterList();
				writeParameterFile(CONPRM_LOGGER, allRepositoryParameters);
				break;
			case VSPHERESERVER:
				ManualTriggeringPolicy.rollOver(ManualTriggeringPolicyType.CONVPRM);
				List<EntitySpecificParameterNameValuePair> allVsphereParameters = parameterDao
						.getVsphereServerParameters();
				writeParameterFile(CONVPRM_LOGGER, allVsphereParameters);
				break;
		}
	}

	private void writeParameterFile(Logger logger, List<? extends ParameterNameValuePair> parameterList) {
		for (ParameterNameValuePair parameter : parameterList) {
			String entry = buildLogEntry(parameter);
			logger.info(entry);
		}
	}

	/**
	 * Builds one comma-separated line of quoted fields; for example, an entity pair named db1 with
	 * id 7, parameter X and value 5 gives "db1","7","X","5", while a plain pair gives "X","5".
	 */
	private String buildLogEntry(ParameterNameValuePair parameter) {
		StringBuilder logEntry = new StringBuilder();
		if (parameter instanceof EntitySpecificParameterNameValuePair) {
			logEntry.append(QUOTE).append(((EntitySpecificParameterNameValuePair) parameter).getEntityName())
					.append(QUOTE).append(COMMA).append(QUOTE)
					.append(((EntitySpecificParameterNameValuePair) parameter).getEntityId()).append(QUOTE)
					.append(COMMA);
		}
		logEntry.append(QUOTE).append(parameter.getName()).append(QUOTE).append(COMMA).append(QUOTE)
				.append(parameter.getValue()).append(QUOTE);
		return logEntry.toString();
	}

	@Override
	public void idcStateChanged(IDCState previousState, IDCState currentState) {
		// Only a transition into STARTED queues a dump, and it covers all three scopes; other
		// states do nothing.
		if (currentState == IDCState.STARTED) {
			delayedTaskManager.addWriteTask(ParameterScope.REPOSITORY, ParameterScope.DATABASE,
					ParameterScope.VSPHERESERVER);
		}
	}

	@Override
	public void onRepositoryParameterChange(Parameter parameter, ParameterValue newValue) {
		LOGGER.trace("Repository parameter [{}] changed to [{}]", parameter, newValue);
		delayedTaskManager.addWriteTask(ParameterScope.REPOSITORY);
	}

	@Override
	public void onDatabaseParameterChange(Integer databaseId, Parameter parameter, ParameterValue newValue) {
		LOGGER.trace("Database parameter [{}] changed to [{}] for database {}", parameter, newValue, databaseId);
		delayedTaskManager.addWriteTask(ParameterScope.DATABASE);
	}

	@Override
	public void onVsphereParameterChange(Integer vsphereServerId, Parameter parameter, ParameterValue newValue) {
		LOGGER.trace("Vsphere parameter [{}] changed to [{}] for server {}", parameter, newValue, vsphereServerId);
		delayedTaskManager.addWriteTask(ParameterScope.VSPHERESERVER);
	}

	class ParameterChangeTask implements DelayedTask {
		/**
		 * A set, so repeated requests for the same scope cause only one write of it.
		 */
		Set<ParameterScope> scopes = new HashSet<>();

		public void addParameterScope(ParameterScope... newScopes) {
			for (ParameterScope scope : newScopes) {
				if (!scopes.contains(scope)) {
					scopes.add(scope);
				}
			}
		}

		@Override
		public void executeTask() {
			fileWriterLock.lock();
			try {
				// HashSet iteration order is unspecified, so the order in which scopes are written
				// is not fixed.
				for (ParameterScope scope : scopes) {
					// Catching per scope lets one failing scope be logged while the rest are still
					// written.
					try {
						writeParameterFile(scope);
					} catch (Exception e) {
						LOGGER.warn("Error writing parameter log for {}", scope, e);
					}
				}
			} catch (Exception e) {
				LOGGER.warn("Error writing parameter logs", e);
			} finally {
				// Unlocking in finally releases the lock even if logging itself throws.
				fileWriterLock.unlock();
			}
		}
	}

	class MyDelayedTaskManager extends DelayedTaskManager {
		public MyDelayedTaskManager(String name, boolean daemon, long writeDelay) {
			super(name, daemon, writeDelay);
		}

		public void addWriteTask(ParameterScope... scopes) {
			// The queued task is fetched before clearing, so the scopes it already holds carry
			// over into the task queued again below.
			ParameterChangeTask task = getQueuedTask();
			// Clear any existing tasks so you don't stack up trying to write
			// 100 times
			clearAllDelayedTasks();
			// add the requested scopes to the task
			for (ParameterScope scope : scopes) {
				task.addParameterScope(scope);
			}
			// finally, queue up the task
			addDelayedTask(task);
		}

		@SuppressWarnings("unchecked")
		public ParameterChangeTask getQueuedTask() {
			// The unchecked cast assumes every queued task is a ParameterChangeTask, as
			// addWriteTask queues.
			List<ParameterChangeTask> activeTasks = (List<ParameterChangeTask>) (List<?>) getQueuedTasks();
			if (activeTasks.isEmpty()) {
				return new ParameterChangeTask();
			} else {
				// Only the first queued task is reused; addWriteTask then clears any others.
				return activeTasks.get(0);
			}
		}

	}

}
