/*
 * Starts and stops the repository side of the application in a fixed order. start loads the
 * repository properties file, then starts the database manager, the vSphere manager and lastly the
 * Quartz scheduler. shutdown puts the scheduler on standby and then shuts down the repository
 * monitor. Every collaborator arrives through a setter and must be injected before start runs.
 * getBean reaches the Spring context inherited from ApplicationObjectSupport.
 */
package com.zaltadex.idc.repo;

import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.idc.vsphere.VsphereManager;
import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.security.exceptions.SecurityInitializationException;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ApplicationObjectSupport;

/**
 * This class acts as the parent controller for the IDC.
 */
public class RepositoryManager extends ApplicationObjectSupport {

	private static final Logger LOGGER = LoggerFactory.getLogger(RepositoryManager.class);

	private Scheduler repositoryScheduler;

	private RepositoryMonitor repositoryMonitor;

	private DatabaseManager databaseManager;
	private VsphereManager vsphereManager;

	private RepositoryPropertiesService repositoryPropertiesService;

	public Object getBean(final String name) {
		// Looks the bean up by name in the application context given to this object.
		return getApplicationContext().getBean(name);
	}

	public void start() {
		try {

			LOGGER.trace("Start the repository properties service.");
			// Properties load before either manager starts, and the steps run one after another,
			// so an exception at any step leaves the later ones unstarted.
			repositoryPropertiesService.loadFile();

			LOGGER.trace("Start the database manager.");
			databaseManager.start();

			LOGGER.trace("Start the vsphere manager.");
			vsphereManager.start();

			LOGGER.trace("Start the repository quartz scheduler.");
			try {
				repositoryScheduler.start();
			} catch (SchedulerException e) {
				LOGGER.error("Could not start repository scheduler", e);
				// A scheduler start failure leaves start as an unchecked exception, unlike the
				// security failure handled below.
				throw new RuntimeException(e);
			}
			
		} catch (SecurityInitializationException e) {
			// A SecurityInitializationException from any earlier step is not rethrown. Its message
			// is stored on SECURITY_ERROR, and that becomes the application state.
			LOGGER.error("Could not initialize the security manager", e);
			IDCState.SECURITY_ERROR.setErrorMessage(e.getMessage());
			IDCStateProviderService.setState(IDCState.SECURITY_ERROR);
		}
	}

	public void shutdown() {
		if (repositoryScheduler != null) {
			LOGGER.trace("Stop the repository scheduler.");
			try {
				// Quartz standby pauses trigger firing without destroying the scheduler. If
				// standby throws, the exception propagates and the monitor below is not shut down.
				repositoryScheduler.standby();
			} catch (SchedulerException e) {
				LOGGER.error("Could not stop repository scheduler", e);
				throw new RuntimeException(e);
			}
		}

		if (repositoryMonitor != null) {
			LOGGER.trace("Stop the repo param monitor.");
			repositoryMonitor.shutdown(true);
		}

		LOGGER.debug("DPA Server has been shut down.");
	}

	public void setRepositoryScheduler(final Scheduler repositoryScheduler) {
		this.repositoryScheduler = repositoryScheduler;
	}

	public void setRepositoryMonitor(final RepositoryMonitor repositoryMonitor) {
		this.repositoryMonitor = repositoryMonitor;
	}

	public void setDatabaseManager(final DatabaseManager databaseManager) {
		this.databaseManager = databaseManager;
	}

	public void setVsphereManager(final VsphereManager vsphereManager) {
		this.vsphereManager = vsphereManager;
	}

	public void setRepositoryPropertiesService(final RepositoryPropertiesService repositoryPropertiesService) {
		this.repositoryPropertiesService = repositoryPropertiesService;
	}

}
