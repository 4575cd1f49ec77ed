/*
 * Holds one shared string constant, whose value equals its own name.
 */
package com.zaltadex.idc.util;

public class SQLServerConstants {

	public static final String SQL_SERVER_DEADLOCK_QUERY = "SQL_SERVER_DEADLOCK_QUERY";
}
