package com.zaltadex.idc.vsphere.inventory.dao.vsphere;

import com.zaltadex.idc.vsphere.dao.VSphereDao;
import com.zaltadex.idc.vsphere.datasource.VSphereDatasource;
import com.zaltadex.ignite.vsphere.domain.VSphereCluster;
import com.zaltadex.ignite.vsphere.domain.VSphereDatacenter;
import com.zaltadex.ignite.vsphere.domain.VSphereDatastore;
import com.zaltadex.ignite.vsphere.domain.VSphereEntity;
import com.zaltadex.ignite.vsphere.domain.VSphereHost;
import com.zaltadex.ignite.vsphere.domain.VSphereNetwork;
import com.zaltadex.ignite.vsphere.domain.VSphereVirtualMachine;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereClusterConfiguration;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereClusterInventory;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereDatacenterConfiguration;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereDatastoreConfiguration;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereEntityConfiguration;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereEntityConfigurationParameter;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereHostConfiguration;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereHostInventory;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereNetworkConfiguration;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereVirtualMachineConfiguration;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereVirtualMachinePowerState;

import java.util.List;
import java.util.Map;

/**
 * DAO that can provide a snapshot of the configuration of various vSphere configurable entities.
 */
public interface VSphereConfigurationInformationDao extends VSphereDao {
	/**
	 * Gets the power state of the given VM
	 * @param vSphereDatasource The access information to the server where the VM is located.
	 * @param vSphereVirtualMachine The VM to be queried.
	 * @return The VM's current power state
	 */
	VSphereVirtualMachinePowerState getVirtualMachinePowerState(VSphereDatasource vSphereDatasource,
			VSphereVirtualMachine vSphereVirtualMachine);

	/**
	 * Gets the configuration of the given VM's configurable attributes
	 * @param vSphereDatasource The access information to the server where the VM is located.
	 * @param vSphereVirtualMachine The VM to be queried.
	 * @return The current configuration values of the VM
	 */
	VSphereVirtualMachineConfiguration getVirtualMachineConfiguration(VSphereDatasource vSphereDatasource, VSphereVirtualMachine vSphereVirtualMachine);	
	/**
	 * Gets the configuration of the given Host's configurable attributes
	 * @param vSphereDatasource The access information to the server where the Host is located.
	 * @param vSphereHost The Host to be queried.
	 * @return The current configuration values of the Host
	 */
	VSphereHostConfiguration getHostConfiguration(VSphereDatasource vSphereDatasource, VSphereHost vSphereHost);

	/**
	 * Gets the configuration of the given Cluster's configurable attributes
	 * @param vSphereDatasource The access information to the server where the Cluster is located.
	 * @param vSphereCluster The Cluster to be queried.
	 * @return The current configuration values of the Cluster
	 */
	VSphereClusterConfiguration getClusterConfiguration(VSphereDatasource vSphereDatasource, VSphereCluster vSphereCluster);

	/**
	 * Gets the configuration of the given Datacenter's configurable attributes
	 * @param vSphereDatasource The access information to the server where the Datacenter is located.
	 * @param vSphereDatacenter The Datacenter to be queried.
	 * @return The current configuration values of the Datacenter
	 */
	VSphereDatacenterConfiguration getDatacenterConfiguration(VSphereDatasource vSphereDatasource, VSphereDatacenter vSphereDatacenter);

	/**
	 * Gets the configuration of the given Datastore's configurable attributes
	 * @param vSphereDatasource The access information to the server where the Datastore is located.
	 * @param vSphereDatastore The Datastore to be queried.
	 * @return The current configuration values of the Datastore
	 */
	VSphereDatastoreConfiguration getDatastoreConfiguration(VSphereDatasource vSphereDatasource, VSphereDatastore vSphereDatastore);

	/**
	 * Gets the configuration of the given Network's configurable attributes
	 * @param vSphereDatasource The access information to the server where the Network is located.
	 * @param vSphereNetwork The Network to be queried.
	 * @return The current configuration values of the Network
	 */
	VSphereNetworkConfiguration getNetworkConfiguration(VSphereDatasource vSphereDatasource, VSphereNetwork vSphereNetwork);

	/**
	 * Gets the configuration of the given Entity's configurable attributes
	 * @param vSphereDatasource The access information to the server where the Entity is located.
	 * @param vSphereEntity The Entity to be queried.
	 * @return The current configuration values of the Entity
	 */
	VSphereEntityConfiguration getEntityConfiguration(VSphereDatasource vSphereDatasource, VSphereEntity vSphereEntity);

	/**
	 * Gets the inventory-related configuration of the given Cluster's configurable attributes
	 * @param vSphereDatasource The access information to the server where the Cluster is located.
	 * @param vSphereCluster The Cluster to be queried.
	 * @return The current configuration values of the Cluster
	 */
	VSphereClusterInventory getClusterInventoryConfiguration(VSphereDatasource vSphereDatasource, VSphereCluster vSphereCluster);

	/**
	 * Gets the inventory-related configuration of the given Host's configurable attributes
	 * @param vSphereDatasource The access information to the server where the Host is located.
	 * @param vSphereHost The Host to be queried.
	 * @return The current configuration values of the Host
	 */
	VSphereHostInventory getHostInventoryConfiguration(VSphereDatasource vSphereDatasource, VSphereHost vSphereHost);

	/**
	 * Gets the current configuration of all the datastores linked with the given VM.
	 * @param vSphereDatasource The access information to the server where the VM is located.
	 * @param vSphereVirtualMachine The VM to be queried.
	 * @return The current configuration values of all linked datastores
	 */
	Map<String,List<VSphereEntityConfigurationParameter>> getDatastoreConfigurationsForVirtualMachine(VSphereDatasource vSphereDatasource, VSphereVirtualMachine vSphereVirtualMachine);

	/**
	 * Gets the current configuration of all the datastores linked with the given Host.
	 * @param vSphereDatasource The access information to the server where the Host is located.
	 * @param vSphereHost The Host to be queried.
	 * @return The current configuration values of all linked datastores
	 */
	Map<String,List<VSphereEntityConfigurationParameter>> getDatastoreConfigurationsForHost(VSphereDatasource vSphereDatasource, VSphereHost vSphereHost);
}
