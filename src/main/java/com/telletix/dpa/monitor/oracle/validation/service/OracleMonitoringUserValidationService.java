/*
 * Validates an Oracle monitoring user by asking the DAO which of the requirement privileges are
 * granted and reporting every requirement whose privilege is absent from that answer. Both the
 * names sent and the list of missing requirements come from OracleMonitoringUserRequirement, so
 * adding a constant there extends the check without a change here. The DAO must be set before
 * validateMonitoringUser runs.
 */
package com.telletix.dpa.monitor.oracle.validation.service;

import com.telletix.dpa.database.oracle.properties.domain.OracleDatabaseProperties;
import com.telletix.dpa.database.validation.domain.DatabaseValidationResult;
import com.telletix.dpa.database.validation.permissions.DatabaseMonitoringUserValidationService;
import com.telletix.dpa.monitor.oracle.validation.domain.OracleMonitoringUserRequirement;
import com.telletix.dpa.repository.validation.oracle.dao.OracleRepositoryUserValidationDao;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks that the connected Oracle user holds the privileges of
 * {@link OracleMonitoringUserRequirement}, directly or through a role.
 */
public class OracleMonitoringUserValidationService implements DatabaseMonitoringUserValidationService<OracleDatabaseProperties> {

    private static final Logger LOGGER = LoggerFactory.getLogger(OracleMonitoringUserValidationService.class);

    private OracleRepositoryUserValidationDao oracleUserValidationDao;

    /**
     * The DAO lists which of the given privileges the connected user has.
     */
    public void setOracleUserValidationDao(final OracleRepositoryUserValidationDao oracleUserValidationDao) {
        this.oracleUserValidationDao = oracleUserValidationDao;
    }

    @Override
    public DatabaseValidationResult validateMonitoringUser(final OracleDatabaseProperties databaseProperties) {
        LOGGER.trace("validateMonitoringUser(user = [{}])", databaseProperties.getMonitoringUser());

        // A set, so two constants naming the same privilege would send that name only once.
        final Set<String> requiredPrivileges = Arrays.stream(OracleMonitoringUserRequirement.values())
                .map(OracleMonitoringUserRequirement::getPrivilege)
                .collect(Collectors.toSet());
        // Copied into a HashSet so each requirement's membership test is a hash lookup, whatever
        // collection the DAO returns.
        final Set<String> grantedPrivileges = new HashSet<>(oracleUserValidationDao.getUserPermissions(requiredPrivileges));

        // Missing requirements keep enum declaration order, and a granted name that was not asked
        // for has no effect; when every privilege is granted, an empty list is passed on.
        final List<OracleMonitoringUserRequirement> missing = Arrays.stream(OracleMonitoringUserRequirement.values())
                .filter(requirement -> !grantedPrivileges.contains(requirement.getPrivilege()))
                .collect(Collectors.toList());
        LOGGER.debug("Missing monitoring privileges: {}", missing);

        final DatabaseValidationResult result = new DatabaseValidationResult();
        result.addMissingMonitorRequirements(missing);
        return result;
    }
}
