package com.zaltadex.iwc.mail.charts;

import com.zaltadex.iwc.sqlstatement.SQLText;

/**
 * Mail message class representing a mail message summary for an SQLText object.
 * All details about the SQLText are known.
 *
 */
public class SQLSummaryMail extends ChartMail {

	/**
	 * Stays null until setSQLText is called after construction; the constructor never sets it.
	 */
	private SQLText sqlText;


	public SQLSummaryMail( String[] configuredDistributionList, boolean allowSQLShortNameTargets) {
		super(configuredDistributionList, allowSQLShortNameTargets);
	}


	/**
	 * For internal SQLText processing, set the SQLText after instantiation
	 * 
	 * @param sqlText
	 */
	public void setSQLText(SQLText sqlText) {
		this.sqlText = sqlText;
	}


	/**
	 * For internal mail processing, obtain the SQLText
	 */
	public SQLText getSQLText() {
		return this.sqlText;
	}

}
