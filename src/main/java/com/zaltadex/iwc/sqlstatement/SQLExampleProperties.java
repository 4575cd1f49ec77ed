package com.zaltadex.iwc.sqlstatement;

import com.zaltadex.idc.database.service.sqlexample.SQLExample;

public class SQLExampleProperties {
	private Integer databaseId;
	private String sqlhash;
	private String exampleHash;

	private SQLText sqlText;

	/**
	 * Keeps both hashes as strings and stores sqlText without formatting it.
	 */
	public SQLExampleProperties(Integer databaseId, SQLExample example, SQLText sqlText) {
		this.databaseId = databaseId;				
		this.sqlhash = example.getSqlhash().toString();
		this.exampleHash = example.getExampleSqlhash().toString();
		this.sqlText = sqlText;
	}
	
	/**
	 * @return the Database Id this was executed against
	 */
	public Integer getDatabaseId() {
		return databaseId;
	}

	/**
	 * @return the exampleHash used to uniquely identify this example
	 */
	public String getExampleHash() {
		return exampleHash;
	}
	
	/**
	 * @return the hash for the SQL Statement this is an example of.
	 */
	public String getSqlhash() {
		return sqlhash;
	}

	/**
	 * @return sqlText to be shown on Examples tab
	 */
	public SQLText getSqlText()
	{
		return sqlText;
	}
	
	public void setSqlText(SQLText in)
	{
		sqlText = in;
		// Formats the text at the time it is set, so later reads of the formatted text do not
		// trigger that work.
		sqlText.getFormattedText(); //force sqlText to be formatted
	}
}
