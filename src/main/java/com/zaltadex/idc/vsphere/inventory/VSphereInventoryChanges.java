/*
 * Collects the inventory differences found for one vSphere server so they can be applied together:
 * entities to create, update or delete grouped by entity type, datastore-to-host, datastore-to-VM
 * and datastore-to-device mappings, VM migrations and servers to delete. Callers fill it with the
 * add methods and then read it through getters that return unmodifiable views over the live
 * collections. changesExist is raised by entity and datastore adds only, so migrations and server
 * deletions alone leave it false.
 */
package com.zaltadex.idc.vsphere.inventory;

import com.zaltadex.ignite.vsphere.domain.VSphereEntity;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.ignite.vsphere.domain.VSphereHost;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.ignite.vsphere.domain.VSphereVirtualMachine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VSphereInventoryChanges {
	private VSphereServer server;
	/**
	 * Set only by markAsNewInventory and never cleared.
	 */
	private boolean newInventory;
	/**
	 * Set by addEntityToList and the three datastore adds; addVirtualMachineMigration and
	 * addServerToDelete leave it unchanged.
	 */
	private boolean changesExist;
	private List<VSphereServer> serversToDelete = new ArrayList<>();
	/**
	 * Each list keeps entities in the order added, and adding the same entity twice stores it
	 * twice.
	 */
	private Map<VSphereEntityType, List<VSphereEntity>> entitiesToUpdate = new HashMap<>();
	private Map<VSphereEntityType, List<VSphereEntity>> entitiesToCreate = new HashMap<>();
	private Map<VSphereEntityType, List<VSphereEntity>> entitiesToDelete = new HashMap<>();
	private List<VirtualMachineMigration> vmMigrations = new ArrayList<>();
	/**
	 * Keyed by datastore managed object id; a second add for the same id replaces the earlier list.
	 */
	private Map<String, List<VSphereHost>> datastoreHostMap = new HashMap<>();
	/**
	 * Keyed and replaced the same way as the host map; the VM and device maps are filled
	 * independently, so one datastore id may appear in any subset of the three.
	 */
	private Map<String, List<VSphereVirtualMachine>> datastoreVMMap = new HashMap<>();
	private Map<String, List<String>> datastoreDeviceMap = new HashMap<>();
	
	public VSphereInventoryChanges(VSphereServer server){
		this.server = server;
	}
	
	public VSphereServer getServer(){
		return server;
	}
	
	public void markAsNewInventory(){
		newInventory = true;
	}
	
	public boolean isNewInventory(){
		return newInventory;
	}
	
	public boolean getChangesExist(){
		return changesExist;
	}
	
	public void addVirtualMachineMigration(VirtualMachineMigration vm){
		vmMigrations.add(vm);
	}
	
	public List<VirtualMachineMigration> getVirtualMachineMigrations(){
		return vmMigrations;
	}

	public void addServerToDelete(VSphereServer server) {
		serversToDelete.add(server);
	}

	public void addEntityForUpdate(VSphereEntity entity) {
		addEntityToList(entitiesToUpdate, entity);
	}

	public void addEntityForCreate(VSphereEntity entity) {
		addEntityToList(entitiesToCreate, entity);
	}

	public void addEntityForDelete(VSphereEntity entity) {
		addEntityToList(entitiesToDelete, entity);
	}
	
	/**
	 * Groups by entity type, creating the list on first use; e.g. two entities of one type and one
	 * of another give two keys with lists of size 2 and 1. The entity must be non-null because its
	 * type is read.
	 */
	private void addEntityToList(Map<VSphereEntityType, List<VSphereEntity>> entityMap, VSphereEntity entity){
		changesExist = true;
		List<VSphereEntity> entities = entityMap.get(entity.getEntityType());
		if(entities == null){
			entities = new ArrayList<>();
			entityMap.put(entity.getEntityType(), entities);
		}
		
		entities.add(entity);
	}
	
	/**
	 * The caller's list is stored as given, so later changes to it show through the getters.
	 */
	public void addDatastoreHosts(String datastoreMobjId, List<VSphereHost> hosts){
		changesExist = true;
		datastoreHostMap.put(datastoreMobjId, hosts);
	}
	
	public void addDatastoreVirtualMachines(String datastoreMobjId, List<VSphereVirtualMachine> virtualMachines){
		changesExist = true;
		datastoreVMMap.put(datastoreMobjId, virtualMachines);
	}
	
	public void addDatastoreDevices(String datastoreMobjId, List<String> devices){
		changesExist = true;
		datastoreDeviceMap.put(datastoreMobjId, devices);
	}
	
	/**
	 * The views block changes to the outer collection only; the lists inside the entity and
	 * datastore maps are the same mutable lists held here.
	 */
	public List<VSphereServer> getServersToDelete(){
		return Collections.unmodifiableList(serversToDelete);
	}
	
	public Map<VSphereEntityType, List<VSphereEntity>> getEntitiesToUpdate(){
		return Collections.unmodifiableMap(entitiesToUpdate);
	}
	
	public Map<VSphereEntityType, List<VSphereEntity>> getEntitiesToCreate(){
		return Collections.unmodifiableMap(entitiesToCreate);
	}
	
	public Map<VSphereEntityType, List<VSphereEntity>> getEntitiesToDelete(){
		return Collections.unmodifiableMap(entitiesToDelete);
	}
	
	public Map<String, List<VSphereHost>> getDatastoreHostMappings(){
		return Collections.unmodifiableMap(datastoreHostMap);
	}
	
	public Map<String, List<VSphereVirtualMachine>> getDatastoreVirtualMachineMappings(){
		return Collections.unmodifiableMap(datastoreVMMap);
	}
	
	public Map<String, List<String>> getDatastoreDevices(){
		return Collections.unmodifiableMap(datastoreDeviceMap);
	}
	
	/**
	 * Looks only at the datastore maps, so it can be true while entity maps are empty; e.g. a
	 * single addDatastoreDevices call makes it true.
	 */
	public boolean getDatastoreMappingChangesExist(){
		return !(datastoreHostMap.isEmpty() && datastoreVMMap.isEmpty() && datastoreDeviceMap.isEmpty());
	}
}
