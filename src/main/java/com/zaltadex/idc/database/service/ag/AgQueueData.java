package com.zaltadex.idc.database.service.ag;

import com.zaltadex.idc.database.ag.domain.AgDataHolder;

/**
 * Work item for the AG persister: the new snapshot to store, the previous one to compare with, and
 * a flag that the persister sets after handling the item, whether it succeeded or not.
 */
public class AgQueueData {

    private AgDataHolder newAgDataHolder;
    private AgDataHolder oldAgDataHolder;
    /**
     * Set to true by the persister even on failure, so callers waiting on it never hang.
     */
    private boolean processingComplete;

    /**
     * @return the newAgDataHolder
     */
    public AgDataHolder getNewAgDataHolder() {
        return newAgDataHolder;
    }

    /**
     * @param newAgDataHolder the newAgDataHolder to set
     */
    public void setNewAgDataHolder(AgDataHolder newAgDataHolder) {
        this.newAgDataHolder = newAgDataHolder;
    }

    /**
     * @return the oldAgDataHolder
     */
    public AgDataHolder getOldAgDataHolder() {
        return oldAgDataHolder;
    }

    /**
     * @param oldAgDataHolder the oldAgDataHolder to set
     */
    public void setOldAgDataHolder(AgDataHolder oldAgDataHolder) {
        this.oldAgDataHolder = oldAgDataHolder;
    }

    /**
     * @param processingComplete the processingComplete to set
     */
    public void setProcessingComplete(boolean processingComplete) {
        this.processingComplete = processingComplete;
    }

    /**
     * @return the processingComplete
     */
    public boolean isProcessingComplete() {
        return processingComplete;
    }

}
