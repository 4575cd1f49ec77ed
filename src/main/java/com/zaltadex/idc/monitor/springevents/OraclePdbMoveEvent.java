/*
 * Event describing a moved Oracle PDB: it carries the database id, the old and new CDB information
 * and the new machine name, while TimedEvent handles source and time. The two short constructors
 * leave these fields at 0 or null for the setters to fill. The long constructors delegate to them
 * and then set all four fields. getToStringBuilder extends the parent's string form with whichever
 * CDB details are present.
 */
package com.zaltadex.idc.monitor.springevents;

import com.zaltadex.idc.database.service.startup.OracleCdbInformation;
import com.zaltadex.idc.springevents.TimedEvent;

import java.time.ZonedDateTime;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Event carrying the old and new CDB of a moved Oracle PDB.
 */
public class OraclePdbMoveEvent extends TimedEvent {
    private static final long serialVersionUID = 7710067939115589184L;

    /**
     * Stays 0 when a short constructor is used and setDatabaseId is never called.
     */
    private int databaseId;
    private OracleCdbInformation oldCdb;
    private OracleCdbInformation newCdb;
    private String newMachineName;

    public OraclePdbMoveEvent(final Object source) {
        super(source);
    }

    public OraclePdbMoveEvent(final Object source, final ZonedDateTime time) {
        super(source, time);
    }

    /**
     * Delegates to the source-only constructor, so the event time is whatever TimedEvent's
     * one-argument constructor assigns.
     */
    public OraclePdbMoveEvent (final Object source, final int databaseId,
                               final OracleCdbInformation oldCdb, final OracleCdbInformation newCdb,
                               final String newMachineName) {
        this(source);
        this.databaseId = databaseId;
        this.oldCdb = oldCdb;
        this.newCdb = newCdb;
        this.newMachineName = newMachineName;
    }

    public OraclePdbMoveEvent (final Object source, final ZonedDateTime time, final int databaseId,
                               final OracleCdbInformation oldCdb, final OracleCdbInformation newCdb,
                               final String newMachineName) {
        this(source, time);
        this.databaseId = databaseId;
        this.oldCdb = oldCdb;
        this.newCdb = newCdb;
        this.newMachineName = newMachineName;
    }

    public int getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(final int databaseId) {
        this.databaseId = databaseId;
    }

    public void setOldCdb(OracleCdbInformation oldCdb) {
        this.oldCdb = oldCdb;
    }

    public OracleCdbInformation getOldCdb() {
        return oldCdb;
    }

    public void setNewCdb(OracleCdbInformation newCdb) {
        this.newCdb = newCdb;
    }

    public OracleCdbInformation getNewCdb() {
        return newCdb;
    }

    @Override
    protected ToStringBuilder getToStringBuilder() {
        // The id is always appended, boxed for the builder; each CDB block is added only when that
        // CDB is non-null, so an event built without CDB details still prints without a
        // NullPointerException.
        ToStringBuilder toStr = super.getToStringBuilder().append("id", Integer.valueOf(getDatabaseId()));
        if (oldCdb != null) {
            toStr.append("old-cdb-dbid", oldCdb.getDbId())
                    .append("old-cdb-name", oldCdb.getName())
                    .append("old-cdb-date", oldCdb.getCreateDate());
        }
        if (newCdb != null) {
            toStr.append("new-cdb-dbid", newCdb.getDbId())
                    .append("new-cdb-name", newCdb.getName())
                    .append("new-cdb-date", newCdb.getCreateDate());
        }
        return toStr;
    }

    public void setNewMachineName(String newMachineName) {
        this.newMachineName = newMachineName;
    }

    public String getNewMachineName() {
        return newMachineName;
    }
}
