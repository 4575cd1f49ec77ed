/*
 * Answers permission questions for the current user by asking the Repository that
 * RepositoryManager returns, fetched anew on each use. Every public method that needs the
 * repository goes through getRepository, which turns the two checked repository exceptions into
 * IllegalStateException. The admin and alert checks delegate to the repository, while the database
 * id lists are built by streaming its database array. The user name comes separately, from
 * SecurityUtils, without touching the repository.
 */
package com.telletix.dpa.core.user.permission;

import com.zaltadex.iwc.core.RepositoryManager;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.telletix.dpa.security.SecurityUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.userdetails.UserDetails;

public class UserPermissionServiceImpl implements UserPermissionService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(UserPermissionServiceImpl.class);
    private final RepositoryManager repositoryManager;

    public UserPermissionServiceImpl(RepositoryManager repositoryManager)
    {
        this.repositoryManager = repositoryManager;
    }

    @NotNull
    public boolean isAdministrator()
    {
        LOGGER.trace("isAdministrator()");
        return getRepository().getIsRepositoryAdministrator();
    }

    @NotNull
    public boolean canManageAlerts( int dbId )
    {
        LOGGER.trace("canManageAlerts(dbId = [{}])", dbId);
        // The lookup and the check each call getRepository on their own; the database found by id
        // is passed straight to the alert-management check.
        MonitoredDatabase database = getRepository().getDatabaseById(dbId);
        return getRepository().userCanManageAlertsForDatabase(database);
    }

    @NotNull
    public boolean canViewAlerts( int dbId )
    {
        LOGGER.trace("canViewAlerts(dbId = [{}])", dbId);
        MonitoredDatabase database = getRepository().getDatabaseById(dbId);
        return getRepository().userCanViewAlertsForDatabase(database);
    }

    @Override
    public List<Integer> getIdsOfViewableDatabases()
    {
        LOGGER.trace("getIdsOfViewableDatabases()");
        // Lists the ids of every database the repository returns, in array order and without the
        // alert-view filter applied by getViewPermissionsDatabases.
        return Arrays.stream(getRepository().getDatabases()).map(MonitoredDatabase::getId).collect(Collectors.toList());
    }

    @NotNull
    public Set<Integer> getViewPermissionsDatabases()
    {
        // Keeps only databases whose getUserCanViewAlerts is true; the result is an unmodifiable
        // set, so a repeated id appears once and callers cannot add to it.
        return Arrays.stream(getRepository().getDatabases())
                .filter(MonitoredDatabase::getUserCanViewAlerts)
                .map(MonitoredDatabase::getId)
                .collect(Collectors.toUnmodifiableSet());
    }

    @Nullable
    public String getCurrentUserName()
    {
        // Returns null, not an exception, when SecurityUtils yields no user details, which is why
        // the method is marked @Nullable.
        return Optional.ofNullable(SecurityUtils.getIgniteUserDetails()).map(UserDetails::getUsername).orElse(null);
    }

    @NotNull
    private Repository getRepository()
    {
        try
        {
            return repositoryManager.getRepository();
        }
        catch (RepositoryNotAccessibleException | RepositoryAccessException e)
        {
            LOGGER.error("Cannot get repository manager.", e);
            // The cause is logged and rethrown unchecked; no caller in this class catches it, so a
            // repository failure propagates out of every permission check.
            throw new IllegalStateException(e);
        }
    }
}
