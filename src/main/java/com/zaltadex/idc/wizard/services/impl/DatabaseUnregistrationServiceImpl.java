/*
 * Unregisters a monitored database in stages, recording each step as an action in a
 * WizardActionCollection keyed by an activity id. The stages are: an optional validation through
 * the administrator connection; stopping the monitor by polling its repository status; optional
 * removal of monitoring objects and the monitoring user from the monitored database;
 * unregistration from the repository schema; deletion of the database's repository data and stored
 * credentials; and finally state notifications, a published event and an audit record. The work
 * runs either on a dedicated thread that carries the caller's security context, or inline, where a
 * failed last action is turned into an exception. validateMonitoredDatabase does more than report:
 * it also writes read-only and skip-user flags back onto the properties object. Collaborators are
 * injected through setters and must be set before any unregistration runs.
 */
package com.zaltadex.idc.wizard.services.impl;

import com.zaltadex.idc.database.domain.DatabaseCommand;
import com.zaltadex.idc.database.domain.DatabaseEnabledFlag;
import com.zaltadex.idc.repo.dao.RepositoryDao;
import com.zaltadex.idc.wizard.dao.SQLTimeoutException;
import com.zaltadex.idc.wizard.domain.DatabaseStatus;
import com.zaltadex.idc.wizard.domain.DatabaseUnregistrationException;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseUnregistrationProperties;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseValidationTestResult;
import com.zaltadex.idc.wizard.domain.ScriptValidationResult;
import com.zaltadex.idc.wizard.domain.actions.FailedAction;
import com.zaltadex.idc.wizard.domain.actions.WizardAction;
import com.zaltadex.idc.wizard.domain.actions.WizardActionCollection;
import com.zaltadex.idc.wizard.services.DatabaseService;
import com.zaltadex.idc.wizard.services.DatabaseUnregistrationService;
import com.zaltadex.ignite.common.database.AuthenticationSchema;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.InvalidConnectionPropertyException;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.jdbc.exceptions.DatabaseConnectionException;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.security.WebUtils;
import com.zaltadex.iwc.security.servercert.ServerCertificatesManagementService;
import com.telletix.dpa.auditing.domain.AuditActivityType;
import com.telletix.dpa.auditing.domain.AuditEvent;
import com.telletix.dpa.auditing.service.AuditService;
import com.telletix.dpa.core.messaging.MessagePublisher;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.service.CredentialsRequestService;
import com.telletix.dpa.database.unregistration.event.DatabaseUnregisteredEvent;

import java.util.Objects;

import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.security.concurrent.DelegatingSecurityContextRunnable;
import org.springframework.security.core.context.SecurityContextHolder;

public class DatabaseUnregistrationServiceImpl extends AbstractMonDbWizardService implements DatabaseUnregistrationService {
    /**
     * Runs the repository-side unregistration scripts and validates them for each database type.
     */
    private RepositorySchemaUnregisterDatabaseService repositorySchemaUnregisterDatabaseService;
    private ServerCertificatesManagementService serverCertificatesManagementService;
    /**
     * Receives one DatabaseUnregisteredEvent for each unregistration that reaches the end of the
     * sequence.
     */
    private MessagePublisher<DatabaseUnregisteredEvent> databaseUnregistrationEventMessagePublisher;
    /**
     * Used instead of credentialsService to remove credentials when the credentials initializer
     * reports the DATABASE type as request-based.
     */
    private CredentialsRequestService monitoredDatabaseCredentialsRequestService;
    private AuditService auditService;

    public RepositorySchemaUnregisterDatabaseService getRepositorySchemaUnregisterDatabaseService() {
        return repositorySchemaUnregisterDatabaseService;
    }

    public void setRepositorySchemaUnregisterDatabaseService(RepositorySchemaUnregisterDatabaseService service) {
        this.repositorySchemaUnregisterDatabaseService = service;
    }

    public void setServerCertificatesManagementService(ServerCertificatesManagementService service) {
        this.serverCertificatesManagementService = service;
    }

    /**
     * Only delegates to the repository schema service. The name says registration, but the call
     * checks the unregistration scripts for the given type.
     */
    public ScriptValidationResult validateDatabaseRegistrationScripts(DatabaseType dbType) {
        return repositorySchemaUnregisterDatabaseService.validateMonitoredDatabaseUnregistrationScripts(dbType);
    }

