/*
 * Each constant names a table, through its constant name, along with the date column to scan and
 * the java.sql.Types code that tells MinMaxDatesDao how to read that column.
 */
package com.zaltadex.idc.core.minmax;

import java.sql.Types;

public enum MinMaxKey {
	CON_IO_DETAIL("D", Types.TIMESTAMP), 
	CON_IO_HOUR("D", Types.TIMESTAMP), 
	CON_IO_DAY("D", Types.TIMESTAMP),
	CON_DEADLOCK("EVENT_DATE_UTC", Types.BIGINT);
	
	private final String dateCol;
	private final int dateType;
	MinMaxKey(String dateCol, int dateType) {
		this.dateCol = dateCol;
		this.dateType = dateType;
	}

	public String getDateColumn() {
		return dateCol;
	}
	
	public String getTableName() {
		// The enum does not override toString, so this is the constant's name, such as
		// "CON_DEADLOCK".
		return this.toString();
	}
	
	public int getDateType() {
		return this.dateType;
	}
}
