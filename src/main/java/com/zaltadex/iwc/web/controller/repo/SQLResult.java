/*
 * Holds one statement's outcome for the query tool: rows with column names for a read, an update
 * count, or an error message. Which fields are set depends on the type fixed in the constructor.
 */
package com.zaltadex.iwc.web.controller.repo;

import java.util.ArrayList;

/**
 * SQLQuery Utils - Holds a single query result
 *
 */
public class SQLResult {
	
	/**
	 * These three values are what the CSV export in the controller switches on.
	 */
	public static final int READ_TYPE = 0;
	public static final int UPDATE_TYPE = 1;
	public static final int MESSAGE_TYPE = 2;
	
	// result type
	private int resultType = -1;
	private String resultMessage;
	
	/**
	 * Stays -1 unless set from an update count.
	 */
	private int rowCount = -1;
	
	private String query;
	
	private String databaseName;
	
	private ArrayList<String> columnNames = new ArrayList<String>();
	/**
	 * Kept in step with columnNames; each length is the longest of the label and the values in
	 * that column.
	 */
	private ArrayList<Integer> columnLengths = new ArrayList<Integer>();
	private ArrayList<RowData> rowData = new ArrayList<RowData>();
    /**
     * Stays -1 when the statement failed.
     */
    private long queryExecutionTime = -1;
	
	public SQLResult(int resultType) {
		this.resultType = resultType;
	}
	
	public String getResultMessage() {
		return resultMessage;
	}
	
	public void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}
	
	public int getRowCount() {
		return rowCount;
	}
	
	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}
	
	public String getQuery() {
		return query;
	}
	
	public void setQuery(String query) {
		this.query = query;
	}
	
	public int getResultType() {
		return resultType;
	}
	
	public void addColumnName(String columnName) {
		columnNames.add(columnName);
	}
	
	public String[] getColumnNames() {
		return columnNames.toArray(new String[columnNames.size()]);
	}
	
	public void addColumnLength(int value) {
		columnLengths.add(Integer.valueOf(value));
	}
	
	public void setColumnLengths(ArrayList<Integer> lengths) {
		this.columnLengths = lengths;
	}
	
	/**
	 * Returns the live list, which executeQuery updates in place while reading rows.
	 */
	public ArrayList<Integer> getColumnLengths() {
		return this.columnLengths;
	}
	
	public Integer[] getColumnLengthsArray() {
		return columnLengths.toArray(new Integer[columnLengths.size()]);
	}
	
	public void addRowData(RowData rowData) {
		this.rowData.add(rowData);
	}
	
	public RowData[] getRowData() {
		return rowData.toArray(new RowData[rowData.size()]);
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

    public long getQueryExecutionTime() {
        return queryExecutionTime;
    }

    public void setQueryExecutionTime(long queryExecutionTime) {
        this.queryExecutionTime = queryExecutionTime;
    }

}
