package com.zaltadex.idc.vsphere.inventory.dao.vsphere;

import com.zaltadex.idc.vsphere.dao.VSphereDao;
import com.zaltadex.idc.vsphere.datasource.VSphereDatasource;
import com.zaltadex.idc.vsphere.inventory.VirtualMachineIPAddresses;
import com.zaltadex.ignite.vsphere.domain.VSphereDatacenter;
import com.zaltadex.ignite.vsphere.domain.VSphereNetwork;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.ignite.vsphere.domain.VSphereServerInventory;

import java.util.Map;

/**
 * Provides access to inventory-related vSphere information from the server
 */
public interface VSphereInventoryFromServerDao extends VSphereDao {
	/** Returns the inventory of a vCenter server.
	 * 
	 * @param vSphereDatasource the datasource properties from which this call will be made.
	 * @param vSphereServer The VSphere Server data object for the vCenter
	 */
	VSphereServerInventory getServerInventory(VSphereDatasource vSphereDatasource, VSphereServer vSphereServer);
		
	/**
	 * Returns all IP addresses for all VMs in the environment.
	 */
	Map<String, VirtualMachineIPAddresses> getVirtualMachineIPAddresses(VSphereDatasource vSphereDatasource);

	/**
	 * Returns the VM networks of the given datacenter
	 */
	VSphereNetwork[] getNetworks(VSphereDatasource vSphereDatasource, VSphereDatacenter vSphereDatacenter);
	
	/**
	 * Gets the name of the server
	 * @param vSphereDatasource The access information for the vSphere Server
	 * @return The name of the vSphere server
	 */
	String getServerName(VSphereDatasource vSphereDatasource);
	
	/**
	 * Gets the version of the server
	 * @param vSphereDatasource The access information for the vSphere Server
	 * @return The version of the vSphere server
	 */
	String getServerVersion(VSphereDatasource vSphereDatasource);
}