    public void setDatabaseUnregistrationEventMessagePublisher(
            MessagePublisher<DatabaseUnregisteredEvent> databaseUnregistrationEventMessagePublisher) {
        this.databaseUnregistrationEventMessagePublisher = databaseUnregistrationEventMessagePublisher;
    }

    public void setMonitoredDatabaseCredentialsRequestService(CredentialsRequestService monitoredDatabaseCredentialsRequestService) {
        this.monitoredDatabaseCredentialsRequestService = monitoredDatabaseCredentialsRequestService;
    }

    public void setAuditService(AuditService auditService) {
        this.auditService = auditService;
    }

    /**
     * Returns a result whose status starts as VALID and is overwritten by the first problem found.
     * Failures are reported through the status rather than thrown, except for exceptions outside
     * the three caught types. When validateAdmin is true and objects or the user are to be
     * removed, the administrator connection is checked; otherwise the regular monitoring
     * connection is used.
     */
    @Override
    public MonitoredDatabaseValidationTestResult validateMonitoredDatabase(
                        MonitoredDatabaseUnregistrationProperties unregisterDatabaseProperties, boolean validateAdmin) {
        
        ConnectionProperties connectionProperties = unregisterDatabaseProperties.getConnectionProperties();
        //If we're doing an admin validation w/ removal of DB objects / monitoring user, use the admin connection
        if(validateAdmin && (unregisterDatabaseProperties.isRemoveDBObjects() || 
                        unregisterDatabaseProperties.isRemoveIgniteUser())) {
            // From here on, the administrator properties are the object that later steps mutate
            // (database name, certificate).
            connectionProperties = unregisterDatabaseProperties.getAdministratorConnectionProperties();
            //Azure SQL DB needs the default MS JDBC connection properties
            if(connectionProperties.getDatabaseType() == DatabaseType.AZURESQLDB) {
                // For this type the default connection properties are filled in using the username
                // from stored credentials for this database id.
                JdbcConnectionUtils.setMsJdbcDefaultConnectionProps(connectionProperties, credentialsService.getCredentials(unregisterDatabaseProperties.getDatabaseID()).getUsername());
            } 
        }
        DatabaseType dbType = connectionProperties.getDatabaseType();
        DatabaseService dbService = getServiceDelegate(dbType);

        MonitoredDatabaseValidationTestResult testResult = new MonitoredDatabaseValidationTestResult(dbType);
        // Later checks only downgrade this status. If nothing fails, the caller receives VALID.
        testResult.setStatus(DatabaseStatus.VALID);
        
        logger.debug("Validating database instance for monitoring [connProps={}, user={}]", 
                connectionProperties, connectionProperties.getUserName());
        //restrict SYS user for Oracle DBA account
        if(dbType == DatabaseType.ORACLE && !StringUtils.isEmpty(connectionProperties.getUserName()) && connectionProperties.getUserName().trim().equalsIgnoreCase("SYS")) {
            // The name is trimmed and compared without case, so " sys " also matches. This returns
            // before any connection is opened, so the finally block below never sees it.
            logger.debug("User entered SYS as Oracle database DBA user");
            testResult.setStatus(DatabaseStatus.SYS_USER_NOT_SUPPORTED);
            return testResult;
        }

        // Starts as null so that the finally block can still run when validation fails before a
        // data source exists.
        SingleConnectionDataSource dataSource = null;
        try {
            // This may throw CredentialsException or InvalidConnectionPropertyException, both
            // mapped to statuses below.
            dbService.validateConnectionProperties(connectionProperties, 
                    unregisterDatabaseProperties.getCredentialsQuery(), 
                    CredentialsType.DATABASE);
            String systemDatabase = dbService.getSystemDatabase();
            if(systemDatabase != null) {
                logger.debug("Setting connection database instance to {} [dbType={}]", systemDatabase, dbType);
                // This overwrites the database name on the shared properties object, so the
                // caller's connection properties point at the system database afterwards.
                connectionProperties.setDatabaseName(systemDatabase);
            }

            //set the server certificate of the database in the connection properties
            connectionProperties.setCertificate(serverCertificatesManagementService.getServerCertificate(
                    unregisterDatabaseProperties.getDatabaseID()));
            
            // Opens a real connection. A DatabaseConnectionException from here is reported as a
            // failed connection, not thrown.
            dataSource = tryDatasource(connectionProperties);

            //Check administrative privileges
            if(validateAdmin) {
                logger.debug("Checking administrative privileges for {}", connectionProperties.getUserName());
                // A non-admin result does not stop the method. The remaining checks still run and
                // may change the properties.
                if(!dbService.isValidAdminUser(connectionProperties, testResult)) {
                    logger.debug("User provided does not have administrative privileges [user={}]", 
                            connectionProperties.getUserName());
                    testResult.setStatus(DatabaseStatus.NON_ADMIN_USER);
                }
            }
            
            // These casts assume getServiceDelegate returns the Azure implementation for this
            // type. The writable check and user checks run only on the non-admin path.
            if(dbType == DatabaseType.AZURESQLDB && !validateAdmin) {
                boolean isDbWritable = ((AzureSqlDbServiceImpl) dbService).isDatabaseWritable();
                unregisterDatabaseProperties.setReadOnly(!isDbWritable);
                if(((AzureSqlDbServiceImpl) dbService).isExistingAuthObject(unregisterDatabaseProperties.getMonitoringUser())
                        && ((AzureSqlDbServiceImpl) dbService).isContainedDatabaseUser(unregisterDatabaseProperties.getMonitoringUser())) {
                    // The monitoring user is removed only when it exists and is a contained
                    // database user; in every other case removal is skipped.
                    unregisterDatabaseProperties.setSkipRemoveIgniteUser(false);
                } else {
                    unregisterDatabaseProperties.setSkipRemoveIgniteUser(true);
                }
            }
            // Directory-based authentication always skips user removal, even after the Azure
            // branch above chose otherwise.
            if(unregisterDatabaseProperties.getAuthenticationSchema() == AuthenticationSchema.AD 
                    || unregisterDatabaseProperties.getAuthenticationSchema() == AuthenticationSchema.ADSP) {
                unregisterDatabaseProperties.setSkipRemoveIgniteUser(true);
            }
            if(dbType == DatabaseType.MYSQL && !validateAdmin) {
                // For MySQL and MariaDB, the read-only flag comes from the delegate's own check.
                // The cast requires the matching implementation.
                unregisterDatabaseProperties.setReadOnly(((MySQLServiceImpl) dbService).isReadOnly());
            }  	
            if(dbType == DatabaseType.MARIADB && !validateAdmin) {
                unregisterDatabaseProperties.setReadOnly(((MariaDBServiceImpl) dbService).isReadOnly());
            }  	
        }
        catch(CredentialsException e) {
            logger.debug("Credentials retrieval failed", e);
            // The exception is kept on the result so that the caller's failure message can include
            // it.
            testResult.setStatus(DatabaseStatus.FAILED_TO_RETRIEVE_CREDENTIALS);
            testResult.setConnectionException(e);
            return testResult;
        }
        catch(InvalidConnectionPropertyException e) {
            logger.debug("Connection not attempted due to invalid connection property: {}", e.getMessage());
            // The failure reason comes from the exception, and no connection was attempted.
            testResult.setFailedConnection(e.getFailureReason(), e);
            return testResult;
        }
        catch(DatabaseConnectionException e) {
            logger.debug("Connection to database instance failed [exception={}]", e.toString());
            // The cause is stored rather than the wrapper, so messages show the underlying driver
            // error.
            testResult.setFailedConnection(e.getConnectionFailureReason(), e.getCause());
            return testResult;
        }
        finally {
            // This runs on every return after the try starts, including the early returns in the
            // catch blocks, so the connection is released. A null data source is passed through
            // when none was opened.
            closeDataSource(connectionProperties, dataSource);
        }
        
        return testResult;
    }
    
