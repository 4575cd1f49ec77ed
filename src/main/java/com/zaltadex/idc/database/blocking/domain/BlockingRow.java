package com.zaltadex.idc.database.blocking.domain;

import com.zaltadex.idc.trending.service.impl.BlockingDimensionType;

import java.util.Collections;
import java.util.Map;

/**
 * One sampled session involved in blocking. {@code blocker} is the relationship id this session
 * blocks others under (BLER); {@code blockee} is the relationship id of the session blocking this
 * one (BLEE), negative when that session was idle and not sampled. Either may be null.
 */
public class BlockingRow {

    private final Long blocker;
    private final Long blockee;
    /**
     * A dimension without a value is absent from the map; RootBlockerUtils also skips null values
     * inside it.
     */
    private final Map<BlockingDimensionType, Long> dimensionValues;
    private final double waitTime;
    private final String sessionName;

    public BlockingRow(Long blocker, Long blockee, Map<BlockingDimensionType, Long> dimensionValues, double waitTime) {
        this(blocker, blockee, dimensionValues, waitTime, null);
    }

    public BlockingRow(Long blocker, Long blockee, Map<BlockingDimensionType, Long> dimensionValues, double waitTime,
                       String sessionName) {
        this.blocker = blocker;
        this.blockee = blockee;
        // Null becomes an empty map, so callers can iterate and look up without a null check.
        this.dimensionValues = dimensionValues != null ? dimensionValues : Collections.emptyMap();
        this.waitTime = waitTime;
        this.sessionName = sessionName;
    }

    /**
     * A row with a null blocker can never be found as another row's blocker.
     */
    public Long getBlocker() {
        return blocker;
    }

    /**
     * Null means not blocked, so such a row can only be a root, never the start of a chain.
     */
    public Long getBlockee() {
        return blockee;
    }

    /**
     * Dimension values of the session; dimensions without a value are absent.
     */
    public Map<BlockingDimensionType, Long> getDimensionValues() {
        return dimensionValues;
    }

    /**
     * Wait time of the session in the sample, in seconds.
     */
    public double getWaitTime() {
        return waitTime;
    }

    public String getSessionName() {
        return sessionName;
    }

    @Override
    public String toString() {
        return "BlockingRow [blocker=" + blocker + ", blockee=" + blockee + ", dimensionValues=" + dimensionValues
                + ", waitTime=" + waitTime + ", sessionName=" + sessionName + "]";
    }
}
