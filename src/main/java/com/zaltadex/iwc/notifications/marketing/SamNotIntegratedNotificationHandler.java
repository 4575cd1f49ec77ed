/*
 * Three asynchronous events are tracked in boolean flags: repository readiness polled on its own
 * thread, migration completion from IDC state changes, and registration of database 1. Each event
 * sets its flag and calls notificationTestAdd. That method adds a SamNotIntegratedNotification
 * once readiness plus one of the other two flags hold and no Orion integration record exists. The
 * constructor registers this object with IDCStateProviderService, but collaborators arrive through
 * setters, so the setters must be called before any callback fires.
 */
package com.zaltadex.iwc.notifications.marketing;

import com.zaltadex.idc.repo.RepositoryProperties;
import com.zaltadex.ignite.common.bootstrap.RepositoryReadyListener;
import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.listener.DatabaseRegistrationListener;
import com.zaltadex.ignite.common.listener.IDCListener;
import com.zaltadex.ignite.common.messages.DatabaseConnectionData;
import com.zaltadex.iwc.notifications.NotificationService;
import com.zaltadex.iwc.notifications.NotificationSeverity;
import com.zaltadex.iwc.services.RepositoryManagementService;
import com.telletix.dpa.orion.integration.OrionIntegrationManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds a marketing notification when no Orion integration record exists, once
 * 1. the repository is accessible and
 * 2. repository migrations finished or the database with id 1 was registered.
 */
public class SamNotIntegratedNotificationHandler implements RepositoryReadyListener,
                                        DatabaseRegistrationListener, 
                                        IDCListener {
    private final Logger logger = LoggerFactory.getLogger(SamNotIntegratedNotificationHandler.class);
    
    private NotificationSeverity severity;
    private int priority;

    /**
     * Unlike the two trigger flags, repoReady is never reset. Once the repository has been seen as
     * accessible, a later migration or registration event on its own can add the notification
     * again.
     */
    private boolean repoReady = false;
    private boolean repoMigrationCompleted = false;
    private boolean firstDBRegistered = false;
    
    private NotificationService notificationService;
    private RepositoryManagementService repositoryManagementService;
    private RepositoryProperties repositoryProperties;
    private OrionIntegrationManager orionIntegrationManager;

	
    public SamNotIntegratedNotificationHandler(NotificationSeverity severity, int priority) {
        this.severity = severity;
        this.priority = priority;

        IDCStateProviderService.addDatabaseRegistrationListener(this);
        IDCStateProviderService.addChangedStateListener(this);
    }

    
	/* DatabaseRegistrationListener implementation */
	@Override
	public void databaseRegistered(Integer databaseId) {
		// Only database id 1 counts and other ids are ignored. A null id would throw on intValue.
		if (databaseId.intValue() == 1)
        {
            firstDBRegistered = true;
            notificationTestAdd();
        }				
	}

	@Override
	public void databaseUnregistrationPending(Integer databaseId) {
		//not used
	}

	@Override
	public void databaseUnregistered(Integer databaseId) {
		//not used
	}

	@Override
	public void databaseRepointed(Integer databaseId,
			DatabaseConnectionData oldConnectionData,
			DatabaseConnectionData newConnectionData) {
		//not used
	}
	
	
	/* IDCListener implementation */
	@Override
	public void idcStateChanged(IDCState oldState, IDCState newState) {
		// Only a change into REPO_MIGRATION_COMPLETED sets the flag; oldState is not consulted.
		if (newState == IDCState.REPO_MIGRATION_COMPLETED)
		{
            repoMigrationCompleted = true;
			notificationTestAdd();
		}
	}
	

	/* RepositoryReadyListener implementation */ 
	@Override
	public void onRepositoryReady() {
		// Each onRepositoryReady call creates its own single-thread executor, named
		// RepositoryReadyWait-N. It polls immediately and then every 2 seconds until the
		// repository is accessible.
		final ScheduledExecutorService repoReadyExecutorService = Executors.newSingleThreadScheduledExecutor(
                new BasicThreadFactory.Builder().namingPattern("RepositoryReadyWait-%d").build());
    	
    	repoReadyExecutorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (repositoryManagementService.isRepositoryAccessible()) {
                	repoReady = true;
        			// Shutting down the executor from inside the task stops further polls before
        			// the notification check runs.
        			repoReadyExecutorService.shutdownNow();
                	notificationTestAdd();
                }
            }
        }, 0, 2l, TimeUnit.SECONDS);		
		
	}
	
    private void notificationTestAdd() {
        // The Orion integration lookup runs last, so it is only queried once the flags already
        // qualify.
        if ((repoMigrationCompleted || firstDBRegistered) && repoReady && !isOrionIntegrationMode()) {
        	// Clearing both trigger flags stops a later call from adding the notification again
        	// until a new migration or registration event arrives.
        	repoMigrationCompleted = false;
        	firstDBRegistered = false;
        	final SamNotIntegratedNotification samNotification = new SamNotIntegratedNotification(severity, priority);
            logger.info("Adding SamNotification to notification queue: {}", samNotification);
            notificationService.addOrReplaceNotification(samNotification);
        }
    }
    
    /**
     * An existing integration record suppresses the notification, and the flags then stay set for
     * the next event.
     */
    private boolean isOrionIntegrationMode() {
        return orionIntegrationManager.doesIntegrationRecordExist();
    }

	public void setNotificationService(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	public void setRepositoryProperties(RepositoryProperties repositoryProperties) {
		this.repositoryProperties = repositoryProperties;
	}

	public void setRepositoryManagementService(RepositoryManagementService repositoryManagementService) {
		this.repositoryManagementService = repositoryManagementService;
	}
	
	public void setOrionIntegrationManager(OrionIntegrationManager orionIntegrationManager) {
        this.orionIntegrationManager = orionIntegrationManager;
    }

}
