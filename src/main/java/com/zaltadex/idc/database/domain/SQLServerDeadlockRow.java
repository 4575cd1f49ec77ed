/*
 * Raw deadlock capture handed to SQLServerDeadlock: capture time, deadlock detail text, the
 * server's UTC offset in minutes and a native dbid-to-name map. Equality and hashing cover all
 * four fields.
 */
package com.zaltadex.idc.database.domain;

import java.util.Map;

public class SQLServerDeadlockRow {

    /**
     * Epoch time in milliseconds.
     */
    private long dpaDate;
    private String deadlockDetail;
    private int sqlServerUtcOffsetMins;

    /**
     * Maps native database ids to database names.
     */
    private Map<Integer,String> databaseIdNameMap;


    public long getDpaDate() {
        return dpaDate;
    }

    public void setDpaDate(long dpaDate) {
        this.dpaDate = dpaDate;
    }

    public String getDeadlockDetail() {
        return deadlockDetail;
    }

    public void setDeadlockDetail(String deadlockDetail) {
        this.deadlockDetail = deadlockDetail;
    }

    public int getSqlServerUtcOffsetMins() {
        return sqlServerUtcOffsetMins;
    }

    public void setSqlServerUtcOffsetMins(int sqlServerUtcOffsetMins) {
        this.sqlServerUtcOffsetMins = sqlServerUtcOffsetMins;
    }

    /**
     * SQLServerDeadlock looks names up in this map for every lock that has a dbid, so it must be
     * set before such a deadlock is built; the map is kept by reference.
     */
    public void setDatabaseIdNameMap(Map<Integer, String> databaseIdNameMap) {
        this.databaseIdNameMap = databaseIdNameMap;
    }

    public Map<Integer, String> getDatabaseIdNameMap() {
        return databaseIdNameMap;
    }

    @Override
    public boolean equals(Object o) {
        if( this == o ) return true;
        if( o == null || getClass() != o.getClass() ) return false;
        SQLServerDeadlockRow that = (SQLServerDeadlockRow) o;
        if( dpaDate != that.dpaDate ) return false;
        if( sqlServerUtcOffsetMins != that.sqlServerUtcOffsetMins ) return false;
        if( deadlockDetail != null ? !deadlockDetail.equals( that.deadlockDetail) : that.deadlockDetail != null)
            return false;
        return databaseIdNameMap != null ? databaseIdNameMap.equals( that.databaseIdNameMap)
                : that.databaseIdNameMap == null;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit date into an int as Long.hashCode does, then mixes in each field with
        // multiplier 31, with nulls counting as 0.
        int result = (int) ( dpaDate ^ ( dpaDate >>> 32));
        result = 31 * result + ( deadlockDetail != null ? deadlockDetail.hashCode() : 0);
        result = 31 * result + sqlServerUtcOffsetMins;
        result = 31 * result + ( databaseIdNameMap != null ? databaseIdNameMap.hashCode() : 0);
        return result;
    }
}
