/*
 * Describes one monitored database as identity and connection details plus a nested MeterGroupFMC
 * held as status. Values are gathered through the nested Builder and frozen in the instance at
 * build(); anything unset stays null. Every field except status carries a FreemarkerVariable
 * annotation with a display name and description.
 */
package com.zaltadex.iwc.mail.message.freemarker.model;

import com.zaltadex.iwc.mail.message.freemarker.annotations.FreemarkerVariable;

public final class DatabaseInstanceFMC {

    /**
     * This is a boxed Integer, so an instance built without setId holds null here rather than
     * zero.
     */
    @FreemarkerVariable(displayName = "Id", description = "Id of the database")
    private final Integer id;

    @FreemarkerVariable(displayName = "Name", description = "Monitored database name")
    private final String name;

    @FreemarkerVariable(displayName = "Type", description = "Type of the database")
    private final String databaseType;

    @FreemarkerVariable(displayName = "IP address", description = "IP address of the monitored database")
    private final String ipAddress;

    @FreemarkerVariable(displayName = "Hostname", description = "Hostname of the monitored database")
    private final String hostname;

    /**
     * Held as text, not a number, so no range check applies and any string passed to setPort is
     * kept as given.
     */
    @FreemarkerVariable(displayName = "Port", description = "Port of the monitored database")
    private final String port;

    @FreemarkerVariable(displayName = "Version", description = "Version of the database")
    private final String databaseVersion;

    @FreemarkerVariable(displayName = "Full type", description = "Full type of the database")
    private final String databaseFullType;

    /**
     * This is the only unannotated field. The reference is stored as given, so this instance
     * shares the MeterGroupFMC object with whoever passed it to setStatus.
     */
    private final MeterGroupFMC status;

    /**
     * Package-private, unlike the sibling classes' private constructors, so code in this package
     * can build an instance directly from a Builder. It copies every builder field, leaving unset
     * ones null.
     */
    DatabaseInstanceFMC(final Builder builder) {
        this.name = builder.name;
        this.id = builder.id;
        this.databaseType = builder.databaseType;
        this.hostname = builder.hostname;
        this.ipAddress = builder.ipAddress;
        this.port = builder.port;
        this.status = builder.status;
        this.databaseVersion = builder.databaseVersion;
        this.databaseFullType = builder.databaseFullType;
    }

    public String getName() {
        return name;
    }

    public Integer getId() {
        return id;
    }

    public String getDatabaseType() {
        return databaseType;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getHostname() {
        return hostname;
    }

    public String getPort() {
        return port;
    }

    public String getDatabaseVersion() {
        return databaseVersion;
    }

    public String getDatabaseFullType() {
        return databaseFullType;
    }

    public MeterGroupFMC getStatus() {
        return status;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        // The status entry uses MeterGroupFMC's own toString, so its format comes from that class;
        // a null status prints as null.
        return "DatabaseInstanceFMC{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", databaseType='" + databaseType + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", hostname='" + hostname + '\'' +
                ", port='" + port + '\'' +
                ", databaseVersion='" + databaseVersion + '\'' +
                ", databaseFullType='" + databaseFullType + '\'' +
                ", status=" + status +
                '}';
    }

    public static final class Builder {
        private String name;
        private Integer id;
        private String databaseType;
        private String ipAddress;
        private String hostname;
        private String port;
        private String databaseVersion;
        private String databaseFullType;
        private MeterGroupFMC status;

        private Builder() {
        }

        public Builder setName(final String name) {
            this.name = name;
            return this;
        }

        public Builder setId(final Integer id) {
            this.id = id;
            return this;
        }

        public Builder setPort(final String port) {
            this.port = port;
            return this;
        }

        public Builder setDatabaseType(final String databaseType) {
            this.databaseType = databaseType;
            return this;
        }

        public Builder setHostname(final String hostname) {
            this.hostname = hostname;
            return this;
        }

        public Builder setIpAddress(final String ipAddress) {
            this.ipAddress = ipAddress;
            return this;
        }

        /**
         * Setters can be called in any order and repeated; the last value set before build() wins.
         */
        public Builder setStatus(final MeterGroupFMC status) {
            this.status = status;
            return this;
        }

        public Builder setDatabaseVersion(final String databaseVersion) {
            this.databaseVersion = databaseVersion;
            return this;
        }

        public Builder setDatabaseFullType(final String databaseFullType) {
            this.databaseFullType = databaseFullType;
            return this;
        }


        /**
         * Builds a new instance from the current builder state on each call, so the Builder can be
         * reused to produce variants that differ in a few fields.
         */
        public DatabaseInstanceFMC build() {
            return new DatabaseInstanceFMC(this);
        }
    }
}
