/*
 * License kinds: evaluation, temporary, commercial and expiring commercial.
 */
package com.zaltadex.ignite.license;

public enum LicenseType {

	EVALUATION,
	TEMP,
	COMMERCIAL,
	EXPIRING_COMMERCIAL;

}
