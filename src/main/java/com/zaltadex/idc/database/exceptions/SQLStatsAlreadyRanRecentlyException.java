/*
 * Unchecked marker exception with no message or fields of its own.
 */
package com.zaltadex.idc.database.exceptions;

public class SQLStatsAlreadyRanRecentlyException extends RuntimeException {

	private static final long serialVersionUID = -2506895243910479001L;
}
