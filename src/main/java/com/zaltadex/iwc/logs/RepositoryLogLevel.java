/*
 * Log severities ordered by numeric id, from FATAL (0) to TRACE (6); lower ids are more severe.
 * fromString and fromInt look up a constant by name or id and throw IllegalArgumentException for
 * unknown values. getLevels(minimum) returns every level from FATAL through the given one.
 */
package com.zaltadex.iwc.logs;

import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.Arrays;
import java.util.stream.IntStream;

public enum RepositoryLogLevel {

	FATAL(0, "FATAL"),
	ERROR(1, "ERROR"),
	WARN(2, "WARN"),
	INFO(3, "INFO"),
	DETAIL(4, "DETAIL"),
	DEBUG(5, "DEBUG"),
	TRACE(6, "TRACE");

	private final int id;
	private final String levelName;

	private RepositoryLogLevel(int id, String levelName) {
		this.id = id;
		this.levelName = levelName;
	}

	public int getId() {
		return id;
	}

	public int toInt() {
		return id;
	}

	public String getLevelName() {
		return levelName;
	}

	@Override
	public String toString() {
		return levelName;
	}

	public static RepositoryLogLevel[] getLevels() {
		return new RepositoryLogLevel[] { FATAL, ERROR, WARN, INFO, DETAIL, DEBUG, TRACE };
	}

	/**
	 * Example: getLevels(INFO) walks ids 0 to 3 through fromInt and gives FATAL, ERROR, WARN,
	 * INFO, while null gives all seven. This depends on the ids staying contiguous from 0, since
	 * fromInt throws on a gap.
	 */
	public static RepositoryLogLevel[] getLevels(RepositoryLogLevel minimumLogLevel) {
		if (minimumLogLevel == null) {
			return RepositoryLogLevel.getLevels();
		} else {
			return IntStream.rangeClosed(0, minimumLogLevel.getId())
					.mapToObj(RepositoryLogLevel::fromInt)
					.toArray(RepositoryLogLevel[]::new);
		}
	}

	/**
	 * Only the input is uppercased, so "warn" matches WARN. A null or empty name throws before any
	 * lookup.
	 */
	public static RepositoryLogLevel fromString(String levelName) {
		if (StringUtils.isEmpty(levelName)) {
			throw new IllegalArgumentException("Invalid level name: null or zero-length");
		}

		final String value = levelName.toUpperCase();
		return Arrays.stream(RepositoryLogLevel.values())
				.filter(level -> level.levelName.equals(value))
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException(levelName + " is not a valid log level"));
	}

	/**
	 * Scans values() in a line and throws for an id with no matching constant.
	 */
	public static RepositoryLogLevel fromInt(int id) {
		return Arrays.stream(RepositoryLogLevel.values())
				.filter(level -> level.id == id)
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException(id + " is not a valid log level ID"));
	}

}
