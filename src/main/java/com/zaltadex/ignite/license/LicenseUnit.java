/*
 * Units a license is counted in, each with a stable numeric id and a display label. fromUnitId
 * scans the values and returns null for an id with no match, such as 4.
 */
package com.zaltadex.ignite.license;

public enum LicenseUnit {

	CORES(1, "Cores"),
	INSTANCES(2, "Instances"),
	INSTANCE_GROUP(3, "Instance Group");
	
	private final int unitId;
	private final String display;

	private LicenseUnit(int unitId, String display) {
		this.unitId = unitId;
		this.display = display;
	}

	public int getUnitId() {
		return this.unitId;
	}

	public String getDisplay() {
		return this.display;
	}

	public static LicenseUnit fromUnitId(int unitId) {
		for (LicenseUnit unit : LicenseUnit.values()) {
			if (unit.unitId == unitId) {
				return unit;
			}
		}
		return null;
	}
	
}
