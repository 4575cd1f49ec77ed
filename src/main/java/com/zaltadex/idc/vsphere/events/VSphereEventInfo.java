/*
 * Flattened, mutable record of one vSphere event, built either from an SDK Event or from a
 * VirtualMachineMigration. Each constructor copies the names and managed object ids of the
 * datacenter, host, source host and VM. It then calls initializeFromMetadata to apply the matching
 * metadata: handler type, inventory type, entity type and description templates. The tags in those
 * templates are expanded by EventMessageConverter with this object as context. Entity ids are
 * filled through setters. getEntityId and getEntityName pick a field by entityType, and the two
 * requires methods tell whether a VM event also needs host-level records.
 */
package com.zaltadex.idc.vsphere.events;

import com.zaltadex.idc.vsphere.inventory.VirtualMachineMigration;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.vmware.vim25.DasHostFailedEvent;
import com.vmware.vim25.Event;
import com.vmware.vim25.VmMigratedEvent;
import com.vmware.vim25.VmRelocatedEvent;
import com.vmware.vim25.VmRenamedEvent;
import com.vmware.vim25.VmRestartedOnAlternateHostEvent;

import java.util.Calendar;

public class VSphereEventInfo {

	/**
	 * Taken from the SDK event key; it stays 0 for records built from a migration.
	 */
	private int eventId;
	/**
	 * Simple class name of the SDK event, or the caller-supplied type for migrations.
	 */
	private String vsphereEventType;

	protected String datacenterName;
	/**
	 * Each MobjId field holds the get_value() of the matching managed object reference.
	 */
	protected String datacenterMobjId;
	protected String hostName;
	protected String hostMobjId;
	protected String sourceHostName;
	protected String sourceHostMobjId;
	protected String vmName;
	/**
	 * Set only for VmRenamedEvent.
	 */
	protected String oldVmName;
	protected String vmMobjId;
	protected String vsphereEventMessage;
	/**
	 * Holds the Calendar returned by getCreatedTime without copying it; the factory later shifts
	 * it by the server clock offset.
	 */
	protected Calendar created;
	protected VSphereEventHandlerType eventHandlerType;
	protected VSphereInventoryEventType inventoryEventType;
	protected VSphereEntityType entityType;
	protected String vmDescription;
	protected String sourceHostDescription;
	protected String destinationHostDescription;
	/**
	 * Entity ids start null. The migration constructor sets the VM, host and source host ids; the
	 * others come only from setters.
	 */
	protected Long datacenterEntityId;
	protected Long hostEntityId;
	protected Long sourceHostEntityId;
	protected Long vmEntityId;
	private boolean ignoreEvent = false;
	/**
	 * Only stored and returned by this class.
	 */
	private int maxDescriptionLength;

	public VSphereEventInfo(Event event, VSphereEventMetadata metadata, int maxDescriptionLength) {
		this.maxDescriptionLength = maxDescriptionLength;
		this.eventId = event.getKey();
		this.vsphereEventType = event.getClass().getSimpleName();
		this.created = event.getCreatedTime();
		this.vsphereEventMessage = event.getFullFormattedMessage();
		// Datacenter, host and VM parts are optional on an event, and each is copied only when
		// present.
		if (event.getDatacenter() != null) {
			this.datacenterName = event.getDatacenter().getName();
			this.datacenterMobjId = event.getDatacenter().getDatacenter().get_value();
		}
		if (event.getHost() != null) {
			this.hostName = event.getHost().getName();
			this.hostMobjId = event.getHost().getHost().get_value();
		}
		else if (event instanceof DasHostFailedEvent) {
			// When the event has no host of its own but is a host failure event, the failed host
			// fills the host fields.
			DasHostFailedEvent failEvent = (DasHostFailedEvent) event;
			this.hostName = failEvent.getFailedHost().getName();
			this.hostMobjId = failEvent.getFailedHost().getHost().get_value();
		}
		// Relocated, migrated and restarted-on-alternate-host events each copy where the VM came
		// from into the source host fields.
		if (event instanceof VmRelocatedEvent) {
			VmRelocatedEvent vmRelocated = (VmRelocatedEvent) event;
			sourceHostName = vmRelocated.getSourceHost().getName();
			sourceHostMobjId = vmRelocated.getSourceHost().getHost().get_value();
		}
		else if (event instanceof VmMigratedEvent) {
			VmMigratedEvent vmMigrated = (VmMigratedEvent) event;
			sourceHostName = vmMigrated.getSourceHost().getName();
			sourceHostMobjId = vmMigrated.getSourceHost().getHost().get_value();
		}
		else if (event instanceof VmRestartedOnAlternateHostEvent) {
			VmRestartedOnAlternateHostEvent vmRelocated = (VmRestartedOnAlternateHostEvent) event;
			sourceHostName = vmRelocated.getSourceHost().getName();
			sourceHostMobjId = vmRelocated.getSourceHost().getHost().get_value();
		}
		if (event.getVm() != null) {
			this.vmName = event.getVm().getName();
			this.vmMobjId = event.getVm().getVm().get_value();
		}
		// Runs after the VM block so the new name overrides the name taken from event.getVm(); the
		// previous name goes to oldVmName.
		if (event instanceof VmRenamedEvent) {
			VmRenamedEvent vmRenamedEvent = (VmRenamedEvent) event;
			this.vmName = ((VmRenamedEvent) event).getNewName();
			this.oldVmName = vmRenamedEvent.getOldName();
		}

		// Must come last. The same-host relocation rule clears source host fields that must
		// already be set, and tag expansion reads this object's filled fields.
		initializeFromMetadata(metadata, event);
	}

