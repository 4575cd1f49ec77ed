/*
 * Adding a batch raises its database's count and polling lowers it, so hasDataForDatabase can
 * answer without scanning the unbounded FIFO queue.
 */
package com.zaltadex.idc.iostats.queue;

import com.zaltadex.idc.iostats.domain.IORollups;
import com.zaltadex.ignite.common.utils.MappedObjectCounter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queue of rollups waiting to be persisted, with a count of queued entries per database.
 */
public class IOStatsPersistQueue {

    private BlockingQueue<IORollups> dataQueue = new LinkedBlockingQueue<>();
    private MappedObjectCounter<Integer> dbCount = new MappedObjectCounter<>();

    public void add(IORollups data) {
        // Null and empty batches are dropped, so they never count toward a database.
        if (data != null && !data.isEmpty()) {
            dataQueue.add(data);
            dbCount.increment(data.getDbId());
        }
    }

    public IORollups poll() {
        // This is non-blocking: it returns null at once when the queue is empty and leaves the
        // counts unchanged.
        IORollups rollups = dataQueue.poll();
        if (rollups != null) {
            dbCount.decrement(rollups.getDbId());
        }
        return rollups;
    }

    public boolean hasData() {
        return !dataQueue.isEmpty();
    }

    public boolean hasDataForDatabase(Integer databaseId) {
        return dbCount.getObjectCount(databaseId) > 0;
    }

    public void clear() {
        dataQueue.clear();
        dbCount.clear();
    }
}
