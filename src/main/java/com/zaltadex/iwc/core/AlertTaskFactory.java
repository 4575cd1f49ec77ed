/*
 * Builds alert tasks by reflection from a class name and checks them against their alert
 * definition. The collaborators set through setters, plus an autowired credentials supplier, are
 * handed to each new task; metric and vSphere providers go only to tasks that ask for them. The
 * task's result type and multiple-results flag must agree with the alert, and its repository and
 * database must be findable. Any failure, checked or not, comes out as AlertTaskCreationException.
 */
package com.zaltadex.iwc.core;

import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.vsphere.service.VSphereInventoryService;
import com.zaltadex.iwc.alerts.DatabaseAlert;
import com.zaltadex.iwc.alerts.dao.AlertStateDao;
import com.zaltadex.iwc.alerts.services.AlertBlackoutService;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.AlertTask;
import com.zaltadex.iwc.alerts.tasks.AlertTaskCreationException;
import com.zaltadex.iwc.database.metrics.service.DatabaseMetricDataProviderService;
import com.zaltadex.iwc.vsphere.metrics.service.VSphereMetricDataProviderService;
import com.telletix.dpa.credentials.domain.RepoCredentialsSupplier;
import com.telletix.dpa.credentials.service.CredentialsService;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;

public class AlertTaskFactory {

    private DataSource repositoryDataSource;
    private RepositoryManager repoManager;
    private IgniteParameterService parameterService;
    private DatabaseMetricDataProviderService databaseMetricDataProvider;
    private VSphereMetricDataProviderService vsphereMetricDataProvider;
    private VSphereInventoryService vsphereInventoryService;
    private AlertBlackoutService alertScheduleService;
    private AlertStateDao alertStateDao;
    private CredentialsService credentialsService;

    /**
     * The only collaborator injected by field; the others must be set through setters before
     * createAlertTask is called.
     */
    @Autowired
    private RepoCredentialsSupplier repoCredentialsSupplier;

    public void setDatabaseMetricDataProvider(DatabaseMetricDataProviderService databaseMetricDataProvider) {
        this.databaseMetricDataProvider = databaseMetricDataProvider;
    }

    public void setVsphereMetricDataProvider(VSphereMetricDataProviderService vsphereMetricDataProvider) {
        this.vsphereMetricDataProvider = vsphereMetricDataProvider;
    }

    public void setVsphereInventoryService(VSphereInventoryService vsphereInventoryService) {
        this.vsphereInventoryService = vsphereInventoryService;
    }

    public void setRepositoryManager(RepositoryManager repoManager) {
        this.repoManager = repoManager;
    }

    public void setRepositoryDataSource(DataSource repositoryDataSource) {
        this.repositoryDataSource = repositoryDataSource;
    }

    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }
    
    public void setAlertScheduleService(AlertBlackoutService alertScheduleService) {
        this.alertScheduleService = alertScheduleService;
    }
    
    public void setAlertStateDao(AlertStateDao alertStateDao) {
        this.alertStateDao = alertStateDao;
    }
    
    public void setCredentialsService(CredentialsService credentialsService) {
        this.credentialsService = credentialsService;
    }

    /**
     * Returns a new, fully wired task per call; the factory keeps no reference to it.
     */
    public AlertTask createAlertTask(DatabaseAlert alert, String taskClassName) throws AlertTaskCreationException {
        AbstractAlertTask task = null;
        try {
            // The check sits inside the try, so an empty name is also reported as
            // AlertTaskCreationException.
            if (StringUtils.isEmpty(taskClassName)) {
                throw new IllegalArgumentException("taskClassName must be specified");
            }
            
            // Needs an accessible no-argument constructor; a class that is not an
            // AbstractAlertTask fails the cast and is wrapped below.
            task = (AbstractAlertTask) Class.forName(taskClassName).newInstance();
            
            task.setDatabaseAlert(alert);
            task.setRepositoryDataSource(repositoryDataSource);
            task.setParameterService(parameterService);
            task.setAlertScheduleService(alertScheduleService);
            task.setAlertStateDao(alertStateDao);
            task.setCredentialsService(credentialsService);

            task.setRepoCredentialsSupplier(repoCredentialsSupplier);
            
            // Tasks that do not need metric data never receive the two metric providers or the
            // vSphere inventory service.
            if (task.requiresMetricDataAccess()) {
             
                task.setDatabaseMetricDataProvider(this.databaseMetricDataProvider);
                task.setVsphereMetricDataProvider(this.vsphereMetricDataProvider);
                task.setVsphereInventoryService(this.vsphereInventoryService);
               
            }
            
            // A task whose declared result type differs from the alert's is rejected before it can
            // run.
            if (task.getResultType() != alert.getResultType()) {
                throw new IllegalArgumentException("Alert Task Implementation ["
                        + taskClassName  + "] specifies a result type of ["
                        + task.getResultType()  + "] but alert ["
                        + alert.getAlertName() + "] is defined with a result type of ["
                        + alert.getResultType() + "]");
            }
            
            // Example: a task reporting multiple results for an alert defined as single-result
            // fails here.
            if (task.containsMultipleResults() != alert.getAlertReturnsMultipleResults()) {
                throw new IllegalArgumentException("Alert Task Implementation ["
                        + taskClassName  + "] specifies multiple results = ["
                        + task.containsMultipleResults()  + "] but alert ["
                        + alert.getAlertName() + "] is defined as multiple results = ["
                        + alert.getAlertReturnsMultipleResults() + "]");
            }
            // These lookups only confirm that the repository and the alert's database exist; the
            // managed database is not passed to the task.
            ManagedRepository managedRepo = this.repoManager.getManagedRepository();
            if (managedRepo == null) {
                throw new IllegalStateException("Repository [" + alert.getDatabase().getRepository().getName() + "] could not be found");
            }
            ManagedDatabase managedDatabase = managedRepo.getManagedDatabase(alert.getDatabaseId());
            if (managedDatabase == null) {
                throw new IllegalStateException("Database [" + alert.getDatabase().getName() + "] could not be found");
            }
            
        } catch (Exception e) {
            // Wraps every failure above, including the IllegalArgumentException and
            // IllegalStateException thrown here, together with the class name.
            throw new AlertTaskCreationException(taskClassName, e);
        }
        // Reached only when every check passed, so a returned task is never null.
        return task;

    }
}
