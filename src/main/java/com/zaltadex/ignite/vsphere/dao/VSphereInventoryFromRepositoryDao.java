package com.zaltadex.ignite.vsphere.dao;

import com.zaltadex.idc.vsphere.inventory.VirtualMachineIPAddresses;
import com.zaltadex.ignite.vsphere.domain.VSphereCluster;
import com.zaltadex.ignite.vsphere.domain.VSphereDevice;
import com.zaltadex.ignite.vsphere.domain.VSphereEntity;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.ignite.vsphere.domain.VSphereHost;
import com.zaltadex.ignite.vsphere.domain.VSphereIpAddressMap;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.ignite.vsphere.domain.VSphereServerInventory;
import com.zaltadex.ignite.vsphere.domain.VSphereVirtualMachine;
import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface VSphereInventoryFromRepositoryDao extends RepositoryAccessingDao {
    /**
     * Selects which VM attribute filterValue is matched against in getVirtualMachines.
     */
    public enum VirtualMachineFilterType {
        NAME, DOMAIN_NAME, IP
    }

    VSphereServerInventory getServerInventory(final VSphereServer server);

    VSphereVirtualMachine getVirtualMachine(final Long vmId);

    /**
     * maximumResultSize caps the number of VMs returned. visibleVirtualMachinesOnly limits the
     * results to visible VMs.
     */
    List<VSphereVirtualMachine> getVirtualMachines(final boolean visibleVirtualMachinesOnly, final int maximumResultSize, final VirtualMachineFilterType filterType,
            final String filterValue);

    List<VSphereVirtualMachine> getVirtualMachines(final List<Long> vmIds, final boolean orderAsInInput);

    /**
     * A managed object ID is only unique within one vSphere server, so the server ID is part of
     * the lookup.
     */
    Long getEntityIdFromManagedObjectId(Integer vsphereServerId, VSphereEntityType entityType, String managedObjectId);

    VSphereEntity getEntityByManagedObjectId(Integer vsphereServerId, VSphereEntityType entityType, String managedObjectId);

    VSphereEntity getEntityById(VSphereEntityType entityType, Long id);

    VSphereHost getHost(final Long hostId);

    VSphereCluster getCluster(Long clusterId);

    /**
     * Return an array containing the ID and Managed Object ID of the "current" host for the specified virtual machine.
     */
    Object[] getCurrentHostInformation(final Long vmId);

    /**
     * Get the entity name, or unknown if it doesn't have a name or doesn't exist in the repository
     * 
     * @param id
     * @param entityType
     * @return the entity name, or "UNKNOWN" (which will be localized if called on the server; not sure how it appears in the monitor)
     */
    String getEntityName(final Long id, final VSphereEntityType entityType);

    VSphereHost getHostByUUID(String uuid);

    /**
     * The moRefId is scoped to the given vSphere server.
     */
    Long getHostIdByMobjId(final Integer vsphereServerId, final String moRefId);

    /**
     * The UUID lookup is narrowed by server ID, so the same UUID under another server is not
     * matched.
     */
    VSphereVirtualMachine getVirtualMachineByUUID(final String uuid, final Integer vsphereServerId);

    /**
     * Returns the VM ID and its current host ID as a pair, in that order.
     */
    Long[] getVmIdAndCurrentHostIdByMobjId(final Integer vsphereServerId, final String moRefId);

    Long getDatacenterIdByMobjId(Integer vsphereServerId, String moRefValue);

    /**
     * Resolves the current host of each of the given VMs. orderAsInInput returns one entry per
     * given VM, in input order.
     */
    List<VSphereHost> getCurrentHosts(final List<VSphereVirtualMachine> vms, boolean orderAsInInput);

    /**
     * Builds a map of IP addresses to VMs. visibleVirtualMachinesOnly leaves out VMs that are not
     * visible, and enabledServersOnly leaves out VMs of servers that are not enabled.
     */
    VSphereIpAddressMap getIPAddressMap(final boolean visibleVirtualMachinesOnly, final boolean enabledServersOnly);

    /**
     * Keyed by VM ID. The flags restrict the map to monitored VMs and to enabled sensors.
     */
    Map<Long, List<String>> getIPAddressByVMMap(boolean onlyMonitored, boolean enabledSensorsOnly);
    
    /** Retrieves a map of VM UUIDs -> VM IDs (from CONV_VM table). Used to optimize queries based on UUID */
    Map<String, Long> getVirtualMachineIDByUUIDMap(Integer vsphereServerId);
    
    /** Retrieves a map of VM UUIDs -> IP addresses. Used to optimize queries based on UUID*/
    Map<String, VirtualMachineIPAddresses> getIPAddressesbyVirtualMachineUUIDMap(Integer vsphereServerId);
    
    /**
     * Lists the IDs of monitored databases on VMs that belong to the given vSphere server.
     */
    List<Integer> getMonitoredDatabaseIdsForServerId(Integer vsphereServerId);

    /** Returns a map of Database Ids to the VSphere VMs they are running on. */
    Map<Integer, VSphereVirtualMachine> getDatabaseIdsRunningOnVM();

    /**
     * orderBy is the column name to sort by (ascending), passed as a string.
     */
    List<VSphereEntity> getVsphereEntities(List<Long> vsphereIds, String orderBy);

    /**
     * Counts the monitored items running on the given host.
     */
    Integer getMonitoredCountForHostId(Long hostId);

    /**
     * Returns an array of ID sets, not a single set, so callers depend on the meaning of each
     * index.
     */
    Set<Long>[] getHostsMonitoringDatabases();

    /**
     * Get disks
     */
    List<VSphereDevice> getVirtualMachineDiskDevices(Long vmId);

    /**
     * Finds the vSphere server that owns the entity with the given ID and type.
     */
    Integer getServerId(Long id, VSphereEntityType type);

    /** Returns a map of VM UUIDs to linked database names */
    Map<String, List<String>> getLinkedDatabaseByUUIDMap();

    /**
     * Gets the VSphere server name for the vsphere VM with the ID specified
     * 
     * @param vmId Id of the VM we want the VCenter server name for
     * @return The name of the VCenter server the VM belongs to or null
     */
    String getVsphereServerNameByVirtualMachineId(Long vmId);

    /**
     * Gets the VSphere server id for the vsphere VM with the ID specified
     * 
     * @param vmId Id of the VM we want the VCenter server id for
     * @return The id of the VCenter server the VM belongs to or null
     */
    Integer getVsphereServerIdByVirtualMachineId(Long vmId);
}
