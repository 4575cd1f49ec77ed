/*
 * Lists the Oracle system privileges a repository user needs, with display names spelled as the
 * privilege names themselves. Besides the RepositoryRequirement accessors, it offers the set of
 * all such names and a reverse lookup from a privilege string back to its constant. Those names
 * have the form of the privilege strings that the Oracle DAO's getUserPermissions takes and
 * returns. UNLIMITED_TABLESPACE is the only optional privilege.
 */
package com.telletix.dpa.repository.validation.oracle.domain;

import com.telletix.dpa.repository.creation.domain.RepositoryRequirement;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public enum OracleUserPrivilegeRequirements implements RepositoryRequirement {

    CREATE_SESSION(
            "CREATE SESSION",
            true,
            "Missing mandatory privilege 'CREATE SESSION'. Required to create a connection to the"
                    + " database."),
    SELECT_ANY_DICTIONARY(
            "SELECT ANY DICTIONARY",
            true,
            "Missing mandatory privilege 'SELECT ANY DICTIONARY'. Required to access views in sys"
                    + " schema for performance tuning."),
    CREATE_TABLE(
            "CREATE TABLE",
            true,
            "Missing mandatory privilege 'CREATE TABLE'. Required to create Repository tables."),
    CREATE_SEQUENCE(
            "CREATE SEQUENCE",
            true,
            "Missing mandatory privilege 'CREATE SEQUENCE'. Required to create sequences in"
                    + " Repository tables"),
    UNLIMITED_TABLESPACE(
            "UNLIMITED TABLESPACE",
            false,
            "Missing optional privilege 'UNLIMITED TABLESPACE'. Required to create Repository"
                    + " tables. This can be ignored if the Repository user has privileges to use the"
                    + " tablespace provided in a request.");

    private final String name;
    private final boolean mandatory;
    private final String description;

    OracleUserPrivilegeRequirements(final String name, final boolean mandatory,
                                    final String description) {
        this.name = name;
        this.mandatory = mandatory;
        this.description = description;
    }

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

    /**
     * Collects the five display names into a Set. Collectors.toSet makes no promise about
     * iteration order, so callers that need an order must sort the result.
     */
    public static Set<String> getAllObjectNames() {
        return Arrays.stream(values())
                .map(OracleUserPrivilegeRequirements::getName)
                .collect(Collectors.toSet());
    }

    /**
     * Get requirement filtered by name.
     *
     * @param requirementName requirement name
     * @return requirement filtered by name or null if requirement doesn't exist
     */
    public static OracleUserPrivilegeRequirements fromName(final String requirementName) {
        // Compares against the private display-name field, not the enum's name(), and the match is
        // case-sensitive. "CREATE TABLE" returns CREATE_TABLE, while "CREATE_TABLE" or "create
        // table" returns null. Display names are distinct, so findFirst can only ever find one
        // match.
        return Arrays.stream(values())
                .filter(requirements -> requirements.name.equals(requirementName))
                .findFirst()
                .orElse(null);
    }
}
