/*
 * Availability group polling contract: poll, poll and wait, interval, last poll time and running
 * state.
 */
package com.zaltadex.idc.database.service;

import java.util.Date;

public interface AvailabilityGroupsPollService extends Service
{
	public int getAgPollIntervalMillis();

	public void doAgPoll() throws Exception;

	public void doPollAndWait() throws Exception;

	public Date getLastPolledDate();
	
	public boolean isPollRunning();
}
