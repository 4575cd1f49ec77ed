/*
 * Runs the repoint-monitored-database wizard as flow actions that pass their results to one
 * another through the form object. validateMonitoredDatabase loads the chosen database's
 * registration into the form. validateUpdatedConnection checks the new host, port and monitoring
 * user against it. repointMonitoredDatabase then starts the repoint through the repoint service
 * and stores the returned activity guid on the form. getStatus polls that activity by guid through
 * the base class.
 */
package com.zaltadex.idc.wizard.action;

import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.idc.wizard.command.RepointMonDbData;
import com.zaltadex.idc.wizard.domain.DatabaseStatus;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseValidationTestResult;
import com.zaltadex.idc.wizard.services.DatabaseRepointService;
import com.zaltadex.ignite.common.security.sql.SQLSecurityService;
import com.zaltadex.iwc.web.data.UserSession;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.domain.CredentialsProviderType;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.service.CredentialsService;

import javax.servlet.http.HttpServletRequest;

import org.springframework.validation.Errors;
import org.springframework.webflow.context.servlet.ServletExternalContext;
import org.springframework.webflow.execution.Event;
import org.springframework.webflow.execution.RequestContext;

/**
 * Repoints a monitored database: the database chosen, its new connection and monitoring user
 * checked by the repoint service, then the repoint activity.
 */
public class RepointMonDbAction extends WizardFormAction {

    /**
     * Set by injection; the repoint service both checks the new connection and runs the repoint
     * activity that getStatus polls.
     */
    private DatabaseRepointService databaseRepointService;
    private CredentialsService credentialsService;
    private SQLSecurityService sqlSecurityService;

    @Override
    protected String getWizardFamily() {
        return labels.getString("html.help.family.repointDatabase");
    }

    @Override
    public void resetDerived(RequestContext context) throws Exception {
    }

    /**
     * Starts from the chosen database's registration and its stored monitoring credentials.
     */
    public Event validateMonitoredDatabase(RequestContext context) throws Exception {
        RepointMonDbData formObject = (RepointMonDbData) getIDCFormObject(context);
        Errors errors = getFormErrors(context);
        // Ids below 1 mean no database was chosen, so the lookup is skipped and the same error as
        // for an unknown id is reported.
        DatabaseMonitor dbMonitor = formObject.getMonitoredDatabaseId() < 1 ? null
                : getDatabaseMonitorByID(formObject.getMonitoredDatabaseId());
        if (dbMonitor == null) {
            errors.reject("unreg.mondb.selectDb.noDatabaseSelected", "A monitored database instance must be selected");
            return error();
        }
        formObject.setDatabase(dbMonitor.getMonitoredDatabaseProperties());
        // Stored credentials are loaded only when the DPA provider manages database credentials;
        // otherwise the user and password fields keep what the form already holds.
        if (credentialsInitializer.getCredentialsProviderType(CredentialsType.DATABASE) == CredentialsProviderType.DPA) {
            Credentials credentials = credentialsService.getCredentials(formObject.getMonitoredDatabaseId());
            formObject.setIgniteUser(credentials.getUsername());
            formObject.setIgnitePassword(credentials.getStringPassword());
        }
        return success();
    }

    /**
     * Checks the new connection as the monitoring user.
     */
    public Event validateUpdatedConnection(RequestContext context) throws Exception {
        RepointMonDbData formObject = (RepointMonDbData) getIDCFormObject(context);
        Errors errors = getFormErrors(context);
        // validateConnectionStatus appends to this list, so warnings from an earlier attempt are
        // cleared first and only this check's warnings show.
        formObject.getWarnings().clear();
        isFieldNull(errors, "host", formObject.getHost());
        isFieldNull(errors, "port", formObject.getPort());
        isFieldNull(errors, "igniteUser", formObject.getIgniteUser());
        isFieldNull(errors, "ignitePassword", formObject.getIgnitePassword());
        // All four required fields are checked before returning, so every empty one is reported at
        // once, not just the first.
        if (errors.hasErrors()) {
            return error();
        }
        MonitoredDatabaseValidationTestResult result = databaseRepointService.validateUpdatedConnection(formObject.getRepointProperties());
        // the database repointed is itself registered: the repoint service lets this status pass too
        if (result.getStatus() != DatabaseStatus.DATABASE_ALREADY_REGISTERED) {
            // "ignite" selects the monitoring-user error codes, for example CONNECTION_FAILED
            // gives error.ignite.status.connection_failed.
            validateConnectionStatus("ignite", errors, result, formObject);
        }
        // Only errors fail this step; statuses turned into warnings, such as
        // DATABASE_IS_REPOSITORY, still return success.
        return errors.hasErrors() ? error() : success();
    }

    public Event repointMonitoredDatabase(RequestContext context) throws Exception {
        RepointMonDbData formObject = (RepointMonDbData) getIDCFormObject(context);
        HttpServletRequest request = (HttpServletRequest) ((ServletExternalContext) context.getExternalContext()).getNativeRequest();
        UserSession userSession = (UserSession) request.getSession().getAttribute("userSession");
        // Both flags are cleared before starting, because the base getStatus sets one of them from
        // the activity's last action and the form must not carry an earlier outcome.
        formObject.setComplete(false);
        formObject.setFailed(false);
        // The returned guid identifies the activity; while it is empty, getStatus returns an
        // error.
        formObject.setGuid(databaseRepointService.repointMonitoredDatabase(formObject.getRepointProperties(),
                sqlSecurityService.getAuthenticationStatus(userSession)));
        return success();
    }

    @Override
    public Event getStatus(RequestContext context) throws Exception {
        // Polls through the repoint service, which recorded the actions under the form's guid.
        return getStatus((RepointMonDbData) getIDCFormObject(context), databaseRepointService);
    }

    public void setDatabaseRepointService(DatabaseRepointService databaseRepointService) {
        this.databaseRepointService = databaseRepointService;
    }

    public void setCredentialsService(CredentialsService credentialsService) {
        this.credentialsService = credentialsService;
    }

    public void setSqlSecurityService(SQLSecurityService sqlSecurityService) {
        this.sqlSecurityService = sqlSecurityService;
    }
}
