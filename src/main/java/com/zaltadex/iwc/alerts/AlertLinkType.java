/*
 * Alert link kinds, each stored under a one-letter key.
 */
package com.zaltadex.iwc.alerts;

import java.util.Arrays;

/**
 * State of alert link type
 */
public enum AlertLinkType {
	EXPLICIT("E"), // Alert is linked explicitly
	GROUP("G"),
	RULE("R");

	private final String key;

	private AlertLinkType(final String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Matches the trimmed key case-insensitively, so " g " gives GROUP. A null key or a key with
	 * no match throws IllegalArgumentException.
	 */
	public static AlertLinkType getEnumByKey(final String key) {
		return Arrays.stream( AlertLinkType.values())
				 .filter( alt -> alt.getKey().equalsIgnoreCase( key != null ? key.trim() : null) )
				 .findFirst()
				 .orElseThrow( () -> new IllegalArgumentException("Invalid AlertLinkType name [" + key + "]"));
	}
}
