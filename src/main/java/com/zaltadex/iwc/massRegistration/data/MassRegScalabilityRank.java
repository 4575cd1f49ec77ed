/*
 * Maps a count to one of five ranks with inclusive upper limits.
 */
package com.zaltadex.iwc.massRegistration.data;

public enum MassRegScalabilityRank {
	ONE(75),
	TWO(150),
	THREE(200),
	FOUR(250),
	FIVE(1000);

	private final int databaseLimit;

	private MassRegScalabilityRank(int databaseLimit) {
		this.databaseLimit = databaseLimit;
	}

	/**
	 * The ranks are checked in ascending order. For example, 75 gives ONE, 76 gives TWO, and any
	 * count above 250, even one above 1000, gives FIVE.
	 */
	public static MassRegScalabilityRank getScalabilityRank(int dtus) {
		if (dtus <= ONE.databaseLimit) {
			return ONE;
		} else if (dtus <= TWO.databaseLimit) {
			return TWO;
		} else if (dtus <= THREE.databaseLimit) {
			return THREE;
		} else if (dtus <= FOUR.databaseLimit) {
			return FOUR;
		} else {
			return FIVE;
		}
	}
}
