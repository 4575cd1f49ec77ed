package com.zaltadex.central;

import java.io.Serializable;

/**
 * User name and encoded password of a login that failed locally, kept in the HTTP session so the
 * central pages can log the same user in on the remote servers.
 */
public class CentralUser implements Serializable {

	/**
	 * Fixed so that serialized session data stays readable while the fields stay the same.
	 */
	private static final long serialVersionUID = -1979356446498290317L;

	/**
	 * Both fields are final; a changed password needs a new instance.
	 */
	private final String userName;

	/**
	 * Encoded with the password encoder, never clear text.
	 */
	private final String password;

	public CentralUser(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * The password is left out.
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + " [userName=" + userName + "]";
	}
}
