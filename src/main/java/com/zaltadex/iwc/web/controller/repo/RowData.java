package com.zaltadex.iwc.web.controller.repo;

import java.util.ArrayList;

/**
 * SQLQuery Utils - Just a row from the result set;
 *
 */
public class RowData {
	/**
	 * Holds one string per column, with SQL NULL already stored as "null".
	 */
	private ArrayList columnData = new ArrayList();
	
	public String[] getColumnData() {
		return (String[])columnData.toArray(new String[columnData.size()]);
	}
	
	public void addColumnData(String value) {
		columnData.add(value);
	}
}
