/*
 * Receives batches of vSphere inventory events per server and decides how to apply them. Each
 * batch is sorted into renames, migrations and other events: migrations go to the migration
 * manager, any other event or a failed migration result triggers a full inventory check, and
 * renames are written directly only when no check is needed. Batches for the same server are
 * handled one at a time under a per-server lock, and a second per-server lock limits inventory
 * checks to one running and at most one waiting. The three collaborators are set through setters
 * and must be present before events arrive.
 */
package com.zaltadex.idc.vsphere.inventory;

import com.zaltadex.idc.vsphere.events.VSphereEventInfo;
import com.zaltadex.idc.vsphere.events.VSphereInventoryEventType;
import com.zaltadex.idc.vsphere.events.listener.VSphereInventoryEventsListener;
import com.zaltadex.idc.vsphere.inventory.dao.repository.VSphereInventoryUpdateDao;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VSphereInventoryEventHandler implements VSphereInventoryEventsListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(VSphereInventoryEventHandler.class);
	private VSphereInventoryManager inventoryManager;
	private VSphereInventoryUpdateDao inventoryUpdateDao;
	private VirtualMachineMigrationManager migrationManager;
	
	/**
	 * One lock per server id, created on first use and never removed; both maps are accessed only
	 * through the synchronized getters, so every thread gets the same lock for a given server.
	 */
	private Map<Integer, ReentrantLock> eventHandlerLockMap = new HashMap<>();
	private Map<Integer, ReentrantLock> inventoryUpdateLockMap = new HashMap<>();
	
	public void setInventoryUpdateDao(VSphereInventoryUpdateDao inventoryUpdateDao){
		this.inventoryUpdateDao = inventoryUpdateDao;
	}
	
	public void setInventoryManager(VSphereInventoryManager inventoryManager) {
		this.inventoryManager = inventoryManager;
	}

	public void setMigrationManager(VirtualMachineMigrationManager migrationManager) {
		this.migrationManager = migrationManager;
	}
	
	private synchronized ReentrantLock getEventHandlerLock(Integer serverId){
		ReentrantLock lock = eventHandlerLockMap.get(serverId);
		if(lock == null){
			lock = new ReentrantLock();
			eventHandlerLockMap.put(serverId, lock);
		}
		return lock;
	}
	
	private synchronized ReentrantLock getInventoryUpdateLock(Integer serverId){
		ReentrantLock lock = inventoryUpdateLockMap.get(serverId);
		if(lock == null){
			lock = new ReentrantLock();
			inventoryUpdateLockMap.put(serverId, lock);
		}
		return lock;
	}

	@Override
	public void handleInventoryEvents(Integer serverId, List<VSphereEventInfo> eventInfos, boolean isReconciling) {
		// Serialises handling for one server while batches for different servers can run in
		// parallel.
		ReentrantLock eventHandlerLock = getEventHandlerLock(serverId);
		eventHandlerLock.lock();
		
		try {
			boolean runInventoryCheck = false;
			Map<Long, VSphereEventInfo> renameEventMap = new HashMap<>();
			List<VSphereEventInfo> migrationEvents = new ArrayList<>();
			
			for(VSphereEventInfo eventInfo : eventInfos) {
				// Once any event has forced a full check, later renames are no longer collected
				// because the check covers them; renames collected earlier stay in the map but are
				// not applied.
				if(!runInventoryCheck && eventInfo.getInventoryEventType() == VSphereInventoryEventType.RENAMED) {
					if(eventInfo.getEntityId() != null && eventInfo.getEntityName() != null){
						// Keyed by entity id, so a later rename of the same entity replaces the
						// earlier one; e.g. entity 7 renamed to "a" then "b" applies only "b".
						renameEventMap.put(eventInfo.getEntityId(), eventInfo);
					}
				} else if(eventInfo.getInventoryEventType() == VSphereInventoryEventType.MIGRATED) {
					migrationEvents.add(eventInfo);
				} else {
					runInventoryCheck = true;
				}
			}
			
			
			// The migration manager is not called for an empty list; when it returns false the
			// migrations could not be applied on their own, so a full check is run instead.
			if(!migrationEvents.isEmpty() && !migrationManager.processMigrationEvents(serverId, migrationEvents)){
				runInventoryCheck = true;
			}
			
			// Reconciling still sends migrations to the manager above but skips both the check and
			// the renames.
			if(isReconciling){
				// Events received while reconciling trigger no further processing.
			} else if(runInventoryCheck) {
				// A full check takes precedence, so collected renames are dropped in favour of it.
				runInventoryCheck(serverId);
			} else if(!renameEventMap.isEmpty()) {
				processRenameEvents(serverId, renameEventMap);
			}
		} catch(Exception e){
			LOGGER.debug("Error processing inventory events for vSphere server [{}]", serverId, e);
		} finally {
			eventHandlerLock.unlock();
		}
	}
	
	private void runInventoryCheck(Integer serverId) {
		ReentrantLock inventoryUpdateLock = getInventoryUpdateLock(serverId);
		
		// If the lock is free the check runs at once; if it is held and nobody is queued this
		// thread waits for it, and if someone is already queued this call returns, since that
		// waiter's check will run after the current one.
		if(!inventoryUpdateLock.tryLock()){
			/*
			 * The inventory update lock is being held. Wait for it only if no other
			 * thread is already queued for it.
			 */
			if(inventoryUpdateLock.getQueueLength() == 0){
				inventoryUpdateLock.lock();
			} else {
				// Another thread is already waiting to run an inventory check, so skip this one.
				return;
			}
		}
		
		try {
			LOGGER.debug("Triggering inventory check for vSphere server [{}] due to events received", serverId);
			inventoryManager.checkInventories(serverId, true, true, true);
		} catch(Exception e){
			LOGGER.debug("Error running inventory check for vSphere server [{}]", serverId, e);
		} finally {
			// Released in finally so a failing check does not leave the server's checks blocked.
			inventoryUpdateLock.unlock();
		}
	}
	
	/**
	 * Applies each rename as its own update, so one failure is logged and the remaining renames
	 * still run.
	 */
	private void processRenameEvents(Integer serverId, Map<Long, VSphereEventInfo> eventInfoMap){
		for(VSphereEventInfo eventInfo : eventInfoMap.values()){
			VSphereEntityType entityType = eventInfo.getEntityType();
			Long entityId = eventInfo.getEntityId();
			String entityName = eventInfo.getEntityName();
			if(entityId != null && entityName != null){
				try {
					inventoryUpdateDao.updateEntityName(entityType, entityId, entityName);
				} catch(Exception e){
					// entityType is dereferenced here, so a rename event without an entity type
					// would throw inside this catch and end the loop.
					LOGGER.debug("Error renaming {} [id={},name={}]", entityType.getDescription(), entityId, entityName, e);
				}
			} else {
				LOGGER.debug("Received vSphere rename event with null parameters [entityType={}, entityId={}, entityName={}]", 
						eventInfo.getEntityType().getDescription(), entityId, entityName);
			}
		}
	}
}
