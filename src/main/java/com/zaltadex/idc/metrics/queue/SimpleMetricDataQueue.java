/*
 * Unbounded blocking queue of MetricData, shared between collectors that add to it and the
 * persistence job that drains it.
 */
package com.zaltadex.idc.metrics.queue;

import com.zaltadex.idc.metrics.domain.MetricData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SimpleMetricDataQueue implements MetricDataQueue{
	
	BlockingQueue dataQueue = new LinkedBlockingQueue();

	/* (non-Javadoc)
	 * @see com.zaltadex.idc.metrics.queue.MetricDataQueue#add(com.zaltadex.idc.metrics.domain.MetricData)
	 */
	public void add(MetricData data) {
		// Null data, and data with no sample times, are dropped silently rather than queued.
		if(data != null && data.containsData()) dataQueue.add(data);
	}

	/* (non-Javadoc)
	 * @see com.zaltadex.idc.metrics.queue.MetricDataQueue#remove()
	 */
	public MetricData remove() {
		try {
			// Waits at most one second for an item and returns null on timeout or interruption.
			return (MetricData) dataQueue.poll(1, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see com.zaltadex.idc.metrics.queue.MetricDataQueue#removeAll()
	 */
	public List removeAll() {
		ArrayList list = new ArrayList();
		// drainTo moves everything queued at this moment into the list without waiting, so an
		// empty queue returns an empty list.
		dataQueue.drainTo(list);
		return list;
	}
	
	public void clear(){
		dataQueue.clear();
	}
}
