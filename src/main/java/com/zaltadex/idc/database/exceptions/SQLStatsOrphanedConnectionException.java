/*
 * Unchecked exception whose only state is the message given to its constructor.
 */
package com.zaltadex.idc.database.exceptions;

public class SQLStatsOrphanedConnectionException extends RuntimeException {
	private static final long serialVersionUID = -6741795137301009247L;

	public SQLStatsOrphanedConnectionException(String message) {
		super(message);
	}
}
