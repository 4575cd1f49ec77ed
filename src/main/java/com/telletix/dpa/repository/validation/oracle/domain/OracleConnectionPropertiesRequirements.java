/*
 * Lists the connection settings an Oracle repository request may lack, each carrying a display
 * name, a mandatory flag and a message. All seven constants are mandatory. Unlike the MySQL enums,
 * the constructor takes the mandatory flag before the description, so a new constant must follow
 * this order.
 */
package com.telletix.dpa.repository.validation.oracle.domain;

import com.telletix.dpa.repository.creation.domain.RepositoryRequirement;

public enum OracleConnectionPropertiesRequirements implements RepositoryRequirement {

    CREDENTIALS(
            "CREDENTIALS",
            true,
            "Credentials of Repository user have to be provided."),
    HOST(
            "HOST",
            true,
            "Host of Repository database has to be provided."),
    PORT(
            "PORT",
            true,
            "Port of Repository database has to be provided."),
    /**
     * Display names here use spaces, as in "SERVICE NAME OR SID", while CYBERARK_QUERY keeps its
     * underscore. Any lookup by display name must use these exact strings.
     */
    SERVICE_NAME_OR_SID(
            "SERVICE NAME OR SID",
            true,
            "Service name or SID of Repository database has to be provided."),
    TABLESPACE(
            "TABLESPACE",
            true,
            "Tablespace where DPA should store performance data has to be provided."),
    TNS_DESCRIPTOR(
            "TNS DESCRIPTOR",
            true,
            "The TNS Descriptor of the Repository database has to be provided when the"
                    + " TNS_DESCRIPTOR connection schema is used."),
    CYBERARK_QUERY("CYBERARK_QUERY", true, "CyberArk query has to be provided.");


    private final String name;
    private final boolean mandatory;
    private final String description;

    OracleConnectionPropertiesRequirements(final String name, final boolean mandatory,
                                           final String description) {
        this.name = name;
        this.mandatory = mandatory;
        this.description = description;
    }

    /**
     * Returns the display name, which can differ from the enum's own name(), for example "TNS
     * DESCRIPTOR" for TNS_DESCRIPTOR.
     */
    public String getName() {
        return name;
    }

    @Override
    public boolean isMandatory() {
        return mandatory;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
