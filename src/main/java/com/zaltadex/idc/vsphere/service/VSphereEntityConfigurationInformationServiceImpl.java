/*
 * Looks up vSphere virtual machines, hosts and clusters in the repository and queries the live
 * vSphere server that owns each one for configuration, inventory, datastore and power-state
 * details. Most public methods follow the same path: resolve the entity through the repository
 * inventory DAO, resolve its server through the conversion DAO, open a
 * SingleConnectionVSphereDatasource with the credentials service, pass it to the configuration
 * information DAO, and destroy the datasource in a finally block. The DAO and credentials fields
 * are set through setters and must be set before any query runs. The power-state lookup is best
 * effort and falls back to UNKNOWN, while the configuration and inventory methods raise exceptions
 * on failure.
 */
package com.zaltadex.idc.vsphere.service;

import com.zaltadex.idc.vsphere.datasource.SingleConnectionVSphereDatasource;
import com.zaltadex.idc.vsphere.datasource.VSphereDatasource;
import com.zaltadex.idc.vsphere.inventory.dao.vsphere.VSphereConfigurationInformationDao;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.vsphere.dao.ConvDao;
import com.zaltadex.ignite.vsphere.dao.VSphereInventoryFromRepositoryDao;
import com.zaltadex.ignite.vsphere.domain.VSphereCluster;
import com.zaltadex.ignite.vsphere.domain.VSphereEntity;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.ignite.vsphere.domain.VSphereHost;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.ignite.vsphere.domain.VSphereVirtualMachine;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereClusterConfiguration;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereClusterInventory;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereEntityConfiguration;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereEntityConfigurationParameter;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereHostConfiguration;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereHostInventory;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereVirtualMachineConfiguration;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereVirtualMachinePowerState;
import com.zaltadex.ignite.vsphere.exceptions.VSphereRuntimeException;
import com.zaltadex.ignite.vsphere.exceptions.VSphereServiceException;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.telletix.dpa.credentials.service.CredentialsService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-request state; every datasource it opens is local to one call and destroyed before
 * that call returns.
 */