    @Override
    public String unregisterMonitoredDatabase(MonitoredDatabaseUnregistrationProperties unregisterDatabaseProperties) {
        // By default the work runs on a separate thread and the activity id is returned at once.
        return unregisterMonitoredDatabase(unregisterDatabaseProperties, true);
    }
    
    @Override
    public String unregisterMonitoredDatabase(MonitoredDatabaseUnregistrationProperties unregisterDatabaseProperties, boolean doAsync) {
        // Creates the activity whose action collection records progress. The collection is looked
        // up again by id inside the worker.
        String activityId = startActivity(unregisterDatabaseProperties);
        final WizardActionCollection actionCollection = getActionCollection(activityId);
        
        logger.debug("Start of database unregistration [onSeparateThread={}, activityId={}]", doAsync, activityId);
        // Captured on the request thread because the worker thread runs outside the request and
        // needs the address for the audit entry.
        final String remoteAddress = WebUtils.getCurrentRequestRemoteAddress();
        if(doAsync) {
            // Wrapping the work copies the current security context onto the new thread, so
            // repository and credential calls there run as the caller.
            DelegatingSecurityContextRunnable runnable = new DelegatingSecurityContextRunnable(() -> {
                unregisterMonDatabaseImpl(unregisterDatabaseProperties, activityId, remoteAddress);
                unregisterActivityThread(activityId);
            }, SecurityContextHolder.getContext());
            Thread registrationThread = new Thread(runnable, "DatabaseUnregistrationThread ["+activityId+"]");
            // Registered before start, so the thread is known under the activity id before it can
            // finish and unregister itself.
            registerActivityThread(activityId, registrationThread);
            registrationThread.start();
            // In async mode, success or failure is only visible through the action collection for
            // this id.
            return activityId;
        }
        else {
        	unregisterMonDatabaseImpl(unregisterDatabaseProperties, activityId, remoteAddress);
        }
        // In the synchronous path the outcome is read from the last recorded action, because the
        // implementation reports failures as actions and returns normally.
        WizardAction lastAction = actionCollection.getLastAction();
        //action type 2 marks a failed action
        if(lastAction.getActionType() == 2) {
            FailedAction failedAction = (FailedAction) lastAction;
            logger.debug("Database registration failed due to error: {}", 
                failedAction.getFailureException() == null ? "null" : failedAction.getFailureException().toString());
            throw new DatabaseUnregistrationException(unregisterDatabaseProperties, failedAction);
        }
        // A synchronous success returns null instead of the activity id.
        return null;
    }
   
