/*
 * Serves vSphere inventory queries by delegating to the repository DAO, with in-memory caches for
 * each VM's current host id, entity names, each VM's server name and each entity's device map. The
 * entity-change and device listener callbacks evict or clear those caches, so later lookups go
 * back to the DAO. getCurrentHostId also seeds the entity-name cache with the host name it
 * fetches. setInventoryDao must be called before use, because every cache miss and every
 * pass-through method calls the DAO.
 */
package com.zaltadex.ignite.vsphere.service;

import com.zaltadex.idc.vsphere.inventory.events.VSphereEntityChangeListener;
import com.zaltadex.idc.vsphere.metrics.listeners.VSphereDeviceListener;
import com.zaltadex.ignite.common.utils.TimeoutHashMap;
import com.zaltadex.ignite.vsphere.dao.VSphereInventoryFromRepositoryDao;
import com.zaltadex.ignite.vsphere.domain.VSphereCluster;
import com.zaltadex.ignite.vsphere.domain.VSphereDevice;
import com.zaltadex.ignite.vsphere.domain.VSphereDeviceType;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.ignite.vsphere.domain.VSphereHost;
import com.zaltadex.ignite.vsphere.domain.VSphereIpAddressMap;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.ignite.vsphere.domain.VSphereServerInventory;
import com.zaltadex.ignite.vsphere.domain.VSphereVirtualMachine;
import com.zaltadex.iwc.core.AbstractRepositoryService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provider service for determining the current status of the vCenter inventory
 */
