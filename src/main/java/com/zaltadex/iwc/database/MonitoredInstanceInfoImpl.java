/*
 * Reports whether monitoring is active for a database id by looking the database up in the current
 * repository and reading its monitor status.
 */
package com.zaltadex.iwc.database;

import com.zaltadex.iwc.core.RepositoryManager;
import com.zaltadex.iwc.database.monitoring.MonitorStatus;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitoredInstanceInfoImpl implements MonitoredInstanceInfo {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(MonitoredInstanceInfoImpl.class);

	private final RepositoryManager repository;

	public MonitoredInstanceInfoImpl(RepositoryManager repository) {
		this.repository = repository;
	}
	
	@Override
	public boolean isMonitorRunning(int dbId) {
	    LOGGER.trace("isMonitorRunning(dbId = [{}])", dbId);
	    try {
	        Repository repo = repository.getRepository();
            MonitorStatus monitorStatus = repo.getDatabaseById(dbId).
                    getMonitorStatus();
            // START_PENDING counts as running, so a monitor that has been asked to start reports
            // true before it reaches RUNNING.
            return ((monitorStatus == MonitorStatus.RUNNING) || (monitorStatus == MonitorStatus.START_PENDING));
        } catch (RepositoryNotAccessibleException | RepositoryAccessException e) {
	        // An unreachable repository is reported as "not running" instead of being propagated
	        // to the caller.
	        LOGGER.error("Repository is not accessible.");
	        return false;
        }
    }
}
