package com.zaltadex.iwc.data.currentdefs.domain;

import java.io.Serializable;

/**
 * Contains a few table statistics (or rather statistics-related data).
 *
 */
public class TableStatistics implements Serializable {

    /** Serial Version UID. */
    private static final long serialVersionUID = -1017868070337761456L;

    /** Number of rows. */
    private final Long rows;

    /** Size of the table. */
    private long size;

    /** Number of blocks. */
    private final Long blocks;

    /** Block size of the table. */
    private final Long blockSize;

    /** Indicates whether the table is partitioned or not. */
    private final boolean partitioned;

    /** Time in milliseconds since the last update of the statistics of the table. */
    private final Long millisSinceLastStatsUpdate;

    /**
     * Blocks, block size and the statistics age stay null with this form.
     */
    public TableStatistics(final Long rows, final long size, final boolean partitioned) {
        this(rows, size, null, null, null, partitioned);
    }

    /**
     * Size starts at 0 here and is expected to come later through setSize; rows are then described
     * by blocks and blockSize.
     */
    public TableStatistics(final Long rows, final Long blocks, final Long blockSize,
                           final Long millisSinceLastStatsUpdate, final boolean partitioned) {
        this(rows, 0, blocks, blockSize, millisSinceLastStatsUpdate, partitioned);
    }

    public TableStatistics(final Long rows, final long size, final Long millisSinceLastStatsUpdate, final boolean partitioned) {
        this(rows, size, null, null, millisSinceLastStatsUpdate, partitioned);
    }

    /**
     * All public constructors funnel here so unset optional values are always null rather than
     * zero.
     */
    private TableStatistics(final Long rows, final long size, final Long blocks, final Long blockSize,
                            final Long millisSinceLastStatsUpdate, final boolean partitioned) {
        this.rows = rows;
        this.size = size;
        this.blocks = blocks;
        this.blockSize = blockSize;
        this.partitioned = partitioned;
        this.millisSinceLastStatsUpdate = millisSinceLastStatsUpdate;
    }

    public Long getRows() {
        return rows;
    }

    public long getSize() {
        return size;
    }

    /**
     * Size is the only mutable field, which lets a size computed after construction replace the 0
     * set by the block-based constructor.
     */
    public void setSize(long size) {
        this.size = size;
    }

    public Long getBlocks() {
        return blocks;
    }

    public Long getBlockSize() {
        return blockSize;
    }

    public boolean isPartitioned() {
        return partitioned;
    }

    public Long getMillisSinceLastStatsUpdate() {
        return millisSinceLastStatsUpdate;
    }
}
