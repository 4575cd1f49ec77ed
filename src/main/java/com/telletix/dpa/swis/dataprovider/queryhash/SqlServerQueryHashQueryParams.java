/*
 * Holds the two query-hash parameters, and each can be set only once: a setter stores its value
 * only while the field is null and returns true. On a later call it returns false and leaves the
 * first value in place.
 */
package com.telletix.dpa.swis.dataprovider.queryhash;

public class SqlServerQueryHashQueryParams {
    private Integer databaseId;
    private String handle;

    public String getHandle() {
        return handle;
    }

    public Integer getDatabaseId() {
        return databaseId;
    }

    /**
     * Passing null leaves the field unset but still returns true, so a later call can still set
     * it.
     */
    public boolean setDatabaseId(Integer databaseId) {
        if (!hasDatabaseId()) {
            this.databaseId = databaseId;
        }
        else {
            return false;
        }

        return true;
    }

    public boolean hasDatabaseId() {
        return databaseId != null;
    }

    public boolean setHandle(String handle) {
        if (!hasHandle()) {
            this.handle = handle;
        }
        else {
            return false;
        }

        return true;
    }

    public boolean hasHandle() {
        return handle != null;
    }
}
