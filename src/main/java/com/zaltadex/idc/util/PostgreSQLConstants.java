/*
 * Holds fixed string names for PostgreSQL handling; the private constructor prevents instances.
 */
package com.zaltadex.idc.util;

public final class PostgreSQLConstants {

	public static final String PG_PLAN_POLL_TABLE = "CONPPT_";
	public static final String PG_OBJECT_OWNER = "SCHEMA_NAME";
	public static final String PG_OBJECT_NAME = "INDEX_NAME";
	public static final String PG_OBJECT_TYPE = "OPERATION";
	private PostgreSQLConstants() {
	}

}
