package com.zaltadex.iwc.web.controller.repo;

/**
 * A database the repository query page holds a connection to for the session: its id ("-1" for
 * the repository) and the user connected.
 */
public class ConnectedDatabase {

	private String id;
	private String username;

	public String getId() {
		return id;
	}

	/**
	 * Stored as given without checks; the repository is told apart only by the string "-1".
	 */
	public void setId(String id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
