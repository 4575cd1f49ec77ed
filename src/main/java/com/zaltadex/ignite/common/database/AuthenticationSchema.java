/*
 * Enumerates database login methods, each tied to the short key stored in the database, which
 * toString also returns.
 */
package com.zaltadex.ignite.common.database;

public enum AuthenticationSchema {
	PASSWORD("PASSWORD"),
	SSO("SSO"),
	AD("AD"),
	ADSP("ADSP"),
	GSSAPI("GSSAPI"),
	WINDOWS_AUTHENTICATION("WIN_AUTH"),
	TNS_DESCRIPTOR("TNS_DESC"),
	TNS_NAME("TNS_NAME")
	;

	private final String dbKey;

	private AuthenticationSchema(String dbKey) {
		this.dbKey = dbKey;
	}

	public String getDbKey() {
		return dbKey;
	}

	/**
	 * Matches the stored key ignoring case, so "win_auth" gives WINDOWS_AUTHENTICATION; unmatched
	 * or null input falls back to PASSWORD.
	 */
	public static AuthenticationSchema fromString(String key) {

		for(AuthenticationSchema authSchema: AuthenticationSchema.values()) {
			if(authSchema.getDbKey().equalsIgnoreCase(key)) {
				return authSchema;
			}
		}

		return PASSWORD;
	}

	@Override
	public String toString() {
		return dbKey;
	}

}