    /**
     * Each failure path records a failed action and returns, so the last action in the collection
     * reflects the outcome. The order matters: validate, stop the monitor, flag for
     * unregistration, clean the monitored database, flag partial unregistration, run the
     * repository scripts, then delete data.
     */
    private void unregisterMonDatabaseImpl(MonitoredDatabaseUnregistrationProperties unregisterDatabaseProperties, String activityId, String remoteAddress) {
        logger.debug("Unregistering Monitored Database: {}", unregisterDatabaseProperties);
        
        WizardActionCollection actionCollection = getActionCollection(activityId);
        
        //Validate database info
        if(unregisterDatabaseProperties.isRemoveDBObjects() || unregisterDatabaseProperties.isRemoveIgniteUser()) {
            // This reuses the validation with the admin flag set, which also applies the admin
            // connection properties and the skip flags to this properties object before the
            // removal step.
            MonitoredDatabaseValidationTestResult testResult = validateMonitoredDatabase(unregisterDatabaseProperties, true);
            actionCollection.addInProgressAction(adjustWording("Validating database [instance] information.", unregisterDatabaseProperties.getDatabaseType()));
            
            //Verify we can connect
            String msg = null;
            // Maps each failing status to a user-facing message. VALID and any unlisted status
            // leave msg null and the sequence continues.
            switch(testResult.getStatus()) {
                case CONNECTION_FAILED:
                    msg = "Connection to the database instance failed: "+testResult.getConnectionException();
                    break;
                case NON_ADMIN_USER:
                    msg = "The user " + unregisterDatabaseProperties.getAdministratorUser() + " is not an administrative user";
                    break;
                case SYS_USER_NOT_SUPPORTED:
                    msg = "The SYS user cannot be used to unregister an Oracle database";
                    break;
                case INVALID_DB2_USER:
                    msg = "Access failed to views required for monitoring the Db2 database";
                    break;	
                case REPOSITORY_NOT_CREATED:
                    msg = "The database instance cannot be registered for monitoring as a valid Repository does not exist";
                    break;
                case FAILED_TO_RETRIEVE_CREDENTIALS:
                    // The exception's text is appended when present; otherwise an empty string is
                    // appended.
                    msg = "Failed to retrieve credentials." +
                            Objects.requireNonNullElse(testResult.getConnectionException(), "");
                default:
                    // do nothing
            }
            // Stops before the monitor is touched, so a failed validation leaves the database
            // still registered and running.
            if(msg != null) {
                actionCollection.addFailedAction(msg, null);
                return;
            }
        }
        
        Integer dbId = unregisterDatabaseProperties.getDatabaseID();
        String dbStatus = getRepositoryDao().getMonitoredDatabaseStatus(dbId).toString();
        String dbDisplayName = unregisterDatabaseProperties.getDisplayName();
        
        //Quiesce monitor if running before uninstalling
        actionCollection.addInProgressAction("Stopping monitor for [" + dbDisplayName + "]");
        // A stop is requested only when the status is STARTED. Any other status skips straight to
        // flagging.
        if(dbStatus.equals(com.zaltadex.idc.database.domain.DatabaseStatus.STARTED.toString())) {
            RepositoryDao dao = getRepositoryDao();
            //Set a command to stop the monitor for the database
            dao.setMonitoredDatabaseCommand(dbId, DatabaseCommand.STOP);
            
            // Counts sleeping time in milliseconds: after n polls of 500 ms the counter is 500n.
            // It first exceeds 30000 at n = 61, so the wait gives up after about 30.5 seconds.
            int counter = 0;
            try {
                while(!getRepositoryDao().getMonitoredDatabaseStatus(dbId).toString().equals(com.zaltadex.idc.database.domain.DatabaseStatus.STOPPED.toString())) {
                    //Give up if we waited 30+ seconds
                    if(counter > 30000) {
                        actionCollection.addFailedAction("Unable to stop the monitor. Stop the monitor manually, then try to unregister the database instance.", null);
                        return;
                    }
                    Thread.sleep(500);
                    counter+=500;
                }
            }
            catch(InterruptedException e) {
                // Interruption abandons the unregistration after the stop command has been sent,
                // but before any flag is changed.
                actionCollection.addFailedAction("The thread was interrupted", e);
                return;
            }
        }
        // This flag is set whether or not the monitor was running, marking the database as being
        // unregistered before any state listener is told.
        getRepositoryDao().setMonitoredDatabaseEnabledFlag(dbId, DatabaseEnabledFlag.UNREGISTER);
        actionCollection.addInProgressAction("Stopped monitor for [" + dbDisplayName + "]");
        //notify IDC state listener that database is pending unregistration
        IDCStateProviderService.notifyPendingDatabaseUnregistration(dbId);
        
        //Uninstall Database if selected to do so
        if(unregisterDatabaseProperties.isRemoveDBObjects() || unregisterDatabaseProperties.isRemoveIgniteUser()) {
            //Connect to database
            ConnectionProperties connProps = unregisterDatabaseProperties.getAdministratorConnectionProperties();
            // The same Azure defaults as in validation are applied to the administrator properties
            // before connecting.
            if(connProps.getDatabaseType() == DatabaseType.AZURESQLDB) {
            	JdbcConnectionUtils.setMsJdbcDefaultConnectionProps(connProps, credentialsService.getCredentials(unregisterDatabaseProperties.getDatabaseID()).getUsername());
            }
            DatabaseType dbType = unregisterDatabaseProperties.getDatabaseType();
            DatabaseService dbService = getServiceDelegate(dbType);
            
            SingleConnectionDataSource dataSource = null;
            try {
                //Set the system database on the connection properties if there is one
                if(dbType != DatabaseType.AZURESQLDB) {
	                String sysDatabase = dbService.getSystemDatabase();
	                if(sysDatabase != null) {
	                    logger.debug("Setting connection database to {} [dbType={}]", sysDatabase, dbType);
	                    connProps.setDatabaseName(sysDatabase);
	                }
                }
                
                // The connection is opened here so that a failure to connect is caught below. The
                // removal itself is given the properties and the action collection.
                dataSource = tryDatasource(connProps);
                
                //Uninstall monitoring objects and/or ignite user from database
                dbService.removeDatabaseMonitoringObjects(unregisterDatabaseProperties, actionCollection);
            }
            catch(DatabaseConnectionException e) {
                // A connection failure is only a warning. Repository cleanup still runs, so
                // objects may stay on the monitored database while its registration is removed.
                String msg = "Connection to database instance failed [exception=" + e + "]";
                logger.debug(msg);
                actionCollection.addWarningAction(msg);
            }
            finally {
                closeDataSource(connProps, dataSource);
            }
        }
        //set database status to PARTIAL_UNREGISTER before making changes to metadata
        getRepositoryDao().setMonitoredDatabaseEnabledFlag(dbId, DatabaseEnabledFlag.PARTIAL_UNREGISTER);
        
        //Unregister the database from the repository schema
        try {
            // Runs against the repository's own connection, not the monitored database, and adds
            // its own actions to the collection.
            repositorySchemaUnregisterDatabaseService.execute(getRepositoryProperties().getConnectionProperties(),
            		unregisterDatabaseProperties, actionCollection);
        } catch (SQLTimeoutException e) {
            // A timeout leaves the flag at PARTIAL_UNREGISTER with the repository data still
            // present.
            String msg = "SQL execution timed out while unregistering the monitored database instance from the repository.  Please try again or contact TelleTix technical support.";
        	actionCollection.addFailedAction(msg, e);
            logger.error(msg, e);
            return;
        } catch (Exception e) {
	        // Any other failure is handled the same way: it is recorded as the final failed action
	        // and the sequence stops.
	        String msg = "SQL execution failed while unregistering the monitored database instance from the repository.  Please try again or contact TelleTix technical support.";
	        actionCollection.addFailedAction(msg, e);
            logger.error(msg, e);
            return;
        }
        
        actionCollection.addInProgressAction(adjustWording("Removing database [instance] data from repository.", unregisterDatabaseProperties.getDatabaseType()));
        //Delete data for database
        RepositoryDao dao = getRepositoryDao();
        // These deletions clear data keyed by the database id before the database row itself is
        // removed at the end.
        dao.deleteRepoDataForDatabase(dbId);
        dao.deleteReportsForDatabase(dbId);
        dao.deleteAlertsForDatabase(dbId);
        dao.deletePlanCollectionForDatabase(dbId);
        dao.deleteDatabaseResidencyTimeline(dbId);
        dao.deleteDatabaseFromAlertBlackouts(dbId);
        dao.deleteIOThresholdsForDatabase(dbId);
        dao.deleteCustomEventsForDatabase(dbId);
        dao.deleteAlertableEventsForDatabase(dbId);
        dao.deleteAvailabilityGroupsForDatabase(dbId);
        dao.deleteAnomalyDetectionsForDatabase(dbId);
        dao.deleteCustomDatabaseProperties(dbId);
        // Credentials are removed through exactly one of the two services, depending on how the
        // DATABASE credential type is configured.
        if(credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE)) {
            monitoredDatabaseCredentialsRequestService.removeCredentialsRequest(dbId.intValue());
        }
        else {
            credentialsService.removeCredentials(dbId.intValue());
        }
        // Runs before the row deletion, while the database row can still be read.
        dao.migrateUnregisteredDatabaseInformation(dbId);
        