public class VSphereInventoryServiceImpl extends AbstractRepositoryService
    implements VSphereEntityChangeListener, VSphereDeviceListener, VSphereInventoryService {

    // DAO
    private VSphereInventoryFromRepositoryDao inventoryDao;

    // Current-host caching
    private Map<Long, Long> vmCurrentHostCache =
            new TimeoutHashMap<Long, Long>(4*3600000L, 30*60000L);
    
    // Entity name caching
    private Map<Long, String> entityNameCache =
            new TimeoutHashMap<Long, String>(4*3600000L, 30*60000L);
    
    // Server name caching
    private Map<Long, String> serverNameCache =
            new TimeoutHashMap<Long, String>(4*3600000L, 30*60000L);

    // Device caching
    private Map<Long, Map<VSphereDeviceType, List<VSphereDevice>>> deviceCacheMap =
            new TimeoutHashMap<Long, Map<VSphereDeviceType, List<VSphereDevice>>>(4*3600000L, 30*60000L);

    
    
    // ********************************************************************
    // Initialization
    // ********************************************************************
    public void setInventoryDao(VSphereInventoryFromRepositoryDao inventoryDao) {
        this.inventoryDao = inventoryDao;
    }

    
    // ********************************************************************
    // Inventory Retrieval
    // ********************************************************************
    @Override
    public VSphereServerInventory getInventory(VSphereServer vSphereServer) {
        // The inventory is read from the DAO on every call; none of the caches here are involved.
        return inventoryDao.getServerInventory(vSphereServer);
    }
    
    
    // ********************************************************************
    // Change Listening Methods
    // ********************************************************************
    /**
     * Clears the device cache when datastores have changed
     * 
     * @param entityType The type of vSphere entity
     */
    @Override
    public void entitiesChanged(VSphereEntityType entityType) {
        // Of the type-wide changes, only DATASTORE clears anything; other types leave cached names
        // and host ids in place until they time out or a per-entity change evicts them.
        if (entityType == VSphereEntityType.DATASTORE) {
            deviceCacheMap.clear();
        }
    }
    /**
     * Clears the entity cache for the specified entity
     * 
     * @param entityId The id of the entity that changed
     * @param entityType The type of vSphere entity
     */
    @Override
    public void entityChanged(Long entityId, VSphereEntityType entityType) {
        // The name cache is keyed by id alone, whatever the entity type, so the entry is dropped
        // for every type.
        entityNameCache.remove(entityId);
        if (entityType == VSphereEntityType.VIRTUAL_MACHINE) {
            // Only VM ids are keys in the current-host cache, so other types skip this step.
            vmCurrentHostCache.remove(entityId);
        }
        if (entityType == VSphereEntityType.DATASTORE) {
            // The whole device cache is emptied, not just this id, because cached maps are keyed
            // by owning entity, not by datastore.
            deviceCacheMap.clear();
        }
    }
    /**
     * Clears the device cache
     * 
     * @param device The added device
     */
    @Override
    public void deviceAdded(VSphereDevice device) {
        // Any added device clears every entity's device map, so the next getDevicesForEntity call
        // for any entity reloads from the DAO.
        deviceCacheMap.clear();
    }

    
    // ********************************************************************
    // Individual Inventory Component Retrieval Methods
    // ********************************************************************
    @Override
    public String getEntityName(Long id, VSphereEntityType entityType) {
        // A cached null looks the same as a miss here, so a name the DAO cannot find is queried
        // again on every call.
        String name = entityNameCache.get(id);
        if (name == null) {
            name = inventoryDao.getEntityName(id, entityType);
            entityNameCache.put(id, name);
        }
        return name;
    }
    @Override
    public VSphereHost getCurrentHost(VSphereVirtualMachine virtualMachine) {
        // Uses the host id carried on the VM object rather than the cached lookup in
        // getCurrentHostId; a null id returns null without a DAO call.
        Long hostId = virtualMachine.getCurrentHostId();
        if (hostId != null) {
            return inventoryDao.getHost(hostId);
        }
        
        return null;
    }
    @Override
    public List<VSphereHost> getCurrentHosts(
            List<VSphereVirtualMachine> virtualMachines, boolean gatherAllData) {
        return inventoryDao.getCurrentHosts(virtualMachines, gatherAllData);
    }
    @Override
    public Long getCurrentHostId(Long vmId) {
        // If no current host is listed, this method returns null
        Long hostId = null;

        // See if it's in the cache yet
        if (vmCurrentHostCache.containsKey(vmId)) {
            // Checking containsKey rather than testing for null lets a cached null count as a hit,
            // so a VM with no current host is not re-queried until its entry is evicted.
            hostId = vmCurrentHostCache.get(vmId);
        } else {
            // Need to look it up
            Object[] params = inventoryDao.getCurrentHostInformation(vmId);
            // The DAO returns the host id at index 0 and the host name at index 1; for example
            // {42L, "hostA"} caches 42 for this VM and "hostA" under id 42 in the name cache.
            hostId = (Long) params[0];
            
            // Cache the ID, after which it doesn't matter if the result is null
            // or not
            vmCurrentHostCache.put(vmId, hostId);
            
            // If we found the host ID and its name, put the name into the
            // entity cache
            if (hostId != null) {
                String hostName = (String) params[1];
                if (hostName != null) {
                    // Seeding the name cache here lets getCurrentHostName, which calls
                    // getEntityName right after, answer without a second DAO query.
                    entityNameCache.put(hostId, hostName);
                }
            }
        }

        return hostId;
    }
    @Override
    public String getCurrentHostName(Long vmId) {
        String hostName = null;
        // Both lookups go through their caches, so after a first call for a VM this method usually
        // makes no DAO calls.
        Long currentHostId = this.getCurrentHostId(vmId);
        if (currentHostId != null) {
            hostName = this.getEntityName(currentHostId, VSphereEntityType.HOST);
        }
        return hostName;
    }

    @Override
    public String getVsphereServerNameByVirtualMachineId(Long vmId) {
        Object[] result = null;
        
        // Return the cached name if present
        if (serverNameCache.containsKey(vmId)) {
            return serverNameCache.get(vmId);
        }
        
        String name = inventoryDao.getVsphereServerNameByVirtualMachineId(vmId);
        // Unlike the current-host cache, only non-null names are stored, so a VM whose server name
        // is not found is looked up again on each call.
        if (name != null) {
            serverNameCache.put(vmId, name);
        }
        return name;
    }

    @Override
    public Integer getVsphereServerIdByVirtualMachineId(Long vmId) {
        // Not cached, unlike the server-name lookup; each call goes to the DAO.
        return inventoryDao.getVsphereServerIdByVirtualMachineId(vmId);
    }

    @Override
    public Map<VSphereDeviceType, List<VSphereDevice>> getDevicesForEntity(
            Long entityId, VSphereEntityType entityType) {
        Map<VSphereDeviceType, List<VSphereDevice>> deviceMap =
                this.deviceCacheMap.get(entityId);
        
        // On a miss the map is built: only VIRTUAL_MACHINE entities get a DISK entry, and for any
        // other type an empty map is cached.
        if (deviceMap == null) {
            deviceMap = new HashMap<VSphereDeviceType, List<VSphereDevice>>();
            if (entityType == VSphereEntityType.VIRTUAL_MACHINE) {
                List<VSphereDevice> disks =
                        inventoryDao.getVirtualMachineDiskDevices(entityId);
                if (disks.isEmpty()) {
                    disks = Collections.emptyList();
                }
                deviceMap.put(VSphereDeviceType.DISK, disks);
            }
            // The cache holds an unmodifiable view, but on this miss path the method returns the
            // map it just built, while later hits return the view.
            this.deviceCacheMap.put(entityId, Collections.unmodifiableMap(deviceMap));
        }
        
        return deviceMap;
    }

    @Override
    public VSphereHost getHost(Long id) {
        return inventoryDao.getHost(id);
    }

    @Override
    public VSphereCluster getCluster(Long id) {
        return inventoryDao.getCluster(id);
    }

    @Override
    public VSphereVirtualMachine getVirtualMachine(Long vmId) {
        return inventoryDao.getVirtualMachine(vmId);
    }

    @Override
    public List<VSphereVirtualMachine> getVirtualMachines(
            boolean gatherAllData) {
        // Passes -1 as the limit; the interface describes this overload as having no limit, and
        // the DAO decides how -1 is handled.
        return this.getVirtualMachines(gatherAllData, -1);
    }
    @Override
    public List<VSphereVirtualMachine> getVirtualMachines(
            boolean gatherAllData, int limit) {
        // The boolean-only and limit overloads both reach the four-argument version with null
        // filter type and value; the list-of-ids overload calls a separate DAO method.
        return this.getVirtualMachines(gatherAllData, limit, null, null);
    }
    @Override
    public List<VSphereVirtualMachine> getVirtualMachines(
            boolean gatherAllData, int limit,
            VSphereInventoryFromRepositoryDao.VirtualMachineFilterType filterType, String filterValue) {
        return inventoryDao.getVirtualMachines(gatherAllData, limit, filterType, filterValue);
    }

    @Override
    public List<VSphereVirtualMachine> getVirtualMachines(List<Long> ids,
            boolean gatherAllData) {
        return inventoryDao.getVirtualMachines(ids, gatherAllData);
    }

    
    // ********************************************************************
    // Other Methods
    // ********************************************************************
    @Override
    public VSphereIpAddressMap getVirtualMachinesByIPAddressMap(boolean powerOnly, boolean detailedVm) {
        // IP-address lookups are not cached; each call goes to the DAO with the same flags.
        return inventoryDao.getIPAddressMap(powerOnly, detailedVm);
    }
    @Override
    public Map<Long, List<String>> getIPAddressByVirtualMachineIdMap(boolean powerOnly, boolean detailedVm) {
        return inventoryDao.getIPAddressByVMMap(powerOnly, detailedVm);
    }

}
