package com.zaltadex.iwc.rest.common.controllers;

import com.zaltadex.idc.wizard.dao.RepositoryConfigurationDao;
import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.iwc.core.users.IgniteRole;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InsufficientRepositoryPrivilegesException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.services.RepositoryManagementService;
import com.telletix.dpa.rest.HttpStatus;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Holds the repository-based access checks shared by REST controllers. The checks without a throws
 * clause rewrap checked repository failures as RepositoryException.
 */
public abstract class RepositoryRestController extends BaseRestController {

    @Autowired
    @Qualifier("repoManager")
    private RepositoryManagementService repositoryManagementService;

    @Autowired
    @Qualifier("repoConfigDao")
    private RepositoryConfigurationDao repositoryConfigurationDao;

    /**
     * Throws a {@link DpaException} with a {@code 404 NOT FOUND} HTTP status if the
     * requested database is not configured for the repository's user.
     *
     * @param databaseId The database ID to check for.
     */
    public void userHasRightsToDatabase(int databaseId) {
        // The caller gets a 404 rather than a 403 whether the database is missing or only not
        // permitted, so the two cases cannot be told apart.
        if (!getRepositoryWithWrappedAccessExceptions().getUsersDatabaseHasPrivilege(databaseId)) {
            throw new DpaException(ExceptionCode.DATABASE_INSTANCE_NOT_FOUND, MessageSeverity.ERROR,
                                   HttpStatus.NOT_FOUND, "Database with id " + databaseId + " does not exist.");
        }
    }

    /**
     * @return The {@link Repository} of the current associated user through the application's repository management service.
     *
     * @throws RepositoryNotAccessibleException If indicated by the application's repository management service.
     * @throws RepositoryAccessException        If indicated by the application's repository management service.
     */
    protected Repository getRepository() throws RepositoryNotAccessibleException, RepositoryAccessException {
        return repositoryManagementService.getRepository();
    }

    /**
     * @return The {@link RepositoryConfigurationDao} used by the application.
     */
    protected RepositoryConfigurationDao getRepositoryConfigurationDao() {
        return repositoryConfigurationDao;
    }

    /**
     * Throws a {@link InsufficientRepositoryPrivilegesException} if the originating user associated with the
     * repository does not have administrator rights.
     *
     * @param message The exception message.
     *
     * @throws RepositoryNotAccessibleException If the repository is not accessible.
     * @throws RepositoryAccessException        If the user's rights can not be accessed.
     */
    protected void validateAdminRights(String message) throws RepositoryNotAccessibleException, RepositoryAccessException {
        Repository repository = getRepository();

        // Demo mode is not exempt here, unlike in validateAdminRightsAllowForDemo.
        if (!repository.getIsRepositoryAdministrator()) {
            throw new InsufficientRepositoryPrivilegesException(repository, message);
        }
    }

    /**
     * Checks if the caller has administrator rights and throws an {@link InsufficientRepositoryPrivilegesException
     * InsufficientRepositoryPrivilegesException} if this is not the case, unless demo mode is active.
     *
     * @param message The exception message to throw if the caller does not have administrator rights.
     *
     * @throws RepositoryNotAccessibleException If indicated by the repository.
     * @throws RepositoryAccessException        If indicated by the repository.
     *
     */
    protected void validateAdminRightsAllowForDemo(String message) throws RepositoryNotAccessibleException, RepositoryAccessException {
        Repository repository = getRepository();

        // In demo mode any user passes, even one without administrator rights.
        if (!repository.isDemoMode() && !repository.getIsRepositoryAdministrator()) {
            throw new InsufficientRepositoryPrivilegesException(repository, message);
        }
    }

