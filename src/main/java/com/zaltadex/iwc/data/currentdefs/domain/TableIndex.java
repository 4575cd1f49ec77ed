package com.zaltadex.iwc.data.currentdefs.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents an index of a table.
 *
 */
public class TableIndex implements Serializable {

    /** Serial Version UID. */
    private static final long serialVersionUID = -5989388762718183476L;

    /** Name of the index. */
    private final String name;

    /** Type of the index. */
    private final String type;

    /** Whether the index is unique or not. */
    private final boolean unique;

    /** Whether the index is disabled or not; {@code null} if unknown. */
    private final Boolean disabled;

    /** List of columns that are part of the index. */
    private final List<IndexColumn> columns = new ArrayList<>();

    /** Size in disk occupied by this index. */
    private long size;

    /** Owner of index */
    private String owner;

    /** Milliseconds since last usage of this index. */
    private Long millisSinceLastUsed;

    /** Milliseconds since last collect statistics for this index. */
    private Long millisSinceLastStatsUpdate;

    /** Indicator whether this index was used since startup (no matter when). */
    private boolean usedSinceStartup;

    /** Indicates whether this is a wide index. */
    private Boolean wideIndex;

    /**
     * Leaves disabled null, meaning the disabled state is unknown rather than enabled.
     */
    public TableIndex(final String name, final String type, final boolean unique) {
        this(name, type, unique, null);
    }

    public TableIndex(final String name, final String type, final boolean unique, final Boolean disabled) {
        this.name = name;
        this.type = type;
        this.unique = unique;
        this.disabled = disabled;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isUnique() {
        return unique;
    }

    public Boolean isDisabled() {
        return disabled;
    }

    /**
     * Duplicates are not rejected, so adding a column twice lists it twice.
     */
    public void addColumn(final IndexColumn column) {
        this.columns.add(column);
    }

    public long getSize() {
        return size;
    }

    public void setSize(final long size) {
        this.size = size;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(final String owner) {
        this.owner = owner;
    }

    public Long getMillisSinceLastUsed() {
        return millisSinceLastUsed;
    }

    public void setMillisSinceLastUsed(final Long millisSinceLastUsed) {
        this.millisSinceLastUsed = millisSinceLastUsed;
    }

    /**
     * Defaults to false until set, so an index with no usage data reads as unused.
     */
    public boolean isUsedSinceStartup() {
        return usedSinceStartup;
    }

    public void setUsedSinceStartup(final boolean usedSinceStartup) {
        this.usedSinceStartup = usedSinceStartup;
    }

    /**
     * Callers get a copy, so changes to the returned list never reach this index; use addColumn
     * instead.
     */
    public List<IndexColumn> getColumns() {
        // Don't return live data
        return new ArrayList<>(columns);
    }

    /**
     * Null until setWideIndex is called, so unboxing it without a check can throw.
     */
    public Boolean isWideIndex() {
        return wideIndex;
    }

    public void setWideIndex(final Boolean wideIndex) {
        this.wideIndex = wideIndex;
    }

    public Long getMillisSinceLastStatsUpdate() {
        return millisSinceLastStatsUpdate;
    }

    public void setMillisSinceLastStatsUpdate(final Long millisSinceLastStatsUpdate) {
        this.millisSinceLastStatsUpdate = millisSinceLastStatsUpdate;
    }
}
