/*
 * Registers job trackers under integer ids and returns each id so callers can fetch or remove the
 * tracker later.
 */
package com.zaltadex.central.util;

import com.zaltadex.ignite.common.utils.JobTracker;
import com.zaltadex.ignite.common.utils.TimeoutHashMap;

import java.util.concurrent.atomic.AtomicInteger;

public class JobTrackerTracker<V> {
	
	/**
	 * Static, so ids are unique across every instance in the JVM, starting at 1.
	 */
	private static final AtomicInteger UID = new AtomicInteger(1);
	
	private TimeoutHashMap<Integer, JobTracker<V>> jobTrackers;
	
	public JobTrackerTracker() {
		jobTrackers = new TimeoutHashMap<Integer, JobTracker<V>>(30_000L);
	}
	
	public Integer addJobTracker(JobTracker<V> jobTracker) {
		// getAndIncrement gives each concurrent caller a distinct id.
		Integer jobTrackerId = UID.getAndIncrement();
		jobTrackers.put(jobTrackerId, jobTracker);
		return jobTrackerId;
	}
	
	public JobTracker<V> getJobTracker(Integer jobTrackerId) {
		return jobTrackers.get(jobTrackerId);
	}
	
	public JobTracker<V> removeJobTracker(Integer jobTrackerId) {
		JobTracker<V> jobTracker = jobTrackers.remove(jobTrackerId);
		return jobTracker;
	}
}
