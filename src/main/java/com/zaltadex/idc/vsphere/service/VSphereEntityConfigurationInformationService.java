/*
 * Declares lookups of vSphere configuration and inventory for virtual machines, hosts and
 * clusters. Every configuration lookup takes a MonitoredDatabase along with the entity id. The
 * power state and inventory lookups take ids only. Results come back as domain objects, lists, or
 * maps keyed by entity type or datastore name.
 */
package com.zaltadex.idc.vsphere.service;

import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereClusterConfiguration;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereClusterInventory;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereEntityConfiguration;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereEntityConfigurationParameter;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereHostConfiguration;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereHostInventory;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereVirtualMachineConfiguration;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereVirtualMachinePowerState;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.util.List;
import java.util.Map;

public interface VSphereEntityConfigurationInformationService {

    /**
     * Takes many machine ids in one call and returns a list of power states. The interface does
     * not say how the returned list lines up with the ids.
     */
    List<VSphereVirtualMachinePowerState> getVirtualMachinePowerState(List<Long> virtualMachineIds);
    
    VSphereVirtualMachineConfiguration getVirtualMachineConfiguration(MonitoredDatabase monitoredDatabase, Long virtualMachineId);
    
    VSphereHostConfiguration getHostConfiguration(MonitoredDatabase monitoredDatabase, Long hostId);
    
    VSphereClusterConfiguration getClusterConfiguration(MonitoredDatabase monitoredDatabase, Long clusterId);

    /**
     * Because the result is keyed by VSphereEntityType, it holds at most one configuration for
     * each entity type.
     */
    Map<VSphereEntityType, VSphereEntityConfiguration> getConfigurationMapForVirtualMachine(MonitoredDatabase monitoredDatabase, Long virtualMachineId);
    
    VSphereClusterInventory getClusterInventory(Long clusterId);
    
    VSphereHostInventory getHostInventory(Long hostId);
    
    /**
     * @param virtualMachineId
     * @return key = vSphereDatastore.name, value = List<VSphereEntityConfigurationParameter>
     */
    Map<String, List<VSphereEntityConfigurationParameter>> getDatastoreConfigurationsForVirtualMachine(MonitoredDatabase monitoredDatabase, Long virtualMachineId);
    
    /**
     * @param hostId
     * @return key = vSphereDatastore.name, value = List<VSphereEntityConfigurationParameter>
     */
    Map<String, List<VSphereEntityConfigurationParameter>> getDatastoreConfigurationsForHost(MonitoredDatabase monitoredDatabase, Long hostId);
  
}