	public VSphereEventInfo(VirtualMachineMigration migration, VSphereEventMetadata metadata,
			String vsphereEventType, int maxDescriptionLength) {
		this.maxDescriptionLength = maxDescriptionLength;
		this.vsphereEventType = vsphereEventType;
		// A migration has no SDK timestamp, so creation time is the current local time and no
		// clock offset is applied.
		this.created = Calendar.getInstance();
		// Example: VM web01 going from hostA to hostB gives "VM web01 moved from host hostA to
		// hostB".
		this.vsphereEventMessage = "VM " + migration.getVmName() + " moved from host "
				+ migration.getSourceHostName() + " to " + migration.getDestinationHostName();
		// The destination fills the host fields and the source fills the source host fields,
		// matching the layout of the SDK-built path.
		this.hostMobjId = migration.getDestinationHostMobjId();
		this.hostName = migration.getDestinationHostName();
		this.sourceHostMobjId = migration.getSourceHostMobjId();
		this.sourceHostName = migration.getSourceHostName();
		this.vmName = migration.getVmName();
		this.vmMobjId = migration.getVmMobjId();
		this.setVmEntityId(migration.getVmId());
		this.setHostEntityId(migration.getDestinationHostId());
		this.setSourceHostEntityId(migration.getSourceHostId());
		// A null event means the same-host relocation rule cannot match, and tag expansion
		// receives a null event.
		initializeFromMetadata(metadata, null);
	}

	/**
	 * Copies the classification and description templates from metadata, rewrites same-host
	 * relocations, then expands tags in each non-empty description.
	 */
	private void initializeFromMetadata(VSphereEventMetadata metadata, Event event) {
		eventHandlerType = metadata.getVsphereEventHandlerType();
		inventoryEventType = metadata.getVsphereInventoryEventType();
		entityType = metadata.getVsphereEntityType();
		vmDescription = metadata.getVmDescription();
		sourceHostDescription = metadata.getSourceHostDescription();
		destinationHostDescription = metadata.getDestinationHostDescription();

		/*
		 * Special code to handle VM relocations that stay on the same host.
		 */
		if (event instanceof VmRelocatedEvent) {
			if (inventoryEventType == VSphereInventoryEventType.MIGRATED) {
				// A relocation marked MIGRATED whose destination and source host names are equal
				// is not a host move. Its source host data and description are dropped, a
				// non-empty custom description replaces both the VM and destination descriptions,
				// and the inventory type becomes UNKNOWN.
				if (event.getHost().getName()
						.equals(((VmRelocatedEvent) event).getSourceHost().getName())) {
					sourceHostDescription = null;
					sourceHostName = null;
					sourceHostMobjId = null;
					if (!StringUtils.isEmpty(metadata.getCustomDescription())) {
						vmDescription = metadata.getCustomDescription();
						destinationHostDescription = metadata.getCustomDescription();
					}
					inventoryEventType = VSphereInventoryEventType.UNKNOWN;
				}
			}
		}

		EventMessageConverter converter = new EventMessageConverter();
		// Descriptions that are empty in metadata or were cleared above are skipped and stay as
		// they are.
		if (StringUtils.isNotEmpty(vmDescription)) {
			// The converter sees this object's current fields, so on the same-host path the source
			// host fields are already null here.
			vmDescription = converter.convertMessageTags(vmDescription, event, this);
		}
		if (StringUtils.isNotEmpty(sourceHostDescription)) {
			sourceHostDescription = converter.convertMessageTags(sourceHostDescription, event,
					this);
		}
		if (StringUtils.isNotEmpty(destinationHostDescription)) {
			destinationHostDescription = converter.convertMessageTags(destinationHostDescription,
					event, this);
		}
	}

	public int getMaxDescriptionLength() {
		return maxDescriptionLength;
	}

	public int getVsphereEventId() {
		return eventId;
	}

	public String getVsphereEventType() {
		return vsphereEventType;
	}

	public Long getEntityId() {
		// Any entity type other than VM, host or datacenter, including null, gives null.
		if (entityType == VSphereEntityType.VIRTUAL_MACHINE) {
			return vmEntityId;
		}
		else if (entityType == VSphereEntityType.HOST) {
			return hostEntityId;
		}
		else if (entityType == VSphereEntityType.DATACENTER) {
			return datacenterEntityId;
		}

		return null;
	}

	public String getEntityName() {
		// A datacenter-type event yields null here even though datacenterName may be set, since
		// only VM and host are mapped.
		if (entityType == VSphereEntityType.VIRTUAL_MACHINE) {
			return vmName;
		}
		else if (entityType == VSphereEntityType.HOST) {
			return hostName;
		}

		return null;
	}

