/*
 * Three license levels with integer ids 0 to 2; toInt and getId return the same id.
 */
package com.zaltadex.ignite.license;

import java.util.Arrays;
import java.util.function.Predicate;

/**
 * Nivel de licenciamiento.
 */
public enum LicenseLevel {

	NONE		(0),

	LIMITED  	(1),

	FULL        (2),
	;

	private final int id;

	private LicenseLevel(int id) {
	    this.id = id;
    }

	public int toInt(){
		return this.id;
	}

	/**
	 * @return El Id numérico del LicenseLevel.
	 */
	public int getId() {
	    return id;
    }
	
	public static LicenseLevel fromId(int id) {
		// Scans values() in order; an id with no match, such as 3 or -1, throws
		// IllegalArgumentException.
		Predicate<LicenseLevel> predicate = licenseLevelInList -> licenseLevelInList.id == id;
		return Arrays.stream(LicenseLevel.values()).filter(predicate).findFirst()
			    .orElseThrow(() -> new IllegalArgumentException("Invalid LicenseLevel ID [" + id + "]"));
	}

}
