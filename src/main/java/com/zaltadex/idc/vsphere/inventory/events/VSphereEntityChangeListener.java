package com.zaltadex.idc.vsphere.inventory.events;

import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;

/**
 * Callback interface for being notified about changes to vsphere entities.
 * Entities will be delivered a message describing changes to the inventory.
 *
 */
public interface VSphereEntityChangeListener
{
	/**
	 * Notify the listener that an entity changed
	 * @param entityId
	 * @param entityClass
	 */
	public void entityChanged (Long entityId, VSphereEntityType entityClass);
	
	/**
	 * Notify the listener that many entities of the given type changed and
	 * should be re-read
	 * @param entityClass
	 */
	public void entitiesChanged (VSphereEntityType entityClass);
}
