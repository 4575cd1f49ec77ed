/*
 * Declares queries about the current user's rights: administrator status, alert access per
 * database instance id, and which database ids the user may view.
 */
package com.telletix.dpa.core.user.permission;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface UserPermissionService {

    boolean isAdministrator();

    boolean canManageAlerts(int dbInstanceId);

    boolean canViewAlerts(int dbInstanceId);

    @NotNull
    Set<Integer> getViewPermissionsDatabases();

    @Nullable
    String getCurrentUserName();

    List<Integer> getIdsOfViewableDatabases();
}
