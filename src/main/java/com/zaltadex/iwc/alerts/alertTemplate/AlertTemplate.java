/*
 * Exposes one alert template read from XML through AlertTemplateView: the annotated fields mirror
 * the alertTemplate element and its nested executable, databases, statuses, interval and aggregate
 * elements, and the getters flatten them. Category and executable type text are parsed into enums
 * on each call, while user and system parameters become name-keyed maps that are built on first
 * access and then cached. isDatabaseValidForTemplate weighs the database entries, their exclusions
 * and their version bounds against the monitored database to decide whether the template applies
 * to it.
 */
package com.zaltadex.iwc.alerts.alertTemplate;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.AlertStatus;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.telletix.dpa.alert.template.domain.AlertTemplateAggregate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Holds and returns the data of an alert template read from XML
 */
@XmlRootElement(name = "alertTemplate")
public class AlertTemplate implements AlertTemplateView {

    @XmlElement(required = true)
    private String id;

    @XmlElement(required = true)
    private String name;

    @XmlElement(required = true)
    private String description;

    @XmlElement(required = true)
    private String category;

    @XmlElement
    private AlertTemplateExecutionInterval executionInterval;

    @XmlElement(required = true)
    private AlertTemplateExecutable executable;

    @XmlElement
    private boolean cleanOnInactive;

    @XmlElementWrapper(name = "events")
    @XmlElement(name = "eventClass", required = true)
    private List<String> eventClasses;

    @XmlElement
    private AlertTemplateDatabases databases;

    @XmlElement
    private AlertTemplateStatuses statuses;

    /**
     * Built by getSystemParameters from the executable's system parameters and reused afterwards;
     * null means it has not been built yet.
     */
    private Map<String, String> systemParameterMap;

    /**
     * userParameterMap maps each name to its datatype and userParameterLabelMap maps each name to
     * its display label; getUserParameters fills both in one pass, so they are always built
     * together.
     */
    private Map<String, String> userParameterMap;
    private Map<String, String> userParameterLabelMap;

    @XmlElement
    private AlertTemplateAggregate aggregate;

