/*
 * Holds SQL statement names alongside their SQL texts for a chart mail; both arrays are stored and
 * returned as given, without copying.
 */
package com.zaltadex.iwc.mail.charts;

import com.zaltadex.iwc.sqlstatement.SQLText;

public class ChartMailSQLData
{
	private String[] sqlNames;
	private SQLText[] sqlTexts;
	
	public ChartMailSQLData(String[] sqlNames, SQLText[] sqlTexts)
	{
		this.sqlNames = sqlNames;
		this.sqlTexts = sqlTexts;
	}

	public String[] getSqlNames()
	{
		return this.sqlNames;
	}

	public SQLText[] getSqlTexts()
	{
		return this.sqlTexts;
	}
}
