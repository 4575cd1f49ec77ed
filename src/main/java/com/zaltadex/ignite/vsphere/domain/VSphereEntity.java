/*
 * Base for vSphere inventory items, holding name, managed object id, server id and the datacenter
 * link, plus flags for monitoring and visibility. Subclasses supply only the entity type, from
 * which the managed object type and the ManagedObjectReference are derived. Identity rests on
 * getIdentityKey: hashCode is computed from it once and cached, so subclasses change identity by
 * overriding that key alone.
 */
package com.zaltadex.ignite.vsphere.domain;

import com.vmware.vim25.ManagedObjectReference;

import java.sql.Timestamp;

public abstract class VSphereEntity {
	
	private Long id;
	private String name;
	private String managedObjectId;
	private Long datacenterId;
	private String datacenterManagedObjectId;
	private Integer serverId;
	private Timestamp lastCleanDate;
	
	/**
	 * Cached result of hashCode; null until the first call.
	 */
	protected Integer hashCode = null;
	private ManagedObjectReference mor;
	/**
	 * Null means monitoring was never set, which isMonitoringEnabled reads as false.
	 */
	private Boolean monitoringEnabled = null;
	private boolean visible = true;
	
	/**
	 * Sets only the datacenter managed object id; id and datacenterId stay null until set.
	 */
	public VSphereEntity(String name, String managedObjectId, String datacenterMobId, Integer serverId) {
		this(name, managedObjectId, serverId);
		this.datacenterManagedObjectId = datacenterMobId;
	}

	/**
	 * Sets the numeric ids; datacenterManagedObjectId stays null.
	 */
	public VSphereEntity(Long id, String name, String managedObjectId, Long datacenterId, Integer serverId) {
		this(name, managedObjectId, serverId);
		this.id = id;
		this.datacenterId = datacenterId;
	}

	private VSphereEntity(String name, String managedObjectId, Integer serverId) {
		this.name = name;
		this.managedObjectId = managedObjectId;
		this.serverId = serverId;
	}
	
	public Long getId() {
		return id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getManagedObjectId() {
		return managedObjectId;
	}
	
	public void setManagedObjectId(String managedObjectId) {
		this.managedObjectId = managedObjectId;
	}
	
	public final String getManagedObjectType() {
		return getEntityType().getManagedObjectType();
	}
	
	public abstract VSphereEntityType getEntityType();

	public void setMonitoringEnabled(boolean monitoringEnabled) {
		this.monitoringEnabled = monitoringEnabled;
	}
	
	public Boolean getMonitoringEnabled() {
		return monitoringEnabled;
	}
	
	public boolean isMonitoringEnabled() {
		return monitoringEnabled != null && monitoringEnabled.booleanValue();
	}
	
	public boolean supportsMetricMonitoring() {
		return getEntityType().supportsMetricMonitoring();
	}
	
	public void setVisible(boolean value) {
		this.visible = value;
	}
	
	public boolean isVisible() {
		return this.visible;
	}
	
	public void setDatacenterId(Long datacenterId) {
		this.datacenterId = datacenterId;
	}
	
	public Long getDatacenterId() {
		return datacenterId;
	}
	
	public String getDatacenterManagedObjectId() {
		return datacenterManagedObjectId;
	}
	
	public Integer getServerId() {
		return serverId;
	}
	
	public Timestamp getLastCleanedDate() {
		return lastCleanDate;
	}
	
	public void setLastCleanDate(Timestamp lastCleanDate) {
		this.lastCleanDate = lastCleanDate;
	}
	
	public ManagedObjectReference getManagedObjectReference() {
		// Built on the first call from the entity type and managed object id and then reused, so a
		// later setManagedObjectId does not change the returned reference.
		if (this.mor == null) {
			this.mor = new ManagedObjectReference();
			this.mor.setType(getManagedObjectType());
			this.mor.setVal(getManagedObjectId());
		}
		return this.mor;
	}

	/**
	 * Final, so every subtype compares by hashCode and identity key, including the host and
	 * virtual machine overrides.
	 */
	@Override
	public final boolean equals(Object o) {
	    try {
	        if (o == null) 
	            return false;
	        
	        // Entities are equal when their hash codes and keys match; non-entities never are
	        VSphereEntity other = (VSphereEntity) o;
	        return (hashCode() == other.hashCode())
	                && getIdentityKey().equals(other.getIdentityKey());
	    } catch (ClassCastException cce) {
	        return false;
	    }
	}

	@Override
	public int hashCode() {
		// Computed once, e.g. serverId 2 and managed object id vm-17 give key 2|vm-17, whose
		// String hash is returned on every later call.
		if (hashCode == null) {
			this.hashCode = getIdentityKey().hashCode();
		}
		return hashCode;
	}

	/**
	 * The key that hashCode and equals are built from; subtypes identified by another id override
	 * it.
	 */
	protected String getIdentityKey() {
		return this.serverId + "|" + this.managedObjectId;
	}
	
	public boolean propertiesEqual(VSphereEntity entity) {
		// Throws IllegalArgumentException when the types differ; otherwise true only if name,
		// managed object id and server id all match. These fields must be non-null on this entity,
		// since equals is called on them.
		if (getEntityType() != entity.getEntityType()) {
			throw new IllegalArgumentException("Entity type must be the same [this=" 
		                + getEntityType() + ", that=" + entity.getEntityType() + "]");
		}
		if (!this.name.equals(entity.name)) {
			return false;
		}
		if (!this.managedObjectId.equals(entity.getManagedObjectId())) {
			return false;
		}
		if (!this.serverId.equals(entity.getServerId())) {
			return false;
		}
		return true;
	}
}