	public String getDatacenterName() {
		return datacenterName;
	}

	public String getDatacenterMobjId() {
		return datacenterMobjId;
	}

	public String getHostName() {
		return hostName;
	}

	public String getHostMobjId() {
		return hostMobjId;
	}

	public void setHostMobjId(String hostMobjId) {
		this.hostMobjId = hostMobjId;
	}

	public String getVmName() {
		return vmName;
	}

	public String getOldVmName() {
		return oldVmName;
	}

	public String getVmMobjId() {
		return vmMobjId;
	}

	public String getVsphereEventMessage() {
		return vsphereEventMessage;
	}

	public Calendar getCreated() {
		return created;
	}

	public VSphereEventHandlerType getEventHandlerType() {
		return eventHandlerType;
	}

	public void setEventHandlerType(VSphereEventHandlerType eventHandlerType) {
		this.eventHandlerType = eventHandlerType;
	}

	public VSphereInventoryEventType getInventoryEventType() {
		return inventoryEventType;
	}

	public void setInventoryEventType(VSphereInventoryEventType inventoryEventType) {
		this.inventoryEventType = inventoryEventType;
	}

	public VSphereEntityType getEntityType() {
		return entityType;
	}

	public void setEntityType(VSphereEntityType entityType) {
		this.entityType = entityType;
	}

	public String getVmDescription() {
		return vmDescription;
	}

	public void setVmDescription(String vmDescription) {
		this.vmDescription = vmDescription;
	}

	public String getSourceHostDescription() {
		return sourceHostDescription;
	}

	public void setSourceHostDescription(String sourceHostDescription) {
		this.sourceHostDescription = sourceHostDescription;
	}

	public String getDestinationHostDescription() {
		return destinationHostDescription;
	}

	public void setDestinationHostDescription(String destinationHostDescription) {
		this.destinationHostDescription = destinationHostDescription;
	}

	public String getSourceHostName() {
		return sourceHostName;
	}

	public void setSourceHostName(String sourceHostName) {
		this.sourceHostName = sourceHostName;
	}

	public String getSourceHostMobjId() {
		return sourceHostMobjId;
	}

	public void setSourceHostMobjId(String sourceHostMobjId) {
		this.sourceHostMobjId = sourceHostMobjId;
	}

	public Long getDatacenterEntityId() {
		return datacenterEntityId;
	}

	public void setDatacenterEntityId(Long datacenterEntityId) {
		this.datacenterEntityId = datacenterEntityId;
	}

	public Long getHostEntityId() {
		return hostEntityId;
	}

	public void setHostEntityId(Long hostEntityId) {
		this.hostEntityId = hostEntityId;
	}

	public Long getSourceHostEntityId() {
		return sourceHostEntityId;
	}

	public void setSourceHostEntityId(Long sourceHostEntityId) {
		this.sourceHostEntityId = sourceHostEntityId;
	}

	public Long getVmEntityId() {
		return vmEntityId;
	}

	public void setVmEntityId(Long vmEntityId) {
		this.vmEntityId = vmEntityId;
	}

	public boolean requiresDestinationHostEvent() {
		// True only for VM events whose destination description is still non-empty after metadata
		// and tag expansion.
		if (entityType == VSphereEntityType.VIRTUAL_MACHINE
				&& StringUtils.isNotEmpty(getDestinationHostDescription())) {
			return true;
		}
		else {
			return false;
		}
	}

	public boolean requiresSourceHostEvent() {
		// Example: a same-host relocation with VM entity type has its source description nulled,
		// so this returns false.
		if (entityType == VSphereEntityType.VIRTUAL_MACHINE
				&& StringUtils.isNotEmpty(getSourceHostDescription())) {
			return true;
		}
		else {
			return false;
		}
	}

	public boolean getIgnoreEvent() {
		return ignoreEvent;
	}

	public void setIgnoreEvent(boolean ignoreEvent) {
		this.ignoreEvent = ignoreEvent;
	}

	@Override
	public String toString() {
		// Calls created.getTime(), so a null creation time throws here.
		return getClass().getSimpleName() + " [eventId=" + eventId + ", vsphereEventType="
				+ vsphereEventType + ", entityType=" + entityType + ", eventHandlerType="
				+ eventHandlerType + ", datacenterMobjId=" + datacenterMobjId
				+ ", datacenterName=" + datacenterName + ", vmMobjId=" + vmMobjId + ", vmName="
				+ vmName + ", vmDescription=" + vmDescription + ", hostMobjId=" + hostMobjId
				+ ", hostName=" + hostName + ", created=" + created.getTime()
				+ ", destinationHostDescription=" + destinationHostDescription + ", entityType="
				+ ", sourceHostDescription=" + sourceHostDescription + ", vsphereEventMessage="
				+ vsphereEventMessage + ", datacenterEntityId=" + datacenterEntityId
				+ ", hostEntityId=" + hostEntityId + ", sourceHostEntityId=" + sourceHostEntityId
				+ ", vmEntityId=" + vmEntityId + ", ignoreEvent=" + ignoreEvent + "]";
	}

}