        // After this, only notifications remain. The database no longer exists in the repository.
        dao.deleteDatabaseRow(dbId);
        
        conlogLogger.info("Database Instance [{}] has been unregistered.", dbDisplayName);
        // The completed action is recorded before the notifications, so a synchronous caller sees
        // success even if a later step throws.
        actionCollection.addCompletedAction(AbstractMonDbWizardService.adjustWording(
        		"Completed: Database [instance] [" + dbDisplayName + "] has been unregistered.", unregisterDatabaseProperties.getDatabaseType()));
        //notify state provider listener
        IDCStateProviderService.notifyDatabaseUnregistered(dbId);
        // Published only on full success; early returns above publish nothing.
        databaseUnregistrationEventMessagePublisher.publish(new DatabaseUnregisteredEvent(dbId));
        // Uses the address captured on the request thread, which may be null when no request was
        // active.
        auditUnregistration(dbId, dbDisplayName, remoteAddress);
    }

    /**
     * Records one DATABASE_UNREGISTERED audit event that carries the database id as the entity id
     * and the display name in the description.
     */
    private void auditUnregistration(int dbId, String dbDisplayName, String ipAddress) {
        auditService.auditEvent(
                AuditEvent.builder(AuditActivityType.DATABASE_UNREGISTERED)
                        .setIpAddress(ipAddress)
                        .setEntityId(dbId)
                        .setDescription("Name: " + dbDisplayName)
                        .build());
    }
    
}
