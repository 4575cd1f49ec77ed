package com.zaltadex.ignite.vsphere.domain;

import com.zaltadex.ignite.common.utils.StringUtils;

/**
 * The type of VMWare server that is being worked with: a vCenter Server or a standalone ESX
 * server.
 */
public enum VSphereServerType {
	VCENTER(0, "vCenter Server", "VCENTER"),
	ESX(1, "ESX", "ESX");

	private final int id;
	private final String desc;
	private final String key;

	VSphereServerType(int id, String desc, String key) {
		this.id = id;
		this.desc = desc;
		this.key = key;
	}

	/**
	 * Returns the type ID.
	 * 
	 * @return The type ID
	 */
	public int getId() {
		return this.id;
	}

	/**
	 * Returns the type description.
	 * 
	 * @return The type description
	 */
	public String getDescription() {
		return this.desc;
	}

	@Override
	public String toString() {
		return this.desc;
	}

	/**
	 * Returns the type's key string.
	 * 
	 * @return The type's key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Returns the {@link VSphereServerType} object whose key is specified.
	 * 
	 * @param key The string representing the server type's key
	 * @return The server type object (else null if not found)
	 */
	public static VSphereServerType fromKey(String key) {
		// Case is ignored, so "esx" and "Esx" both map to ESX; null or an unknown key returns
		// null.
		if (VCENTER.key.equalsIgnoreCase(key)) {
			return VCENTER;
		} else if (ESX.key.equalsIgnoreCase(key)) {
			return ESX;
		} else {
			return null;
		}
	}

	/**
	 * Returns the VSphereServerType based on the About Info Name string.
	 * 
	 * @param aboutInfoName The string representing the server's About Info Name
	 * @return The VSphereServerType object
	 */
	public static VSphereServerType fromAboutInfoName(String aboutInfoName) {
		// Matches on the description "ESX" occurring anywhere in the name; any name without it,
		// including other products, falls back to VCENTER.
		if (StringUtils.stringContains(aboutInfoName, ESX.getDescription())) {
			return ESX;
		}
		// VCENTER by default for other cases like Virtual Center, etc
		else {
			return VCENTER;
		}
	}
}
