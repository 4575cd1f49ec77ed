/*
 * Reports JVM thread statistics through the platform ThreadMXBean obtained once in the
 * constructor. Most getters pass the bean's counts straight through; the running count is worked
 * out by inspecting each live thread's state.
 */
package com.zaltadex.iwc.diagnostics;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * thread MX bean
 *
 */
public class ThreadBean {

	private ThreadMXBean threadMxBean;
	
	ThreadBean() {
		threadMxBean = ManagementFactory.getThreadMXBean();
	}
	
	public int getThreadCount() {
		return threadMxBean.getThreadCount();
	}
	
	public int getPeakThreadCount() {
		return threadMxBean.getPeakThreadCount();
	}
	
	public long getTotalStartedThreadCount() {
		return threadMxBean.getTotalStartedThreadCount();
	}
	
	public int getDaemonThreadCount() {
		return threadMxBean.getDaemonThreadCount();
	}
	
	/**
	 * Takes thread info without stack frames (depth 0) for every live id. Null entries, for
	 * threads that ended after the ids were read, are dropped, and only RUNNABLE threads are
	 * counted.
	 */
	public long getRunningThreadCount() {
		return Stream.of(threadMxBean.getThreadInfo(threadMxBean.getAllThreadIds(), 0)).filter(Objects::nonNull)
					.filter(info -> info.getThreadState() == Thread.State.RUNNABLE).count();
	}
}
