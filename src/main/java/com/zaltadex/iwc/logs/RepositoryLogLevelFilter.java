/*
 * The level filter choices for the log view. Each pairs an id and a display name with the least
 * severe level it still includes. getLevelsAtOrAboveMinimum expands that level into the matching
 * list through RepositoryLogLevel.getLevels, and fromId maps a stored id back to its constant.
 */
package com.zaltadex.iwc.logs;

import java.util.Arrays;

public enum RepositoryLogLevelFilter {
	/**
	 * The null minimum makes getLevels return every level.
	 */
	ALL(0, "All", null),
	ERRORS_AND_INFO(1, "Errors & Info", RepositoryLogLevel.INFO),
	/**
	 * A minimum of WARN yields FATAL, ERROR and WARN.
	 */
	ERRORS_ONLY(2, "Errors only", RepositoryLogLevel.WARN);

	private final int id;
	private final String filterName;
	private final RepositoryLogLevel minimumLogLevel;

	private RepositoryLogLevelFilter(int id, String filterName, RepositoryLogLevel minimumLogLevel) {
		this.id = id;
		this.filterName = filterName;
		this.minimumLogLevel = minimumLogLevel;
	}

	public int getId() {
		return id;
	}

	public int toInt() {
		return id;
	}

	public RepositoryLogLevel getMinimumLogLevel() {
		return minimumLogLevel;
	}

	public RepositoryLogLevel[] getLevelsAtOrAboveMinimum() {
		return RepositoryLogLevel.getLevels(minimumLogLevel);
	}

	public String getFilterName() {
		return filterName;
	}

	@Override
	public String toString() {
		return filterName;
	}

	public static RepositoryLogLevelFilter[] getLevelFilters() {
		return new RepositoryLogLevelFilter[] { ALL, ERRORS_AND_INFO, ERRORS_ONLY };
	}

	/**
	 * Throws for an unknown id, unlike RepositoryLogParameter.fromId, which returns null.
	 */
	public static RepositoryLogLevelFilter fromId(int id) {
		return Arrays.stream(RepositoryLogLevelFilter.values())
				.filter(level -> level.id == id)
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Invalid RepositoryLogLevel ID: " + id));
	}
}
