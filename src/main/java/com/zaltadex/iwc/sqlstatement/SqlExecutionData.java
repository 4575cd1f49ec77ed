/*
 * Holds one statement's execution count and wait times under its hash and name, with the SQLText
 * attached later through setSQLText.
 */
package com.zaltadex.iwc.sqlstatement;

public class SqlExecutionData {

	private String sqlHash;
	private String sqlName;
	private SQLText sqlText;
	private long executionCount;
	private double totalWaitTime;
	private double averageWaitTime;

	/**
	 * Wait times stay 0.0 and the count is kept as given, without the clamp the other constructors
	 * apply.
	 */
	public SqlExecutionData(String sqlHash, String sqlName, long executionCount){
		this.sqlHash = sqlHash;
		this.sqlName = sqlName;
		this.executionCount = executionCount;
	}
	
	/**
	 * A count of zero or less is stored as 1 so the division is safe; e.g. total 30.0 over 4 runs
	 * gives 7.5, while a count of 0 gives average 30.0.
	 */
	public SqlExecutionData(String sqlHash, String sqlName, double totalWaitTime, long executionCount){
		this.sqlHash = sqlHash;
		this.sqlName = sqlName;
		this.totalWaitTime = totalWaitTime;
		this.executionCount = (executionCount > 0 ? executionCount : 1);
		this.averageWaitTime = this.totalWaitTime / this.executionCount;
	}
	
	/**
	 * The average is stored as passed, not checked against total divided by count.
	 */
	public SqlExecutionData(String sqlHash, String sqlName, double totalWaitTime, double averageWaitTime, long executionCount){
		this.sqlHash = sqlHash;
		this.sqlName = sqlName;
		this.totalWaitTime = totalWaitTime;
		this.averageWaitTime = averageWaitTime;
		this.executionCount = (executionCount > 0 ? executionCount : 1);
	}
	
	public String getSqlHash() {
		return sqlHash;
	}
	public String getSqlName() {
		return sqlName;
	}
	public void setSQLText(SQLText sqlText) {
		this.sqlText = sqlText;
	}
	public SQLText getSQLText() {
		return sqlText;
	}
	public long getExecutionCount() {
		return executionCount;
	}
	public double getTotalWaitTime() {
		return totalWaitTime;
	}
	public double getAverageWaitTime() {
		return averageWaitTime;
	}

	

}
