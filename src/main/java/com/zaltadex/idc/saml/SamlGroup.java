/*
 * Holds a SAML group's name and key as immutable values and orders groups by name alone, ignoring
 * case and treating a null name as empty.
 */
package com.zaltadex.idc.saml;

/**
 * A defined SAML group containing the group's name and its unique group key.
 */
public class SamlGroup implements Comparable<SamlGroup> {

    private final String groupKey;
    private final String groupName;

    public SamlGroup(final String groupName, final String groupKey) {
        this.groupKey = groupKey;
        this.groupName = groupName;
    }

    /**
     * @return the groupName
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * @return the groupKey
     */
    public String getGroupKey() {
        return groupKey;
    }

    @Override
    public String toString() {
        return "SamlGroup{"
                + "groupName='" + groupName + '\''
                + ", groupKey='" + groupKey + '\''
                + '}';
    }

    @Override
    public int compareTo(final SamlGroup arg) {
        String thisName = getGroupName();
        if (thisName == null) {
            thisName = "";
        }
        String argName = arg.getGroupName();
        if (argName == null) {
            argName = "";
        }
        // For example, "admins" and "Admins" compare as equal, and a null name sorts before any
        // non-empty name. The key plays no part in ordering.
        return thisName.toLowerCase().compareTo(argName.toLowerCase());
    }


}
