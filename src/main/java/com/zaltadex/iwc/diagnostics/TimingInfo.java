/*
 * Holds the top poll and top clean connection times together; both are set in the constructor and
 * only read afterwards.
 */
package com.zaltadex.iwc.diagnostics;

public class TimingInfo {
	private DpaConTimes topPollTimes;
	private DpaConTimes topCleanTimes;

	public TimingInfo(DpaConTimes topPollTimes, DpaConTimes topCleanTimes) {
		this.topPollTimes = topPollTimes;
		this.topCleanTimes = topCleanTimes;
	}

	public DpaConTimes getTopPollTimes() {
		return topPollTimes;
	}

	public DpaConTimes getTopCleanTimes() {
		return topCleanTimes;
	}

}
