/*
 * Tracks a per-host retry schedule: each setNext call made after the current wait has passed
 * starts the next wait, stepping through interval groups as their attempt counts run out.
 */
package com.zaltadex.central.util;

public class CentralRetryHelper {
	
	private int[] retryIntervals;
	private int[] retryAttempts;
	
	private long nextRetryTime = 0L;	
	private int arrayIdx = 0;
	private int attempt = 0;
	private String failureMessage;
	
	public CentralRetryHelper(int[] retryIntervals, int[] retryAttempts, String failureMsg) {
		
		this.retryIntervals = retryIntervals;
		this.retryAttempts = retryAttempts;
		this.failureMessage = failureMsg;
		
		setNext();
	}
	
	public long getMinutesRemaining() {
		return nextRetryTime - System.currentTimeMillis();
	}

	public boolean shouldRetry() {
		return System.currentTimeMillis() > nextRetryTime;
	}
	
	public void setNext() {
		
		if(shouldRetry()) {
			
			// Example with intervals {1,5} and attempts {2,3}: two one-minute waits, then
			// five-minute waits from then on, because the index stops at the last entry.
			nextRetryTime = System.currentTimeMillis() + (retryIntervals[arrayIdx] *60000L);
	        attempt += 1;
	        if(attempt >= retryAttempts[arrayIdx] ) {
	        	arrayIdx = Math.min(arrayIdx+1, retryIntervals.length-1);
	        	attempt = 0;
	        }
		}
	}

	public String getFailureMessage() {
		return failureMessage;
	}
}
