package com.zaltadex.ignite.vsphere.service;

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
import com.zaltadex.iwc.services.RepositoryAccessingService;

import java.util.List;
import java.util.Map;

/**
 * Provider service for determining the current status of the vCenter inventory
 */
public interface VSphereInventoryService extends RepositoryAccessingService {
    /**
     * Retrieves the inventory of a vSphere server
     * 
     * @param vSphereServer The server from which to return the inventory
     * @return The inventory matching the provided vSphere server
     */
    VSphereServerInventory getInventory(VSphereServer vSphereServer);
    /**
     * Gets the specified virtual machine
     * 
     * @param virtualMachineId The id of the virtual machine to retrieve
     * @return The virtual machine with the provided id, or null if it wasn't
     *         found
     */
    VSphereVirtualMachine getVirtualMachine(Long virtualMachineId);
    /**
     * Gets the list of virtual machines, using the provided filter type
     * and value
     * 
     * @param detailed If true, detailed information about the virtual machine will be gathered.
     * If false, only the basic information will be gathered.
     * @param filterType The type of filter to use to limit the returned VMs
     * @param filterValue The value to use for the filter
     */
    List<VSphereVirtualMachine> getVirtualMachines(
            boolean detailed, int limit,
            VSphereInventoryFromRepositoryDao.VirtualMachineFilterType filterType, String filterValue);
    /**
     * Gets the list of all virtual machines.
     * This includes powered on, off, and suspended VMs.
     * 
     * @param detailed If true, detailed information about the virtual machine will be gathered.
     * If false, only the basic information will be gathered.
     */
    List<VSphereVirtualMachine> getVirtualMachines(boolean detailed, int limit);
    /**
     * Gets the list of all virtual machines with no limit.
     * This includes powered on, off, and suspended VMs.
     * 
     * @param detailed If true, detailed information about the virtual machine will be gathered.
     * If false, only the basic information will be gathered.
     */
    List<VSphereVirtualMachine> getVirtualMachines(boolean detailed);
    /**
     * Gets the list of virtual machines with the given ids.
     * This includes powered on, off, and suspended VMs.
     * 
     * @param ids The ids of the virtual machines to retrieve
     * @param detailed If true, detailed information about the virtual machine will be gathered.
     * If false, only the basic information will be gathered.
     */
    List<VSphereVirtualMachine> getVirtualMachines(List<Long> ids, boolean detailed);
    /**
     * Gets the specified host
     * 
     * @param id The id of the host to retrieve
     * @return The host with the provided id, or null if it wasn't
     *         found
     */
    VSphereHost getHost(Long id);
    /**
     * Gets the specified cluster
     * 
     * @param id The id of the cluster to retrieve
     * @return The cluster with the provided id, or null if it wasn't
     *         found
     */
    VSphereCluster getCluster(Long id);
    /**
     * Gets the host currently running the provided virtual machine
     *
     * @param virtualMachine The virtual machine to query
     * @return The host currently running the provided virtual machine, or null
     *         if none was found
     */
    VSphereHost getCurrentHost(VSphereVirtualMachine virtualMachine);
    /**
     * Gets the id of the host currently running the specified virtual machine.
     * The result is cached; on a cache miss it is looked up in the repository.
     * 
     * @param vmId The id of the VM for which to retrieve the current host ID
     * @return The id of the current host
     */
    Long getCurrentHostId(Long vmId);
    /**
     * Get the current host name for the provided vm
     * 
     * @param vmId The vm to lookup
     * @return The name of the host, or null if the name was not found
     */
    String getCurrentHostName(Long vmId);
    /**
     * Gets the host currently running each of the provided virtual machines
     * 
     * @param virtualMachines The virtual machine to use to lookup host information
     * @param detailed If true, detailed information about the host will be returned.
     * If false, only the basic information will be returned.
     * @return The hosts currently running the provided virtual machines.
     */
    List<VSphereHost> getCurrentHosts(List<VSphereVirtualMachine> virtualMachines, boolean detailed);
    /**
     * Gets a set of objects that include a map for looking up the IP address of
     * a VM using a particular IP address, and the total number of IP addresses
     * for the virtual machine
     * 
     * @param powerOnly If true, only powered on virtual machines will be
     *            included in the map
     * @param detailed If true, detailed information about the virtual machine will be gathered.
     * If false, only the basic information will be gathered.
     * @return HashMap from IP Address to virtual machine ID and the total
     *         number of IP addresses for the virtual machine
     */
    VSphereIpAddressMap getVirtualMachinesByIPAddressMap(boolean powerOnly, boolean detailed);
    /**
     * Provides a map that links all known IP addresses to their respective 
     * virtual machines
     * 
     * @param powerOnly If true, only powered on VMs are included.  If false, all VMs
     * are included.
     * @param detailed If true, detailed information about the virtual machine will be gathered.
     * If false, only the basic information will be gathered.
     * @return The IP address map
     */
    Map<Long, List<String>> getIPAddressByVirtualMachineIdMap(boolean powerOnly, boolean detailed);
    /**
     * Gets the name of the specified VMWare object
     * 
     * @param id The id of the object for which to retrieve the name
     * @param entityType The type of object
     * @return The name of the specified object
     */
    String getEntityName(Long id, VSphereEntityType entityType);
    /**
     * Gets the devices attached to the specified entity
     * 
     * @param entityId The id of the object for which to retrieve devices
     * @param entityType The type of object
     * @return A map from VSphereDeviceType to a list of devices of that type attached
     * to the entity.
     */
    Map<VSphereDeviceType, List<VSphereDevice>> getDevicesForEntity(
            Long entityId, VSphereEntityType entityType);
    /**
     * Given a virtual machine Id, return the name
     * of the vSphere server on which the specified virtual machine
     * resides
     * 
     * @param vmId The id of the virtual machine
     */
    String getVsphereServerNameByVirtualMachineId(Long vmId);
    /**
     * Given a virtual machine Id, return the id of the vSphere server entity
     * on which the specified virtual machine resides
     * 
     * @param vmId The id of the virtual machine 
     */
    Integer getVsphereServerIdByVirtualMachineId(Long vmId);
}
