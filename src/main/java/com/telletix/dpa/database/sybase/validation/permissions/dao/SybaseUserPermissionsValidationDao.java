package com.telletix.dpa.database.sybase.validation.permissions.dao;

import com.telletix.dpa.database.sybase.validation.permissions.domain.SybaseUserPermission;

import java.util.List;

/**
 * Permission lookups of a Sybase user.
 */
public interface SybaseUserPermissionsValidationDao {

    /**
     * The permissions granted or revoked for the user, as sp_helprotect reports them.
     */
    List<SybaseUserPermission> getUserPermissions(String username);
}
