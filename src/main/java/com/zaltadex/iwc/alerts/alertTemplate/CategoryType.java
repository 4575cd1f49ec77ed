/*
 * Enum of alert template categories, each with a lower-case key that getEnumByKey matches against
 * the category text of a template.
 */
package com.zaltadex.iwc.alerts.alertTemplate;

public enum CategoryType {
    WAIT("wait"), DBA("dba"), CUSTOM("custom"), RESOURCE("resource");

    private final String key;

    CategoryType(final String key) {
        this.key = key;
    }

    public String getKey() {
        return this.key;
    }

    /**
     * Matches the key ignoring case, so DBA, Dba and dba all give DBA; a null or unknown key
     * throws IllegalArgumentException instead of returning null.
     */
    public static CategoryType getEnumByKey(final String key) {
        if (CategoryType.WAIT.key.equalsIgnoreCase(key)) {
            return CategoryType.WAIT;
        }
        if (CategoryType.DBA.key.equalsIgnoreCase(key)) {
            return CategoryType.DBA;
        }
        if (CategoryType.CUSTOM.key.equalsIgnoreCase(key)) {
            return CategoryType.CUSTOM;
        }
        if (CategoryType.RESOURCE.key.equalsIgnoreCase(key)) {
            return CategoryType.RESOURCE;
        }
        throw new IllegalArgumentException("The key '" + key + "' for the category type is unknown.");
    }
}
