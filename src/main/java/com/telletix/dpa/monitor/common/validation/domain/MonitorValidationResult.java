/*
 * Mutable outcome of a monitoring-user validation. It holds a user status, the set of monitor
 * requirements found missing, and the credentials exception when credentials could not be fetched.
 * Producers set the status and add requirements as checks fail; readers get copies of the
 * requirement set.
 */
package com.telletix.dpa.monitor.common.validation.domain;

import com.zaltadex.idc.wizard.domain.UserStatus;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.database.validation.domain.MonitorRequirement;

import java.util.HashSet;
import java.util.Set;

public class MonitorValidationResult {

    /**
     * Backed by a HashSet, so adding the same requirement twice keeps one entry.
     */
    private final Set<MonitorRequirement> missingRequirements;
    /**
     * Stays null until setStatus is called, because the constructor sets no default.
     */
    private UserStatus status;
    private CredentialsException credentialsException;

    public MonitorValidationResult() {
        missingRequirements = new HashSet<>();
    }

    public void addMissingRequirement(MonitorRequirement requirement) {
        this.missingRequirements.add(requirement);
    }

    public void addMissingRequirements(Set<MonitorRequirement> requirements) {
        this.missingRequirements.addAll(requirements);
    }

    public Set<MonitorRequirement> getMissingRequirements() {
        // Returns a fresh copy, so changes made by callers never reach the stored set.
        return new HashSet<>(missingRequirements);
    }

    public void setStatus(UserStatus userStatus) {
        this.status = userStatus;
    }

    public UserStatus getStatus() {
        return status;
    }

    public CredentialsException getCredentialsException() {
        return credentialsException;
    }

    public void setCredentialsException(CredentialsException credentialsException) {
        this.credentialsException = credentialsException;
    }
}
