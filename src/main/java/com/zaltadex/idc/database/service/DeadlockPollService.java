/*
 * Deadlock polling contract: interval in milliseconds, a poll returning a long, enable flag, error
 * state and source validation.
 */
package com.zaltadex.idc.database.service;

public interface DeadlockPollService extends Service
{
    public long getDeadlockPollIntervalMillis();

	public long doDeadlockPoll();

	public boolean isDeadlockPollEnabled();

	public String getError();
	public boolean hasError();

	public String validateDeadlockSource();

}