    /**
     * Throws a {@link InsufficientRepositoryPrivilegesException} if the originating user associated with the repository
     * is a user with only {@link IgniteRole#USER_MANAGER user manager privileges}.
     *
     * @param message The exception message.
     */
    protected void preventUserManagerAccess(String message) {
        Repository repositoryWithWrappedAccessExceptions = getRepositoryWithWrappedAccessExceptions();

        if (repositoryWithWrappedAccessExceptions.isUserManagerOnly()) {
            throw new InsufficientRepositoryPrivilegesException(repositoryWithWrappedAccessExceptions, message);
        }
    }

    /**
     * Wraps both checked access exceptions in RepositoryException, so callers without a throws
     * clause can use the repository and the cause is kept.
     */
    private Repository getRepositoryWithWrappedAccessExceptions() {
        try {
            return getRepository();
        } catch (RepositoryNotAccessibleException rnae) {
            throw new RepositoryException(rnae);
        } catch (RepositoryAccessException rae) {
            throw new RepositoryException(rae);
        }
    }

    /**
     * Throws a {@link InsufficientRepositoryPrivilegesException} if the originating user associated with the repository
     * has any of the given roles or if demo mode is active.
     *
     * @param message The exception message.
     * @param roles   The roles to prevent access for.
     */
    protected void preventAccessForUserRolesAndDemo(String message, IgniteRole... roles) {
        Repository repositoryWithWrappedAccessExceptions = getRepositoryWithWrappedAccessExceptions();

        // Demo mode is checked before any role. A demo session is rejected even when roles is
        // empty.
        if (repositoryWithWrappedAccessExceptions.isDemoMode()) {
            throw new InsufficientRepositoryPrivilegesException(repositoryWithWrappedAccessExceptions, message);
        }

        // This fetches the repository a second time through the wrapping helper.
        preventAccessForUserRoles(message, roles);
    }

    /**
     * Throws a {@link InsufficientRepositoryPrivilegesException} if the originating user associated with the repository
     * has any of the given roles.
     *
     * @param message The exception message.
     * @param roles   The roles to prevent access for.
     */
    protected void preventAccessForUserRoles(String message, IgniteRole... roles) {
        Repository repositoryWithWrappedAccessExceptions = getRepositoryWithWrappedAccessExceptions();

        // With no roles given, nothing matches and access is allowed.
        if (Arrays.stream(roles).anyMatch(role -> hasRole(role, repositoryWithWrappedAccessExceptions))) {
            throw new InsufficientRepositoryPrivilegesException(repositoryWithWrappedAccessExceptions, message);
        }
    }

    /**
     * Maps a role to the repository's privilege flags. A role not listed below never matches.
     */
    private boolean hasRole(IgniteRole role, Repository repository) {
        switch (role) {
            case ADMINISTRATOR:
                return repository.getIsRepositoryAdministrator();
            case READ_ONLY:
                return repository.getUserOnlyHasReadOnlyPrivileges();
            case USER_MANAGER:
                return repository.isUserManagerOnly();
            // CUSTOM means none of the three flags above is set. For example, a user who is
            // neither administrator, read-only nor user-manager-only counts as CUSTOM.
            case CUSTOM:
                return !repository.getIsRepositoryAdministrator()
                        && !repository.getUserOnlyHasReadOnlyPrivileges()
                        && !repository.isUserManagerOnly();
            default:
                return false;
        }
    }

    protected void validateUserManagementRights(String message) throws RepositoryNotAccessibleException, RepositoryAccessException {
        Repository repository = getRepository();

        if (!repository.canManageUsers()) {
            throw new InsufficientRepositoryPrivilegesException(repository, message);
        }
    }

    /**
     * Utility allowing to retype a collection using a mapping function.
     *
     * @param collection The collection.
     * @param function   The mapping function.
     * @param <I>        Type of input data.
     * @param <O>        Target type.
     *
     * @return The mapped, unmodifiable collection.
     */
    public <I, O> Collection<O> retype(Collection<I> collection, Function<I, O> function) {
        // The result is an unmodifiable list no matter which collection type came in. A null
        // element from the mapping makes toUnmodifiableList throw.
        return collection.stream().map(function).collect(Collectors.toUnmodifiableList());
    }
}
