package com.zaltadex.idc.database.blocking.domain;

import com.zaltadex.idc.trending.service.impl.BlockingDimensionType;

/**
 * Blocking caused by root blockers with one dimension value: the impact time is the wait time of
 * every session blocked directly or indirectly by them, the blocking time their own wait time, both
 * in seconds.
 */
public class RootBlockerDimensionTime {

    private final BlockingDimensionType type;
    /**
     * Dimension value shared by the roots; for IDLE_BLOCKER it is that type's hash code, not a
     * session value.
     */
    private final Long id;
    private final double impactTime;
    /**
     * Zero for the idle blocker, whose own wait was not sampled.
     */
    private final double blockingTime;

    public RootBlockerDimensionTime(BlockingDimensionType type, Long id, double impactTime, double blockingTime) {
        this.type = type;
        this.id = id;
        this.impactTime = impactTime;
        this.blockingTime = blockingTime;
    }

    public BlockingDimensionType getType() {
        return type;
    }

    public Long getId() {
        return id;
    }

    public double getImpactTime() {
        return impactTime;
    }

    public double getBlockingTime() {
        return blockingTime;
    }

    @Override
    public String toString() {
        return "RootBlockerDimensionTime [type=" + type + ", id=" + id + ", impactTime=" + impactTime
                + ", blockingTime=" + blockingTime + "]";
    }
}
