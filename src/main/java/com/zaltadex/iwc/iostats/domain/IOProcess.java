/*
 * Read and write directions, each with a numeric id (0 and 1) and the prefix its data columns
 * carry, such as "READ_".
 */
package com.zaltadex.iwc.iostats.domain;

public enum IOProcess {
	READ(0, "READ_"),
	WRITE(1, "WRITE_");
	
	private final int id;
	private final String dataColumnPrefix;
	
	private IOProcess(int id, String dataColumnPrefix){
		this.id = id;
		this.dataColumnPrefix = dataColumnPrefix;
	}
	
	public int getId(){
		return id;
	}
	
	public String getDataColumnPrefix(){
		return dataColumnPrefix;
	}
}
