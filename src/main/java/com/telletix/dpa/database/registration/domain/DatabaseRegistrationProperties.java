/*
 * Carries what registration needs besides the connection properties, as an immutable value built
 * through the nested Builder. copy returns a builder seeded with the current values. Registration
 * uses it to swap in the properties completed by monitor validation while keeping the name,
 * tablespace and groups. The alert group ids are copied at each step, in the builder setter and in
 * the constructor, so neither the caller's set nor later builder changes reach a built object.
 */
package com.telletix.dpa.database.registration.domain;

import com.telletix.dpa.database.properties.domain.DatabaseProperties;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What registering a database for monitoring needs beyond its connection properties: the name
 * shown for it, its groups and, for an Oracle repository, the tablespace of its tables.
 */
public class DatabaseRegistrationProperties {

    private final String displayName;
    private final String repositoryTablespace;
    private final Set<Integer> alertGroupIds;
    private final Integer databaseGroupId;
    private final String databaseGroup;
    private final DatabaseProperties databaseProperties;

    private DatabaseRegistrationProperties(final Builder builder) {
        this.displayName = builder.displayName;
        this.repositoryTablespace = builder.repositoryTablespace;
        // Copying before wrapping keeps later builder changes out, and the insertion order is
        // kept.
        this.alertGroupIds = Collections.unmodifiableSet(new LinkedHashSet<>(builder.alertGroupIds));
        this.databaseGroupId = builder.databaseGroupId;
        this.databaseGroup = builder.databaseGroup;
        // Kept by reference with no copy; it may be null, since build checks nothing.
        this.databaseProperties = builder.databaseProperties;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getRepositoryTablespace() {
        return repositoryTablespace;
    }

    /**
     * Never null; empty when no alert group was chosen.
     */
    public Set<Integer> getAlertGroupIds() {
        return alertGroupIds;
    }

    public Integer getDatabaseGroupId() {
        return databaseGroupId;
    }

    public String getDatabaseGroup() {
        return databaseGroup;
    }

    public DatabaseProperties getDatabaseProperties() {
        return databaseProperties;
    }

    /**
     * A builder holding the values of these properties, for building a changed copy.
     */
    public Builder copy() {
        // withAlertGroupIds copies the read-only set into a modifiable one, so the returned
        // builder can be changed freely; the database properties object is shared, not copied.
        return new Builder()
                .withDisplayName(displayName)
                .withRepositoryTablespace(repositoryTablespace)
                .withAlertGroupIds(alertGroupIds)
                .withDatabaseGroupId(databaseGroupId)
                .withDatabaseGroup(databaseGroup)
                .withDatabaseProperties(databaseProperties);
    }

    @Override
    public String toString() {
        return "DatabaseRegistrationProperties{displayName='" + displayName + "', repositoryTablespace='"
                + repositoryTablespace + "', alertGroupIds=" + alertGroupIds + ", databaseGroupId=" + databaseGroupId
                + ", databaseGroup='" + databaseGroup + "', databaseProperties=" + databaseProperties + '}';
    }

    /**
     * Builds {@link DatabaseRegistrationProperties}.
     */
    public static class Builder {

        /**
         * All fields but the alert group ids start null, and build accepts them as they are.
         */
        private String displayName;
        private String repositoryTablespace;
        private Set<Integer> alertGroupIds = new LinkedHashSet<>();
        private Integer databaseGroupId;
        private String databaseGroup;
        private DatabaseProperties databaseProperties;

        public Builder withDisplayName(final String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder withRepositoryTablespace(final String repositoryTablespace) {
            this.repositoryTablespace = repositoryTablespace;
            return this;
        }

        /**
         * Copied; null gives no alert groups.
         */
        public Builder withAlertGroupIds(final Set<Integer> alertGroupIds) {
            // Copying keeps later changes to the caller's set out, and a LinkedHashSet keeps the
            // given order while dropping duplicate ids.
            this.alertGroupIds = alertGroupIds != null ? new LinkedHashSet<>(alertGroupIds) : new LinkedHashSet<>();
            return this;
        }

        public Builder withDatabaseGroupId(final Integer databaseGroupId) {
            this.databaseGroupId = databaseGroupId;
            return this;
        }

        public Builder withDatabaseGroup(final String databaseGroup) {
            this.databaseGroup = databaseGroup;
            return this;
        }

        public Builder withDatabaseProperties(final DatabaseProperties databaseProperties) {
            this.databaseProperties = databaseProperties;
            return this;
        }

        /**
         * Can be called more than once; each call copies the alert group ids, so objects built
         * earlier keep their own set.
         */
        public DatabaseRegistrationProperties build() {
            return new DatabaseRegistrationProperties(this);
        }
    }
}
