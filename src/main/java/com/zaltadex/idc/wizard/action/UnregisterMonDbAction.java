/*
 * Web Flow action methods for the wizard that unregisters a monitored database, all sharing one
 * UnregisterMonDbData form. validateMonitoredDatabase runs first: it loads the selected database
 * into the form, sets its deployment flags, and tests the stored monitoring credentials to decide
 * whether removing database objects can be offered. validateRemoveDBObjects then checks the admin
 * credentials when a removal option is ticked. removeMonitoredDatabase performs the
 * unregistration, records it, and stores the returned guid. resetFormObject clears the complete
 * and failed flags, and getStatus reports progress through the inherited helper.
 */
package com.zaltadex.idc.wizard.action;

import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.wizard.command.UnregisterMonDbData;
import com.zaltadex.idc.wizard.domain.DatabaseStatus;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseUnregistrationProperties;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseValidationTestResult;
import com.zaltadex.idc.wizard.services.DatabaseUnregistrationService;
import com.zaltadex.ignite.common.database.AuthenticationSchema;
import com.zaltadex.iwc.security.LoginThrottle;
import com.telletix.dpa.credentials.domain.CredentialsProviderType;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.service.CredentialsService;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;
import com.telletix.dpa.database.properties.domain.enums.SecurityModel;
import com.telletix.dpa.database.registration.DatabaseRegistrationService;
import com.telletix.dpa.database.registration.domain.RegistrationAction;
import com.telletix.dpa.database.registration.domain.RegistrationFlow;

import org.springframework.validation.Errors;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

public class UnregisterMonDbAction extends WizardFormAction {

    /**
     * These three services are injected through setters. Each one is dereferenced by the methods
     * below, so all must be set before the flow runs.
     */
    private DatabaseUnregistrationService databaseUnregistrationService;
    private DatabaseRegistrationService databaseRegistrationService;
    private CredentialsService credentialsService;

    @Override
    protected String getWizardFamily() {
        return labels.getString("html.help.family.unregisterDatabase");
    }

    public void setDatabaseUnregistrationService(DatabaseUnregistrationService databaseUnregistrationService) {
        this.databaseUnregistrationService = databaseUnregistrationService;
    }

    public void setDatabaseRegistrationService(DatabaseRegistrationService databaseRegistrationService) {
        this.databaseRegistrationService = databaseRegistrationService;
    }

    public void setCredentialsService(CredentialsService credentialsService) {
        this.credentialsService = credentialsService;
    }

    /**
     * This method does no work and only returns success.
     */
    public Event setupRemoveObjects(RequestContext context) throws Exception {
        return success();
    }

    public Event removeMonitoredDatabase(RequestContext context) throws Exception {
        UnregisterMonDbData formObject = (UnregisterMonDbData) getIDCFormObject(context);
        // The same true flag is passed in validateRemoveDBObjects when admin credentials are
        // tested, while validateMonitoredDatabase passes false.
        MonitoredDatabaseUnregistrationProperties monitoredDbProps = formObject.getMonitoredDatabaseUnregistrationProperties(true);
        String guid = databaseUnregistrationService.unregisterMonitoredDatabase(monitoredDbProps);
        // The registration record is saved only after unregisterMonitoredDatabase returns. If that
        // call throws, nothing is recorded and no guid is set.
        databaseRegistrationService.saveRegistrationInfo(RegistrationAction.UNREGISTRATION, RegistrationFlow.WIZARD_OLD);
        formObject.setGuid(guid);
        return success();
    }

