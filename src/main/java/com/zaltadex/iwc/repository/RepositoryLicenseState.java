/*
 * Four license states with ids 0 to 3, each convertible to its id and back.
 */
package com.zaltadex.iwc.repository;

import java.util.Arrays;

import org.jetbrains.annotations.Contract;

public enum  RepositoryLicenseState {
	NO_KEYS(0),
	FREE_ONLY(1),
	TRIAL_ONLY(2),
	MIXED(3);

	private final int id;

	RepositoryLicenseState(int id) {
		this.id = id;
	}

	@Contract(pure = true)
	public int toInt() {
		return id;
	}

	@Contract(pure = true)
	public int getId() {
		return id;
	}

	/**
	 * Linear scan over values(); e.g. fromId(2) gives TRIAL_ONLY, while fromId(4) throws
	 * IllegalArgumentException naming the id.
	 */
	public static RepositoryLicenseState fromId(final int id) {
		return Arrays.stream(values())
				.filter(state -> state.id == id).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Invalid RepositoryLicenseState ID [" + id + "]"));
	}

}
