/*
 * Lists the checks on the Oracle database behind a repository request: version, container
 * placement, tablespace and the repository user's schema. Each constant carries a display name, a
 * mandatory flag and the message shown when the check fails. TABLESPACE_SUFFICIENT_SIZE is the
 * only one built with mandatory false, so it alone returns false from isMandatory.
 */
package com.telletix.dpa.repository.validation.oracle.domain;

import com.telletix.dpa.repository.creation.domain.RepositoryRequirement;

public enum OracleDatabaseRequirements implements RepositoryRequirement {

    SUPPORTED_VERSION(
            "SUPPORTED VERSION",
            true,
            "The database version is not supported for use as an Oracle Repository."),
    /**
     * NOT_CDB_ROOT and NOT_CDB_SEED are separate constants, so a result can say which of the two
     * containers was reached. Their messages contain the literal text CDB$ROOT and CDB$SEED.
     */
    NOT_CDB_ROOT(
            "NOT CDB ROOT",
            true,
            "You are attempting to connect to the CDB$ROOT in an Oracle multitenant container database."
                    + " You must connect to a PDB instead."),
    NOT_CDB_SEED(
            "NOT CDB SEED",
            true,
            "You are attempting to connect to the CDB$SEED in an Oracle multitenant container database."
            + " You must connect to a PDB instead. "),
    TABLESPACE_EXISTS(
            "TABLESPACE EXISTS",
            true,
            "The tablespace does not exist."),
    /**
     * Unlike most names here, this one states the required condition rather than the failure. Its
     * message describes the failing case, a non-empty schema.
     */
    USER_SCHEMA_IS_EMPTY(
            "USER SCHEMA IS EMPTY",
            true,
            "The schema for the specified Repository user is not empty. This user cannot be used"
                    + " as the Repository user."),
    TABLESPACE_SUFFICIENT_SIZE(
            "TABLESPACE SUFFICIENT SIZE",
            false,
            "The tablespace size is insufficient. Recommended size is 500MB.");

    private final String name;
    private final boolean mandatory;
    private final String description;

    OracleDatabaseRequirements(final String name, final boolean mandatory,
                               final String description) {
        this.name = name;
        this.mandatory = mandatory;
        this.description = description;
    }

    /**
     * Returns the spaced display name, such as "TABLESPACE EXISTS", not the constant name from
     * name().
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
