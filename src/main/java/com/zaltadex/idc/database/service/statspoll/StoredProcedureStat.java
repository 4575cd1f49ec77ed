/*
 * Holds execution counters for one Sybase procedure line and derives its SQL hash lazily from
 * procedure name, line number and, optionally, query database id. Two flags fixed at construction
 * decide which inputs the hash uses. mergeStoredProcedureStat adds another instance's counters
 * onto this one.
 */
package com.zaltadex.idc.database.service.statspoll;

import com.zaltadex.idc.util.SQLHashUtils;
import com.zaltadex.idc.util.SybaseUtils;

public class StoredProcedureStat {
    private String procName;
    private Integer lineNumber;
    private Long hash;
    private Integer queryDbId;
    private long executions;
    private double physicalReads;
    private long logicalReads;

    /**
     * Both flags are set only through the package-private constructor and never change, so every
     * hash from an instance uses the same inputs.
     */
    private boolean includeDbIdInHash;
    private boolean includePipeInHash;

    private long rowCount;

    StoredProcedureStat(boolean includeDbIdInHash, boolean includePipeInHash) {
        this.includeDbIdInHash = includeDbIdInHash;
        this.includePipeInHash = includePipeInHash;
    }

    public boolean isIncludeDbIdInHash() {
        return includeDbIdInHash;
    }

    public String getProcName() {
        return procName;
    }

    public void setProcName(String procName) {
        this.procName = procName;
    }

    public Integer getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(Integer lineNumber) {
        this.lineNumber = lineNumber;
    }

    /**
     * The first non-null result is cached. Setting the name, line or database id after that does
     * not change it, while a null result is recomputed on each call until procedure info is
     * present.
     */
    public Long getSQLHash() {
        // The hash is computed lazily on first request
        if (hash == null && SybaseUtils.hasProcedureInfo(procName, lineNumber)) {
            hash = SQLHashUtils.getSQLHashForSybase(null, procName, lineNumber, includeDbIdInHash ? queryDbId : null, includePipeInHash);
        }
        return hash;
    }

    public long getExecutions() {
        return executions;
    }

    public void setExecutions(long executions) {
        this.executions = executions;
    }

    public double getPhysicalReads() {
        return physicalReads;
    }

    public void setPhysicalReads(double physicalReads) {
        this.physicalReads = physicalReads;
    }

    public long getLogicalReads() {
        return logicalReads;
    }

    public void setLogicalReads(long logicalReads) {
        this.logicalReads = logicalReads;
    }

    public long getRowCount() {
        return rowCount;
    }

    public void setRowCount(long rowCount) {
        this.rowCount = rowCount;
    }

    public Integer getQueryDbId() {
        return queryDbId;
    }

    public void setQueryDbId(Integer queryDbId) {
        this.queryDbId = queryDbId;
    }

    /**
     * Only the counters are summed; name, line, database id, flags and any cached hash keep this
     * instance's values.
     */
    public void mergeStoredProcedureStat(StoredProcedureStat storedProcedureStat) {
        this.executions += storedProcedureStat.executions;
        this.physicalReads += storedProcedureStat.physicalReads;
        this.logicalReads += storedProcedureStat.logicalReads;
        this.rowCount += storedProcedureStat.rowCount;
    }

    @Override
    public String toString() {
        // Calls getSQLHash, so logging an instance can compute and cache its hash.
        return "StoredProcedureStat [" + "procName=" + getProcName() + ", lineNumber=" + getLineNumber() + ", " + "hash" +
                "=" + getSQLHash() + ", executions=" + getExecutions() + ", physicalReads=" + getPhysicalReads() + ", " +
                "logicalReads=" + getLogicalReads() + ", rowCount=" + getRowCount() + ", queryDbId=" + queryDbId +
                "]";
    }
}
