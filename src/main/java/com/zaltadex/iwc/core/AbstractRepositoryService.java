/*
 * Base for services that work through the managed repository and the Ignite parameter service,
 * both set through setters before use. Final helpers delegate to the managed repository for
 * database type, users, admin checks and explain-plan credentials, and check a database's
 * permission flags. A repository that cannot be reached is turned into an unchecked
 * IllegalStateException, so subclasses need no throws clauses.
 */
package com.zaltadex.iwc.core;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.exceptions.InsufficientDatabasePrivilegesException;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.services.RepositoryAccessingService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public abstract class AbstractRepositoryService implements RepositoryAccessingService {

    /**
     * Created per instance from getClass(), so log lines carry the concrete subclass name.
     */
    protected final Logger logger;

    private RepositoryManager repoManager;

    private IgniteParameterService parameterService;

    public AbstractRepositoryService() {
        this.logger = LoggerFactory.getLogger(getClass());
    }

    public void setRepositoryManager(RepositoryManager repoManager) {
        this.repoManager = repoManager;
    }

    public void setIgniteParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    protected final DatabaseType getRepositoryDatabaseType() {
        return getManagedRepository().getDatabaseType();
    }

    protected final RepositoryManager getRepositoryManager() {
        return repoManager;
    }

    /**
     * Each helper below goes through here, so any of them throws IllegalStateException when the
     * repository cannot be reached.
     */
    protected final ManagedRepository getManagedRepository() {
        try {
            return repoManager.getManagedRepository();
        } catch (RepositoryNotAccessibleException e) {
            throw new IllegalStateException("Repository is not accessible", e);
        }
    }

    protected final void refreshRepositoryUsers() {
        getManagedRepository().refreshRepositoryUsers();
    }

    protected final boolean isRepositoryFromAdminUser(final Repository repository) {
        return getManagedRepository().isRepositoryAdministrator(repository);
    }

    protected final String[] getDBACredentialsForExplainPlan(MonitoredDatabase database) {
        return getManagedRepository().getDatabaseCredentials(database);
    }

    protected final void setDBACredentialsForExplainPlan(MonitoredDatabase database, String[] credentials) {
        getManagedRepository().setDatabaseCredentials(database, credentials);
    }

    /**
     * manageUsers true checks the manage-monitoring flag; false checks the view-performance flag.
     * Example: a viewer-only user passes with false and fails with true.
     */
    protected final void validateDatabasePermissions(MonitoredDatabase database, boolean manageUsers, String action) {
        // Spring's Assert throws IllegalArgumentException on a null database.
        Assert.notNull(database, "Database argument cannot be null.");
        boolean userHasPermissions = false;
        if (manageUsers) {
            userHasPermissions = database.getUserCanManageMonitoring();
        } else {
            userHasPermissions = database.getUserCanViewPerformanceData();
        }
        if (!userHasPermissions) {
                final Repository repository = database.getRepository();
                // The exception names the action, the repository and its user, and the database,
                // for the message shown to the caller.
                throw new InsufficientDatabasePrivilegesException(action, repository.getName(), repository.getUserName(), database.getName());
        }
    }
    /**
     * Returns null when the repository GUID parameter is missing or empty; not final, so
     * subclasses may override it.
     */
    protected String getGuid() {
        ParameterValue value = parameterService.getRepositoryParameterValue(Parameter.REPO_GUID);
        if (value == null || value.isEmpty()) {
            return null;
        } else {
            return value.getString();
        }
    }
}
