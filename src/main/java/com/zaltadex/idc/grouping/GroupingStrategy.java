package com.zaltadex.idc.grouping;

/**
 * This interface represent a single responsibility of GroupingStrategy.
 */
public interface GroupingStrategy {
    /**
     * Carries out one grouping pass for the event that built the strategy.
     */
    void processGrouping();
}
