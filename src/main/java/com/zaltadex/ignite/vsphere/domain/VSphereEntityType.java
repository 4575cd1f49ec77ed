/*
 * Enumerates the kinds of vSphere entity, each with a display description, the vSphere managed
 * object type name, whether metric monitoring applies, and a table name. Each constant registers
 * itself in two lookup maps as it is constructed, and the static lookups read from those maps.
 */
package com.zaltadex.ignite.vsphere.domain;

import com.zaltadex.idc.domain.MonitoredEntityType;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

@XmlEnum
public enum VSphereEntityType {

	@XmlEnumValue("Host")   HOST("Host", "HostSystem", true, "CONV_HOST"),
	@XmlEnumValue("Virtual Machine") VIRTUAL_MACHINE("Virtual Machine", "VirtualMachine", true, "CONV_VM"),

	@XmlEnumValue("Datacenter") DATACENTER("Datacenter", "Datacenter", false, "CONV_DATACENTER"),
	@XmlEnumValue("Cluster")    CLUSTER("Cluster", "ClusterComputeResource", false, "CONV_CLUSTER"),
	@XmlEnumValue("Datastore")  DATASTORE("Datastore", "Datastore", false, "CONV_DATASTORE"),
	@XmlEnumValue("Network")    NETWORK("Network", "Network", false, null);
	
	private static final long serialVersionUID = -1779049429722961350L;
		
	private final String desc;
	private final String managedObjectType;
	private final boolean supportsMetricMonitoring;
	/**
	 * Null for NETWORK.
	 */
	private final String entityTable;
	
	VSphereEntityType(String desc, String managedObjectType, boolean supportsMetricMonitoring, String entityTable) {
		this.desc = desc;
		this.managedObjectType = managedObjectType;
		this.supportsMetricMonitoring = supportsMetricMonitoring;
		this.entityTable = entityTable;
		// The maps live in a nested class so they are initialized before the first constant
		// registers; static fields declared on the enum itself would still be null while its
		// constants are being built.
		VSphereEntityTypeCache.putToMaps(this);
		
	}

	public String getDescription() {
		return desc;
	}
	
	@Override
	public String toString() {
		return this.desc;
	}
	
	public String getEntityTable() {
		return entityTable;
	}
	
	public String getManagedObjectType() {
		return managedObjectType;
	}
	
	public boolean supportsMetricMonitoring() {
		return supportsMetricMonitoring;
	}
	
	/**
	 * Only VIRTUAL_MACHINE and HOST map to a monitored type; every other constant returns null.
	 */
	public MonitoredEntityType getMonitoredEntityType() {
		if (this == VIRTUAL_MACHINE) {
			return MonitoredEntityType.VSPHERE_VM;
		} else if (this == HOST) {
			return MonitoredEntityType.VSPHERE_HOST;
		}
		return null;
	}

	/**
	 * Matches on description, e.g. "Virtual Machine" gives VIRTUAL_MACHINE; unknown text throws
	 * IllegalArgumentException.
	 */
	public static VSphereEntityType fromString(String description) {
		return VSphereEntityTypeCache.fromString(description);
	}
	
	public static VSphereEntityType fromManagedObjectType(String managedObjectType) {
		return VSphereEntityTypeCache.fromManagedObjectType(managedObjectType);
	}
	
	public static VSphereEntityType[] getTypes() {
		return VSphereEntityTypeCache.getTypes();
	}

	private static final class VSphereEntityTypeCache {
		
		private static final Map<String, VSphereEntityType> entityTypeByDescriptionMap = new HashMap<>();
		private static final Map<String, VSphereEntityType> entityTypeByManagedObjectTypeMap = new HashMap<>();
		
		
		static void putToMaps(VSphereEntityType type) {
			entityTypeByDescriptionMap.put(type.getDescription(), type);
			entityTypeByManagedObjectTypeMap.put(type.getManagedObjectType(), type);
		}
		
		static VSphereEntityType fromString(String description) {
			VSphereEntityType found = entityTypeByDescriptionMap.get(description);
			if (found != null) {
				return found;
			} else {
				throw new IllegalArgumentException("Invalid VSphereEntityType [" + description + "]");
			}
		}
		
		/**
		 * Returns null for an unknown type name rather than throwing, unlike fromString.
		 */
		static VSphereEntityType fromManagedObjectType(String managedObjectType) {
			return entityTypeByManagedObjectTypeMap.get(managedObjectType);
		}
		
		/**
		 * The order follows the HashMap, not declaration order, and a new array is built on each
		 * call.
		 */
		static VSphereEntityType[] getTypes() {
			return entityTypeByDescriptionMap.values()
											 .toArray(new VSphereEntityType[0]);
		}
	}
}
