package com.zaltadex.iwc.iostats.domain;

/**
 * A simple pair class representing 
 * the Read and Write latency multipliers
 * for an object such as a drive or a
 * database file if they exist, otherwise 0
 */
public class IOLatencyMultiplier {
	/**
	 * Zero means no multiplier exists for the object; short fields limit values to the short
	 * range.
	 */
	private short readMultiplier = 0;
	private short writeMultiplier = 0;
	
	public IOLatencyMultiplier(short readMultiplier, short writeMultiplier){
		this.readMultiplier = readMultiplier;
		this.writeMultiplier = writeMultiplier;
	}
	
	public short getReadMultiplier(){
		return this.readMultiplier;
	}
	
	public short getWriteMultiplier(){
		return this.writeMultiplier;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " [readMultiplier=" + readMultiplier + ", writeMultiplier=" + writeMultiplier + "]";
	}
}
