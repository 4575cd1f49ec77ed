package com.zaltadex.idc.util.tasks;

/**
 * Unit of background work; doWork runs on a pooled TaskThread, at most once per hand-off.
 */
public interface Task {
    /**
     * Process whatever is in the thread queue when it is processed.
     */
    void doWork();

}
