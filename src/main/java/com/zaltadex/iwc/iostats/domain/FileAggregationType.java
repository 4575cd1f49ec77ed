package com.zaltadex.iwc.iostats.domain;

/**
 * Scope over which file data is aggregated
 */
public enum FileAggregationType {
	/**
	 * Compares a file with other files on its drive or in its instance.
	 */
	ON_DRIVE,
	IN_INSTANCE
}
