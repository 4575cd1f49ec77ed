package com.zaltadex.idc.database.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * map to a row of v$sql, grouped by sql_hash
 * 
 */
public class SQLStatsRow implements Serializable {

    private static final long serialVersionUID = 9026985344788922221L;

    /**
     * Stored as given; merge never changes it, so rows merged together keep this row's keyHash,
     * hash and timeSlice.
     */
    private long keyHash;
    private long hash;
    private long sorts;
    private long execs;
    private long parses;
    /**
     * Held as a double while the other counters are long, so merged sums of this field can lose
     * precision only here.
     */
    private double dreads;
    private long bgets;
    private long rowCount;
    private Date timeSlice;

    /**
     * @return the keyHash
     */
    public long getKeyHash() {
        return keyHash;
    }

    /**
     * @param keyHash the keyHash to set
     */
    public void setKeyHash(long keyHash) {
        this.keyHash = keyHash;
    }

    /**
     * @return the hash
     */
    public long getHash() {
        return hash;
    }

    /**
     * @param sqlHash the hash to set
     */
    public void setHash(long sqlHash) {
        this.hash = sqlHash;
    }

    /**
     * @return the sorts
     */
    public long getSorts() {
        return sorts;
    }

    /**
     * @param sorts the sorts to set
     */
    public void setSorts(long sorts) {
        this.sorts = sorts;
    }

    /**
     * @return the execs
     */
    public long getExecs() {
        return execs;
    }

    /**
     * @param execs the execs to set
     */
    public void setExecs(long execs) {
        this.execs = execs;
    }

    /**
     * @return the parses
     */
    public long getParses() {
        return parses;
    }

    /**
     * @param parses the parses to set
     */
    public void setParses(long parses) {
        this.parses = parses;
    }

    /**
     * @return the dreads
     */
    public double getDreads() {
        return dreads;
    }

    /**
     * @param dreads the dreads to set
     */
    public void setDreads(double dreads) {
        this.dreads = dreads;
    }

    /**
     * @return the bgets
     */
    public long getBgets() {
        return bgets;
    }

    /**
     * @param bgets the bgets to set
     */
    public void setBgets(long bgets) {
        this.bgets = bgets;
    }

    /**
     * @return the rowCount
     */
    public long getRowCount() {
        return rowCount;
    }

    /**
     * @param rowCount the rowCount to set
     */
    public void setRowCount(long rowCount) {
        this.rowCount = rowCount;
    }

    /**
     * @return the timeSlice
     */
    public Date getTimeSlice() {
        return timeSlice;
    }

    /**
     * @param timeSlice the timeSlice to set
     */
    public void setTimeSlice(Date timeSlice) {
        this.timeSlice = timeSlice;
    }

    /**
     * @param sr the {@link SQLStatsRow} to be merged into this {@link SQLStatsRow}
     */
    public void merge(SQLStatsRow sr) {
        // Only the counters are summed; keyHash, hash and timeSlice are left as they are, so
        // callers should merge only rows that share the same key. A null argument throws
        // NullPointerException.
        this.sorts += sr.getSorts();
        this.execs += sr.getExecs();
        this.parses += sr.getParses();
        this.dreads += sr.getDreads();
        this.bgets += sr.getBgets();
        // Sums are not checked for overflow, so a long counter wraps to negative if totals pass
        // Long.MAX_VALUE.
        this.rowCount += sr.getRowCount();
    }

    @Override
    public String toString() {
        // Lists every field, including the ones merge leaves alone, so rows can be told apart in
        // logs.
        return new StringBuilder("SQLStatsRow ").append('{').append("keyHash=").append(keyHash).append(", hash=")
                .append(hash).append(", sorts=").append(sorts).append(", execs=").append(execs).append(", parses=")
                .append(parses).append(", dreads=").append(dreads).append(", bgets=").append(bgets)
                .append(", rowCount=").append(rowCount).append(", timeSlice=").append(timeSlice).append('}')
                .toString();
    }

}
