/*
 * Three constants with no fields, methods or other behavior.
 */
package com.zaltadex.ignite.license;

public enum DpaFreePreUpgradeState {

	UPGRADING_FROM_NON_FREE,
	UPGRADING_FROM_RECENT_FREE__GRANT_AUTOEVAL,
	UPGRADING_FROM_LONG_EXPIRED_FREE__NO_AUTOEVAL,
}