public class VSphereEntityConfigurationInformationServiceImpl
        implements VSphereEntityConfigurationInformationService {
    private static final Logger LOGGER = LoggerFactory
            .getLogger(VSphereEntityConfigurationInformationServiceImpl.class);

    /**
     * Resolves repository entities by id, by list of ids, or by server id plus managed object id.
     */
    private VSphereInventoryFromRepositoryDao repoInventoryDao;
    /**
     * Runs the live queries; each of its calls here receives an open datasource and the repository
     * entity to query.
     */
    private VSphereConfigurationInformationDao configInfoDao;
    /**
     * Supplies server records, either one by id or the full list used to build the power-state
     * server map.
     */
    private ConvDao convDao;
    /**
     * Passed into every datasource created in this class, so it must be set before any method that
     * opens one.
     */
    private CredentialsService credentialsService;

    /**
     * Set the VSphere Inventory DAO, which provides access to the inventory persisted in the TIPS Repository.
     * 
     * @param repoInventoryDao
     *            the dao.
     */
    public void setRepositorySourcedInventoryDao(VSphereInventoryFromRepositoryDao repoInventoryDao) {
        this.repoInventoryDao = repoInventoryDao;
    }

    /**
     * Set the VSphere Configuration Information DAO, which provides access to the configuration information of VSphere
     * entities.
     * 
     * @param configInfoDao
     *            the dao.
     */
    public void setConfigurationInformationDao(VSphereConfigurationInformationDao configInfoDao) {
        this.configInfoDao = configInfoDao;
    }

    /**
     * Set the VSphere Conversion DAO, which provides access to VSphere server information.
     * 
     * @param convDao
     *            the dao.
     */
    public void setConvDao(ConvDao convDao) {
        this.convDao = convDao;
    }

	/**
	 * Unlike the other setters, this dependency is needed only when a datasource is built, not for
	 * repository lookups.
	 */
	public void setCredentialsService(CredentialsService credentialsService) {
		this.credentialsService = credentialsService;
	}

	/**
	 * Returns a list the size of vmIds, prefilled with UNKNOWN, and overwrites entries only for
	 * VMs whose query succeeds. VMs are grouped by server so each server gets one datasource.
	 * Results go to the VM's index in the list returned by getVirtualMachines, so they line up
	 * with vmIds when that list holds one entry per id in the same order. For example, with ids
	 * [7, 9, 12] where 9's server is absent from the server list, the result is [state7, UNKNOWN,
	 * state12].
	 */
	@Override
    public List<VSphereVirtualMachinePowerState> getVirtualMachinePowerState(List<Long> vmIds) {
        // The prefill keeps the result the same length as the input, so an early failure still
        // yields one UNKNOWN per id.
        List<VSphereVirtualMachinePowerState> result = new ArrayList<VSphereVirtualMachinePowerState>();
        for (int i = 0; i < vmIds.size(); i++) {
            result.add(VSphereVirtualMachinePowerState.UNKNOWN);
        }

        try {
            //First, we gather all the servers ids associated with the requested VMs in order to create a single TIPS Datasource for each one of them.
            List<VSphereVirtualMachine> vmList = repoInventoryDao.getVirtualMachines(vmIds, true);
            Map<Integer, List<VSphereVirtualMachine>> serverVMMap = new HashMap<Integer, List<VSphereVirtualMachine>>();
            for (int i = 0; i < vmList.size(); i++) {
                VSphereVirtualMachine vm = vmList.get(i);
                // Null entries are skipped and their positions stay UNKNOWN.
                if (vm != null) {
                    Integer serverId = vm.getServerId();
                    List<VSphereVirtualMachine> currVMList = serverVMMap.get(serverId);
                    if (currVMList == null) {
                        currVMList = new ArrayList<VSphereVirtualMachine>();
                        serverVMMap.put(serverId, currVMList);
                    }
                    currVMList.add(vm);
                }
            }

            //Now for each server, we create a datasource and request the power state for each virtual machine.
            Map<Integer, VSphereServer> servers = new HashMap<Integer, VSphereServer>();
            // Indexing every server by id once avoids one conversion DAO lookup per server group.
            for (VSphereServer s : convDao.getServers(false, false)) {
                servers.put(s.getId(), s);
            }

            for (Map.Entry<Integer, List<VSphereVirtualMachine>> entry : serverVMMap.entrySet()) {
                Integer serverId = entry.getKey();
                VSphereServer server = servers.get(serverId);
                // VMs whose server id has no matching server record keep UNKNOWN and no datasource
                // is opened for them.
                if (server == null) {
                    continue;
                }
                VSphereDatasource ds = new SingleConnectionVSphereDatasource(server, true, credentialsService);
                try {
                    List<VSphereVirtualMachine> serverVMList = serverVMMap.get(serverId);
                    for (int i = 0; i < serverVMList.size(); i++) {
                        VSphereVirtualMachine vm = serverVMList.get(i);
                		VSphereVirtualMachinePowerState vmPowerState = configInfoDao.getVirtualMachinePowerState(ds, vm);
                        // indexOf matches by equals and returns the first hit, so if the same VM
                        // appears twice only the first position is written and the later one stays
                        // UNKNOWN.
                        int vmPos = vmList.indexOf(vm);
                        if (vmPos >= 0) {
                            result.set(vmPos, vmPowerState);
                        }
                    }
                } catch (Exception e) {
                    // The first failure ends the loop for this server, so its remaining VMs stay
                    // UNKNOWN, while other servers are still queried.
                    LOGGER.debug("Error getting VM power states from vSphere Server [{}]", server.getName());
                } finally {
                    // Runs whether or not the queries succeed, so each per-server connection is
                    // released before the next server is handled.
                    ds.destroy();
                }
            }
        } catch (Exception e) {
            // A failure outside the per-server block, such as in the repository or server lookup,
            // returns the list as filled so far.
            LOGGER.debug("Error determining virtual machines' power states", e);
        }

        return result;
    }

    /**
     * Turns a missing server record into an IllegalStateException naming the id, so callers never
     * receive a null server.
     */
    private VSphereServer getEntityServer(Integer serverId) {
        VSphereServer server = convDao.getServer(serverId);
        if (server == null) {
            throw new IllegalStateException("No vSphere server with id [" + serverId + "] found in Repository");
        }
        return server;
    }

    /**
     * Throws instead of returning null, so every caller can dereference the entity, for example to
     * read its server id.
     */
    private VSphereEntity getEntity(VSphereEntityType entityType, Long entityId) {
        VSphereEntity entity = repoInventoryDao.getEntityById(entityType, entityId);
        if (entity == null) {
            throw new IllegalStateException("A " + entityType.getDescription() + " with id [" + entityId + "] was not found in the Repository");
        }
        return entity;
    }
    
    /**
     * Managed object ids are resolved within the given server, so the same managed object id on
     * two servers maps to different repository ids.
     */
    private Long getEntityId(Integer serverId, VSphereEntityType entityType, String managedObjectId) {
    	Long entityId = repoInventoryDao.getEntityIdFromManagedObjectId(serverId, entityType, managedObjectId);
        if (entityId == null) {
            throw new IllegalStateException("A " + entityType.getDescription() + " with managed object id [" + managedObjectId + "] was not found in the Repository");
        }
        return entityId;
    }

    /**
     * With a null ds, opens a temporary datasource on the entity's own server and destroys it in
     * the finally block. A caller-supplied ds is used as is and left open for the caller to
     * destroy. Every failure, including a missing entity or server, is logged at debug level and
     * rethrown as described below.
     */
    private VSphereEntityConfiguration getEntityConfiguration(Long entityId, VSphereEntityType entityType, VSphereDatasource ds) {
        VSphereDatasource vsDs = null;
        try {
            VSphereEntity entity = getEntity(entityType, entityId);
            if (ds == null) {
                VSphereServer server = getEntityServer(entity.getServerId());
                vsDs = new SingleConnectionVSphereDatasource(server, true, credentialsService);
                return configInfoDao.getEntityConfiguration(vsDs, entity);
            } else {
                return configInfoDao.getEntityConfiguration(ds, entity);
            }
        } catch (Exception e) {
            String msg = "Error retrieving configuration information for vSphere " + entityType.getDescription() + " [id=" + entityId + "]";
            LOGGER.debug(msg, e);
            //We might throw exceptions to indicate that the information was unavailable
            //If it is a runtime exception, we casn rethrow it.
            if (e instanceof VSphereRuntimeException) {
                // A VSphereRuntimeException passes through with its type intact, so callers can
                // still catch it by that type.
                throw (VSphereRuntimeException) e;
            } else {
                // Any other exception, including the IllegalStateException from the lookups, is
                // wrapped with a message naming the entity type and id.
                throw new VSphereServiceException(msg, e);
            }
        } finally {
            if (vsDs != null) {
                vsDs.destroy();
            }
        }
    }

    //TODO: Figure out how to validate cross-database requests.
    private void validateDatabase(MonitoredDatabase db) {}

    /**
     * Builds a map with the VM's configuration and, where available, the configurations of its
     * host and cluster, all read over one shared datasource. A missing VM or server throws, while
     * a failing host or cluster lookup is only logged and leaves that key out of the map.
     */
    @Override
    public Map<VSphereEntityType, VSphereEntityConfiguration> getConfigurationMapForVirtualMachine(MonitoredDatabase db, Long vmId) {
        validateDatabase(db);

        Map<VSphereEntityType, VSphereEntityConfiguration> vmConfigInfo = new HashMap<VSphereEntityType, VSphereEntityConfiguration>();

        VSphereDatasource ds = null;
        try {
            // Called outside getEntityConfiguration, so a missing VM surfaces here as an unwrapped
            // IllegalStateException.
            VSphereEntity vmVsEntity = getEntity(VSphereEntityType.VIRTUAL_MACHINE, vmId);
            VSphereServer server = getEntityServer(vmVsEntity.getServerId());
            //create one shareable datasource for all the connections

            ds = new SingleConnectionVSphereDatasource(server, true, credentialsService);
            // Passing ds makes getEntityConfiguration reuse this connection instead of opening and
            // destroying its own.
            VSphereVirtualMachineConfiguration vsVmConfig = (VSphereVirtualMachineConfiguration) getEntityConfiguration(vmVsEntity.getId(), VSphereEntityType.VIRTUAL_MACHINE, ds);
            if (vsVmConfig != null) {
                vmConfigInfo.put(VSphereEntityType.VIRTUAL_MACHINE, vsVmConfig);
                // Presence is checked on the host name, but the host itself is found by its
                // managed object id.
                if (StringUtils.hasText(vsVmConfig.getHostName())) {
                    try {
                        // Scoping the lookup to the VM's server id ensures the host is read from
                        // the same server as the shared datasource.
                        Long hostId = getEntityId(server.getId(), VSphereEntityType.HOST, vsVmConfig.getHostManagedObjectId());
                        VSphereHostConfiguration vsHostConfig = (VSphereHostConfiguration) getEntityConfiguration(hostId, VSphereEntityType.HOST, ds);
                        if (vsHostConfig != null) {
                            vmConfigInfo.put(VSphereEntityType.HOST, vsHostConfig);
                        }
                    } catch (Exception e) {
                        LOGGER.debug("Error retrieving configuration information for host [{}]", vsVmConfig.getHostName(), e);
                    }
                }
                if (StringUtils.hasText(vsVmConfig.getClusterName())) {
                    try {
                        // Same scoping as for the host: the cluster must belong to the VM's server
                        // for the shared datasource to reach it.
                        Long clusterId = getEntityId(server.getId(), VSphereEntityType.CLUSTER, vsVmConfig.getClusterManagedObjectId());
                        VSphereClusterConfiguration vsClusterConfig = (VSphereClusterConfiguration) getEntityConfiguration(clusterId, VSphereEntityType.CLUSTER, ds);
                        if (vsClusterConfig != null) {
                            vmConfigInfo.put(VSphereEntityType.CLUSTER, vsClusterConfig);
                        }
                    } catch (Exception e) {
                        LOGGER.debug("Error retrieving configuration information for cluster [{}]", vsVmConfig.getClusterName(), e);
                    }
                }
            }
        } finally {
            //now destroy the only connection that we shared in all the queries
            if (ds != null) {
                ds.destroy();
            }
        }
        return vmConfigInfo;
    }

    @Override
    public VSphereHostConfiguration getHostConfiguration(MonitoredDatabase db, Long vsEntityId) {
        validateDatabase(db);
        // Passing null makes getEntityConfiguration open and destroy its own datasource; the cast
        // relies on the DAO returning a host configuration for HOST.
        return (VSphereHostConfiguration) getEntityConfiguration(vsEntityId, VSphereEntityType.HOST, null);
    }

    @Override
    public VSphereClusterConfiguration getClusterConfiguration(MonitoredDatabase db, Long vsEntityId) {
        validateDatabase(db);
        return (VSphereClusterConfiguration) getEntityConfiguration(vsEntityId, VSphereEntityType.CLUSTER, null);
    }

    @Override
    public VSphereVirtualMachineConfiguration getVirtualMachineConfiguration(MonitoredDatabase db, Long vsEntityId) {
        validateDatabase(db);
        return (VSphereVirtualMachineConfiguration) getEntityConfiguration(vsEntityId, VSphereEntityType.VIRTUAL_MACHINE, null);
    }

    @Override
    public VSphereClusterInventory getClusterInventory(Long id) {
        VSphereCluster cluster = repoInventoryDao.getCluster(id);
        
        if (cluster != null) {
            VSphereDatasource ds = null;
            try {
                VSphereServer server = getEntityServer(cluster.getServerId());
                ds = new SingleConnectionVSphereDatasource(server, true, credentialsService);
                // The finally block still destroys the datasource after this return value has been
                // computed.
                return configInfoDao.getClusterInventoryConfiguration(ds, cluster);
            } finally {
                if (ds != null) {
                    ds.destroy();
                }
            }
        } else {
            throw new IllegalArgumentException("A vSphere Cluster with ID [" + id + "] does not exist in the Repository.");
        }
    }

    @Override
    public VSphereHostInventory getHostInventory(Long id) {

        // Mirrors getClusterInventory: a missing host raises IllegalArgumentException, and DAO
        // failures propagate unwrapped.
        VSphereHost host = repoInventoryDao.getHost(id);

        if (host != null) {
            VSphereDatasource ds = null;
            try {
                VSphereServer server = getEntityServer(host.getServerId());
                ds = new SingleConnectionVSphereDatasource(server, true, credentialsService);
                return configInfoDao.getHostInventoryConfiguration(ds, host);
            } finally {
                if (ds != null) {
                    ds.destroy();
                }
            }
        } else {
            throw new IllegalArgumentException("A vSphere Host with ID [" + id + "] does not exist in the Repository.");
        }
    }

    @Override
    public Map<String, List<VSphereEntityConfigurationParameter>> getDatastoreConfigurationsForVirtualMachine(MonitoredDatabase db, Long id) {
        validateDatabase(db);
        VSphereDatasource ds = null;
        try {
            // The cast relies on the repository returning a VSphereVirtualMachine for
            // VIRTUAL_MACHINE; a missing VM surfaces as an unwrapped IllegalStateException from
            // getEntity.
            VSphereVirtualMachine vmVsEntity = (VSphereVirtualMachine) getEntity(VSphereEntityType.VIRTUAL_MACHINE, id);
            VSphereServer server = getEntityServer(vmVsEntity.getServerId());
            ds = new SingleConnectionVSphereDatasource(server, true, credentialsService);
            return configInfoDao.getDatastoreConfigurationsForVirtualMachine(ds, vmVsEntity);
        } finally {
            if (ds != null) {
                ds.destroy();
            }
        }
    }

    @Override
    public Map<String, List<VSphereEntityConfigurationParameter>> getDatastoreConfigurationsForHost(MonitoredDatabase db, Long id) {
        validateDatabase(db);
        VSphereDatasource ds = null;
        try {
            // Same pattern as the VM variant; the datasource opened below is destroyed even when
            // the DAO call throws.
            VSphereHost hostVsEntity = (VSphereHost) getEntity(VSphereEntityType.HOST, id);
            VSphereServer server = getEntityServer(hostVsEntity.getServerId());
            ds = new SingleConnectionVSphereDatasource(server, true, credentialsService);
            return configInfoDao.getDatastoreConfigurationsForHost(ds, hostVsEntity);
        } finally {
            if (ds != null) {
                ds.destroy();
            }
        }
    }
}