    @Override
    public String getTemplateId() {
        return this.id;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public CategoryType getCategory() {
        // The lookup ignores case; a category text that matches none of wait, dba, custom or
        // resource, or a missing one, makes this throw IllegalArgumentException.
        return CategoryType.getEnumByKey(this.category);
    }

    /**
     * @return Default polling interval
     */
    public Integer getExecutionInterval() {
        return this.executionInterval == null ? null : this.executionInterval.getDefaultInterval();
    }

    /**
     * @return Minimum polling interval
     */
    public Integer getMinExecutionInterval() {
        return this.executionInterval == null ? null : this.executionInterval.getMinimum();
    }

    /**
     * @return Maximum polling interval
     */
    public Integer getMaxExecutionInterval() {
        return this.executionInterval == null ? null : this.executionInterval.getMaximum();
    }

    @Override
    public String getExecutableValue() {
        // Reads executable without a null check and relies on it being present, as its required
        // element declares.
        return this.executable.getValue();
    }

    @Override
    public ExecutableType getExecutableType() {
        return ExecutableType.getEnumByKey(this.executable.getType());
    }

    @Override
    public Map<String, String> getUserParameters() {
        // Built on the first call only. For each user parameter, the name maps to its datatype,
        // and the label map gets the label, or the name when the label is empty: a parameter named
        // threshold with datatype number and an empty label gives threshold to number and
        // threshold to threshold. A repeated name keeps its last entry in both maps, and later
        // calls return the same cached map.
        if (this.userParameterMap == null) {
            this.userParameterMap = new HashMap<>();
            this.userParameterLabelMap = new HashMap<>();
            if (this.executable.getUserParameters() != null) {
                for (final AlertTemplateUserParameter parameter : this.executable.getUserParameters()) {
                    this.userParameterMap.put(parameter.getName(), parameter.getDatatype());
                    String label = parameter.getLabel();
                    if (StringUtils.isEmpty(label)) {
                        label = parameter.getName();
                    }
                    this.userParameterLabelMap.put(parameter.getName(), label);
                }
            }
        }
        return this.userParameterMap;
    }

    @Override
    public Map<String, String> getUserParameterLabels() {
        if (this.userParameterLabelMap == null) {
            this.getUserParameters();
        }
        return this.userParameterLabelMap;
    }

    @Override
    public Map<String, String> getSystemParameters() {
        // Built once: each system parameter's name maps to its value, and a repeated name keeps
        // the last value; an executable without input yields an empty map.
        if (this.systemParameterMap == null) {
            this.systemParameterMap = new HashMap<>();
            if (this.executable.getSystemParameters() != null) {
                for (final AlertTemplateSystemParameter parameter : this.executable.getSystemParameters()) {
                    this.systemParameterMap.put(parameter.getName(), parameter.getValue());
                }
            }
        }
        return this.systemParameterMap;
    }

    @Override
    public List<String> getEventClasses() {
        // Never returns null: when there are no event classes a fresh empty list is returned,
        // otherwise the stored list itself.
        if (this.eventClasses != null)
            return this.eventClasses;
        else
            return new ArrayList<>(1);
    }

    @Override
    public boolean isDatabaseValidForTemplate(final MonitoredDatabase database) {
        // First pass: an entry named ALL sets the wildcard flag, and every other entry is indexed
        // by its parsed database type, with a repeated type keeping its last entry.
        boolean isWildCard = false;
        final List<AlertTemplateDatabase> alertTemplateDatabases = this.getAlertTemplateDatabases();
        final HashMap<DatabaseType, AlertTemplateDatabase> databaseTypeMap = new HashMap<>();

        if (alertTemplateDatabases != null) {
            for (final AlertTemplateDatabase templateDatabase : alertTemplateDatabases) {
                if (templateDatabase.isAllDatabaseTypes()) {
                    isWildCard = true;
                } else {
                    databaseTypeMap.put(templateDatabase.getType(), templateDatabase);
                }
            }
        }
        // The user must still be allowed to view alerts for the database
        if (!database.getUserCanViewAlerts()) {
            return false;
        }

        // Finds the entry for this database's type; when there is no entry and no wildcard, the
        // template does not apply.
        final AlertTemplateDatabase templateDatabase = databaseTypeMap.get(database.getDatabaseType());
        if (templateDatabase == null && !isWildCard) {
            return false;
        }

        // Exclusions come only from a type-specific entry, never from the wildcard, and any one
        // match rejects the database: AMAZON_RDS rejects Amazon databases, ORACLE_NON_PDB rejects
        // those where isOraclePDBDatabase is false, and SQL_SERVER_NON_AG rejects those where
        // isAgCluster is false. Values not named in the switch change nothing.
        if (templateDatabase != null) {
            boolean shouldReturn = false;
            for (AlertTemplateExclusions exclusions : templateDatabase.getExclusions()) {
                switch (exclusions.getExclusionName()) {
                    case AMAZON_RDS:
                        shouldReturn = shouldReturn || database.isAmazon();
                        break;
                    case ORACLE_NON_PDB:
                        shouldReturn = shouldReturn || !database.isOraclePDBDatabase();
                        break;
                    case SQL_SERVER_NON_AG:
                        shouldReturn = shouldReturn || !database.isAgCluster();
                        break;
                }
            }
            if (shouldReturn) {
                return false;
            }
        }

        // Once exclusions pass, a wildcard accepts and skips the version bounds, even when a type
        // entry exists: with entries ALL and ORACLE with minimum 12.1.0, an Oracle 11.2 database
        // is accepted. Past this point templateDatabase is non-null, because the case of no entry
        // and no wildcard has already returned.
        if (isWildCard) {
            return true;
        }
        // If there is no database version, allow it to be shown.
        final DatabaseVersion databaseVersion = database.getDatabaseVersion();
        boolean validMinVersion = true;
        boolean validMaxVersion = true;
        // A missing bound leaves its flag true; each bound that is present is passed as a major,
        // minor, revision array, and both checks must pass. For example, bounds 11.2.0 to 19.0.0
        // accept 12.1 and reject 21.
        if (databaseVersion != null) {
            final AlertTemplateDatabaseVersion minimumVersion = templateDatabase.getMinimumVersion();
            final AlertTemplateDatabaseVersion maximumVersion = templateDatabase.getMaximumVersion();
            if (minimumVersion != null) {
                // equalsOrGreater returns false if the database version is less than the minimum
                validMinVersion = databaseVersion.equalsOrGreater(new int[]{
                        minimumVersion.getMajor(),
                        minimumVersion.getMinor(),
                        minimumVersion.getRevision()});
            }
            if (maximumVersion != null) {
                // equalsOrLess returns false if the database version is above the maximum
                validMaxVersion = databaseVersion.equalsOrLess(new int[]{
                        maximumVersion.getMajor(),
                        maximumVersion.getMinor(),
                        maximumVersion.getRevision()});
            }
        }
        return validMinVersion && validMaxVersion;
    }

    @Override
    public List<AlertTemplateDatabase> getAlertTemplateDatabases() {
        return this.databases.getDatabases();
    }

    @Override
    public List<AlertTemplateStatus> getAlertTemplateStatuses() {
        // Returns null, not an empty list, when the statuses element is absent.
        return this.statuses == null ? null : this.statuses.getStatuses();
    }

    /**
     * @return The default status if defined else UNKNOWN
     */
    public AlertStatus getDefaultStatus() {
        // When either the statuses element or its default attribute is missing, this falls back to
        // UNKNOWN; otherwise the attribute text goes through AlertStatus.fromString.
        if (this.statuses != null && this.statuses.getDefaultStatus() != null) {
            return AlertStatus.fromString(this.statuses.getDefaultStatus());
        } else {
            return AlertStatus.UNKNOWN;
        }
    }

    @Override
    public boolean isCleanOnInactive() {
        return this.cleanOnInactive;
    }

    @Override
    public boolean isMultipleDatabasesAllowed() {
        return this.databases.isMultipleDatabasesAllowed();
    }

    @Override
    public List<AlertTemplateUserParameter> getAlertTemplateUserParameters() {
        // An empty list replaces a missing input block or missing userParameter children, so
        // callers can iterate without a null check; system parameters get the same fallback.
        if (this.executable.getUserParameters() != null)
            return this.executable.getUserParameters();
        else
            return new ArrayList<>(1);
    }

    @Override
    public List<AlertTemplateSystemParameter> getAlertTemplateSystemParameters() {
        if (this.executable.getSystemParameters() != null) {
            return this.executable.getSystemParameters();
        } else {
            return new ArrayList<>(1);
        }
    }

    @Override
    public AlertTemplateReturnValue getAlertTemplateReturnValue() {
        return this.executable.getReturnValue();
    }

    @Override
    public boolean isMultipleReturn() {
        // Returns false when the return element has no multiple child; the return element itself
        // is read without a check.
        return this.executable.getReturnValue().isMultipleEnabled();
    }

    @Override
    public String getMultipleLabel() {
        return this.executable.getReturnValue().getMultipleLabel();
    }

    @Override
    public String getReturnUnits() {
        return this.executable.getReturnValue().getUnits();
    }

    @Override
    public AlertResultType getReturnType() {
        return this.executable.getReturnValue().getType();
    }

    @Override
    public boolean isSupportDataCollection() {
        // A template without an aggregate element never supports data collection.
        if (aggregate == null) {
            return false;
        } else {
            return aggregate.isDataCollect();
        }
    }
}
