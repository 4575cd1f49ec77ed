package com.zaltadex.iwc.iostats.domain;

/**
 * Types of I/O data for a given file
 */
public enum IODataType {
	/**
	 * Each suffix names the data column for that type of value.
	 */
	SCORE("LATENCY_SCORE"),
	LATENCY("LATENCY"),
	THROUGHPUT("THROUGHPUT");
	
	private final String dataColumnSuffix;
	
	private IODataType(String dataColumnSuffix){
		this.dataColumnSuffix = dataColumnSuffix;
	}
	
	public String getDataColumnSuffix(){
		return dataColumnSuffix;
	}
}
