package com.telletix.dpa.repository.validation.oracle.dao;

import java.util.List;
import java.util.Set;

/**
 * Checks run as the connected Oracle user, so results depend on which user the current data source
 * logs in as.
 */
public interface OracleRepositoryUserValidationDao {

    /**
     * Get privileges which are granted to the current user.
     *
     * @param privileges privileges to check
     * @return list of privileges which are granted to the current user
     */
    List<String> getUserPermissions(Set<String> privileges);

    /**
     * Is user schema empty.
     *
     * @return true if user schema is empty
     */
    boolean isUserSchemaEmpty();
}
