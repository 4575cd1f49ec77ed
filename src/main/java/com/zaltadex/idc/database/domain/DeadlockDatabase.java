/*
 * Pairs a native database id with a display name for per-database deadlock impact; identity rests
 * on the id alone, so the name travels along but is never compared.
 */
package com.zaltadex.idc.database.domain;

public class DeadlockDatabase {
    private long dbid;
    private String databaseName;

    public DeadlockDatabase(long dbid, String databaseName) {
        this.dbid = dbid;
        this.databaseName = databaseName;
    }

    public long getDbid() {
        return dbid;
    }

    public void setDbid(long dbid) {
        this.dbid = dbid;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    /**
     * Only dbid is compared, so equal ids with different names are equal; dbid must not change
     * while an instance is a hash-map key.
     */
    @Override
    public boolean equals(Object o) {
        if( this == o ) return true;
        if( o == null || getClass() != o.getClass() ) return false;
        DeadlockDatabase that = (DeadlockDatabase) o;
        return dbid == that.dbid;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int as Long.hashCode does, e.g. dbid 5 hashes to 5.
        return (int) (dbid ^ (dbid >>> 32));
    }

    @Override
    public String toString() {
        return "DeadlockDatabase{" +
                       "dbid=" + dbid +
                       ", databaseName='" + databaseName + '\'' +
                       '}';
    }
}
