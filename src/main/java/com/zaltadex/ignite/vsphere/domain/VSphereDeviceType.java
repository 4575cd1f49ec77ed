/*
 * Typed constants for device kinds, each pairing a description with a flag saying whether the
 * device is entity specific. The constructor is private, so callers use the five constants;
 * because the class is Serializable, equality and hashing go by value rather than by identity.
 */
package com.zaltadex.ignite.vsphere.domain;

import java.io.Serializable;

public class VSphereDeviceType implements Serializable {

	private static final long serialVersionUID = -209201255483013369L;

	public static final VSphereDeviceType CPU  = new VSphereDeviceType("CPU", false);
	// Name of the class is VirtualCPU
	public static final VSphereDeviceType VCPU = new VSphereDeviceType("Virtual CPU", false);
	
	public static final VSphereDeviceType NIC   = new VSphereDeviceType("Physical Network Adaptor", true);
	// Name of the class is VirtualEthernetCard
	public static final VSphereDeviceType VNIC  = new VSphereDeviceType("Virtual Network Adaptor", true);
	// Name of the class is VirtualDisk
	public static final VSphereDeviceType DISK  = new VSphereDeviceType("Disk", false);

	private String  desc;
	private boolean entitySpecific;
	
	private VSphereDeviceType(String description, boolean entitySpecific) {
		this.desc = description;
		this.entitySpecific = entitySpecific;
	}

	public String getDescription() {
		return desc;
	}

	@Override
	public String toString() {
		return desc;
	}

	public boolean isEntitySpecific() {
		return entitySpecific;
	}

	/**
	 * Compares the flag and the description, so a deserialized copy is equal to its constant even
	 * though == would be false.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof VSphereDeviceType)) return false;

		VSphereDeviceType that = (VSphereDeviceType) o;

		if (entitySpecific != that.entitySpecific) return false;
		return desc != null ? desc.equals(that.desc) : that.desc == null;
	}

	@Override
	public int hashCode() {
		// Combines the same two fields equals uses: the description's hash times 31, plus 1 when
		// entity specific.
		int result = desc != null ? desc.hashCode() : 0;
		result = 31 * result + (entitySpecific ? 1 : 0);
		return result;
	}
}
