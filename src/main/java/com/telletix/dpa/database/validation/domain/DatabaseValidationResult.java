package com.telletix.dpa.database.validation.domain;

import com.telletix.dpa.database.validation.domain.enums.DatabaseStatus;
import com.telletix.dpa.database.validation.domain.enums.UserStatus;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Outcome of validating or registering a database: the database status, the monitoring user
 * status with the requirements it misses, and, after a registration, the id given to the
 * database. A new result is VALID for both.
 */
public class DatabaseValidationResult {

    private DatabaseStatus databaseValidationStatus = DatabaseStatus.VALID;
    private UserStatus monitoringUserValidationStatus = UserStatus.VALID;
    /**
     * Only addMissingMonitorRequirements adds to this set, which keeps the user status in step
     * with it. The getter gives a read-only view.
     */
    private final Set<MonitorRequirement> missingMonitorRequirements = new LinkedHashSet<>();
    private final ValidationContext contextInfo = new ValidationContext();
    private int dbId;
    private String displayName;

    public DatabaseStatus getDatabaseValidationStatus() {
        return databaseValidationStatus;
    }

    public void setDatabaseValidationStatus(final DatabaseStatus databaseValidationStatus) {
        this.databaseValidationStatus = databaseValidationStatus;
    }

    public UserStatus getMonitoringUserValidationStatus() {
        return monitoringUserValidationStatus;
    }

    public void setMonitoringUserValidationStatus(final UserStatus monitoringUserValidationStatus) {
        this.monitoringUserValidationStatus = monitoringUserValidationStatus;
    }

    /**
     * Adds the requirements and sets the user status from all missing requirements: mandatory
     * ones give MISSING_MANDATORY_MONITOR_REQUIREMENTS, optional ones alone
     * MISSING_OPTIONAL_MONITOR_REQUIREMENTS.
     */
    public void addMissingMonitorRequirements(final Collection<? extends MonitorRequirement> requirements) {
        // Duplicates by equals are kept once, and insertion order is kept for the reported text.
        missingMonitorRequirements.addAll(requirements);
        // The status is judged on the whole set, so optional requirements added after a mandatory
        // one keep MISSING_MANDATORY. An empty collection, with nothing missing before, leaves the
        // status as it was.
        if (isMissingMandatoryRequirements()) {
            monitoringUserValidationStatus = UserStatus.MISSING_MANDATORY_MONITOR_REQUIREMENTS;
        } else if (!missingMonitorRequirements.isEmpty()) {
            monitoringUserValidationStatus = UserStatus.MISSING_OPTIONAL_MONITOR_REQUIREMENTS;
        }
    }

    public Set<MonitorRequirement> getMissingMonitorRequirements() {
        return Collections.unmodifiableSet(missingMonitorRequirements);
    }

    public boolean isMissingMandatoryRequirements() {
        return missingMonitorRequirements.stream().anyMatch(MonitorRequirement::isMandatory);
    }

    public ValidationContext getContextInfo() {
        // This returns the object itself, so callers add details to it directly.
        return contextInfo;
    }

    /**
     * Id of the registered database; 0 until a registration succeeded.
     */
    public int getDbId() {
        return dbId;
    }

    public void setDbId(final int dbId) {
        this.dbId = dbId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return "DatabaseValidationResult{databaseStatus=" + databaseValidationStatus + ", userStatus="
                + monitoringUserValidationStatus + ", missingRequirements=" + missingMonitorRequirements.size()
                + ", dbId=" + dbId + ", displayName='" + displayName + "', context=" + contextInfo + '}';
    }
}