    public Event validateMonitoredDatabase(RequestContext context) throws Exception {
        UnregisterMonDbData formObject = (UnregisterMonDbData) getIDCFormObject(context);
        Errors errors = getFormErrors(context);
        // Ids below 1 mean nothing was selected. An id of 0, for example, adds a global error and
        // ends the step.
        if (formObject.getMonitoredDatabaseId() < 1) {
            errors.reject("unreg.mondb.selectDb.noDatabaseSelected", "A monitored database instance must be selected");
            return error();
        }

        // When a different database is chosen than last time, the form data is cleared so values
        // from the previous database do not carry over. Re-validating the same id keeps what was
        // entered.
        if (formObject.getOldMonitoredDatabaseId() != formObject.getMonitoredDatabaseId()) {
            formObject.clearData();
            formObject.setOldMonitoredDatabaseId(formObject.getMonitoredDatabaseId());
        }

        DatabaseMonitor dbMonitor = getDatabaseMonitorByID(formObject.getMonitoredDatabaseId());

        if (dbMonitor == null) {
            // An unknown id returns error without adding any message to the errors.
            return error();
        }

        formObject.setDatabase(dbMonitor.getMonitoredDatabaseProperties());
        // Each deployment flag is set true only for its matching location and false otherwise, so
        // at most one flag is true and none keeps its value from an earlier selection.
        DeploymentLocationType deploy = dbMonitor.getDeployment();
        if (deploy == DeploymentLocationType.AMAZON) {
            formObject.setAmazonRDS(true);
        } else {
            formObject.setAmazonRDS(false);
        }

        if (deploy == DeploymentLocationType.AZURE) {
            formObject.setOnAzure(true);
        } else {
            formObject.setOnAzure(false);
        }

        if (deploy == DeploymentLocationType.GOOGLE) {
            formObject.setGoogleCloud(true);
        } else {
            formObject.setGoogleCloud(false);
        }

        MonitoredDatabaseProperties props = dbMonitor.getMonitoredDatabaseProperties();
        boolean trustedConnect = false;
        // A connection counts as trusted when its authentication scheme is Windows authentication
        // or SSO, or when its security model is operating system.
        if ((AuthenticationSchema.fromString(props.getAuthenticationScheme()) == AuthenticationSchema.WINDOWS_AUTHENTICATION
                || AuthenticationSchema.fromString(props.getAuthenticationScheme()) == AuthenticationSchema.SSO))
        {
            trustedConnect = true;
        }

        if ((SecurityModel.fromString(props.getSecurityModel()) == SecurityModel.OPERATING_SYSTEM)) {
            trustedConnect = true;
        }

        boolean validConnection = false;

        // credentialsInitializer is inherited. In these three cases the stored credentials are not
        // tested, and both removal options are turned off.
        if (trustedConnect || credentialsInitializer.getCredentialsProviderType(CredentialsType.DATABASE) != CredentialsProviderType.DPA
                || formObject.isGoogleCloud())
        {
            // unable to validate these
            // (trusted connections, credentials not provided by DPA, or Google Cloud)

            formObject.setSkipRemoveDBO(true);
            formObject.setRemoveDatabaseObjects(false);
            formObject.setRemoveIgniteUser(false);
        } else {
            try {
                // the monitoring credentials stored for the database
                Credentials credentials = credentialsService.getCredentials(formObject.getMonitoredDatabaseId());
                formObject.setIgniteUser(credentials.getUsername());
                formObject.setIgnitePassword(credentials.getStringPassword());
                MonitoredDatabaseUnregistrationProperties monDbProps = formObject.getMonitoredDatabaseUnregistrationProperties(false);
                MonitoredDatabaseValidationTestResult testResults =
                        databaseUnregistrationService.validateMonitoredDatabase(monDbProps, false);

                // Only a VALID status keeps the removal options. A status of CONNECTION_FAILED,
                // for example, turns both options off but leaves skipRemoveDBO unchanged, so the
                // flow still returns success. Any other failing status also sets skipRemoveDBO.
                if (testResults.getStatus() == DatabaseStatus.VALID) {
                    validConnection = true;
                }
                if (!validConnection) {
                    if (testResults.getStatus() != DatabaseStatus.CONNECTION_FAILED) {
                        formObject.setSkipRemoveDBO(true);
                    }
                    formObject.setRemoveDatabaseObjects(false);
                    formObject.setRemoveIgniteUser(false);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        if (formObject.isSkipRemoveDBO()) {
            // skipping removal of database objects due to inability to validate the credential
            return result("skipRemoveDBO");
        }
        return success();
    }

    public Event validateRemoveDBObjects(RequestContext context) throws Exception {
        UnregisterMonDbData unregisterMonDbForm = (UnregisterMonDbData) getIDCFormObject(context);
        Errors errors = getFormErrors(context);
        boolean adminLoginFailed = false;
        // The admin fields are checked only when one of the removal options is ticked.
        if (unregisterMonDbForm.isRemoveDatabaseObjects()
                || unregisterMonDbForm.isRemoveIgniteUser())
        {
            // The admin user is always required. The admin password is required only for oracle or
            // db2, compared without regard to case.
            isFieldNull(errors, "adminUser", unregisterMonDbForm.getAdminUser());
            if (unregisterMonDbForm.getDatabaseType().equalsIgnoreCase("oracle")
                    || unregisterMonDbForm.getDatabaseType().equalsIgnoreCase("db2"))
            {
                isFieldNull(errors, "adminPassword", unregisterMonDbForm.getAdminPassword());
            }

            // For any type other than mysql, ticking only the user removal also turns on removal
            // of database objects. For example, "oracle" with only the user option ticked ends
            // with both options true.
            if (!unregisterMonDbForm.getDatabaseType().equalsIgnoreCase("mysql")) {
                if (unregisterMonDbForm.isRemoveIgniteUser()) {
                    unregisterMonDbForm.setRemoveDatabaseObjects(true);
                }
            }

            // Missing field errors stop the step before any connection test is made.
            if (errors.hasErrors()) {
                return error();
            }

            MonitoredDatabaseValidationTestResult testResults =
                    databaseUnregistrationService.validateMonitoredDatabase(
                            unregisterMonDbForm.getMonitoredDatabaseUnregistrationProperties(true),
                            true);

            // errors had no entries before this call, so any error found afterwards comes from the
            // admin connection check and is treated as a failed admin login.
            validateConnectionStatus("admin", errors, testResults, unregisterMonDbForm);
            if ( errors.hasErrors()) {
            	adminLoginFailed = true;
            }
            
            if (adminLoginFailed) {
                return loginError("Admin User",  unregisterMonDbForm.getAdminUser());
            }
        }
        return success();
    }

    @Override
    public Event getStatus(RequestContext context) throws Exception {
        // Delegates to the inherited getStatus, passing this form and the unregistration service.
        return getStatus( (UnregisterMonDbData)getIDCFormObject(context), databaseUnregistrationService);
    }
    
    public Event resetFormObject(RequestContext context) throws Exception {
        UnregisterMonDbData formObject = (UnregisterMonDbData) getIDCFormObject(context);
        // Both flags are cleared so that the form no longer reports a finished or failed run.
        formObject.setComplete(false);
        formObject.setFailed(false);
        return success();
    }
    
	/**
	 * The override is empty, so no derived form state is reset for this action.
	 */
	@Override
	public void resetDerived(RequestContext paramRequestContext) throws Exception {
	}	
	
	private Event loginError( String hint, String user) {
		// The failure is reported under the label "Unregister Database (Admin User)" with the
		// entered user name and a null third argument, and then the error event is returned.
		LoginThrottle.onFailure("Unregister Database (" + hint+ ")", user, null);
		return error();
	}		
}
