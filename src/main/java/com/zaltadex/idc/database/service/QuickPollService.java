/*
 * Quick poll contract: doQP runs one poll returning a long, and the interval can be set in
 * milliseconds. The constants give placeholder values for missing fields and length caps.
 * NO_WAIT_EVENT and OLD_CPU_ID share -9999, so the value alone does not tell them apart.
 */
package com.zaltadex.idc.database.service;

public interface QuickPollService extends Service
{
	public static final String NO_PROGRAM_NAME = "No Program Name";
	public static final String NO_HOST_NAME = "No Host Name";
	public static final String NO_SQL_TEXT = "/* No SQL text reported by database */";
	public static final String NO_DATABASE = "No Database";
	public static final String NO_PARTITION = "No Partition";
	public static final String NO_LOGIN = "No Login";
	public static final String NO_WAIT_EVENT = "-9999";
	public static final String OLD_CPU_ID = "-9999";
	public static final String NEW_CPU_ID = "-8888";
	public static final String UNRECOGNIZED_WAIT_EVENT = "UNRECOGNIZED_WAIT";

	public static final int MAX_DIMENSION_NAME_LENGTH = 700;

	public static final int MAX_PROCEDURE_NAME_LENGTH = 128;

	public long doQP();

	public void setQuickPollIntervalMillis(long quickPollIntervalMillis);
}
