package com.zaltadex.idc.vsphere.inventory.dao.vsphere;

import com.zaltadex.idc.vsphere.dao.AbstractVSphereDao;
import com.zaltadex.idc.vsphere.datasource.VSphereConnection;
import com.zaltadex.idc.vsphere.datasource.VSphereDatasource;
import com.zaltadex.idc.vsphere.inventory.VirtualMachineIPAddresses;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.vsphere.domain.VSphereCluster;
import com.zaltadex.ignite.vsphere.domain.VSphereDatacenter;
import com.zaltadex.ignite.vsphere.domain.VSphereDatastore;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.ignite.vsphere.domain.VSphereHost;
import com.zaltadex.ignite.vsphere.domain.VSphereInventorySource;
import com.zaltadex.ignite.vsphere.domain.VSphereNetwork;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.ignite.vsphere.domain.VSphereServerInventory;
import com.zaltadex.ignite.vsphere.domain.VSphereServerType;
import com.zaltadex.ignite.vsphere.domain.VSphereVirtualMachine;
import com.zaltadex.ignite.vsphere.domain.VSphereVirtualMachineContainer;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.GuestInfo;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostVmfsVolume;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Sync-level DAO that reads inventory straight from a vSphere server. The three maps are
 * per-instance state kept across sync runs, keyed by server ID, so the same instance has to be
 * reused between runs for the log de-duplication to take effect.
 */
public class VSphereInventoryFromServerDaoImpl extends AbstractVSphereDao implements VSphereInventoryFromServerDao {
	
	// Keep track of entities that cause an error during retrieval so that we don't display the same problem every time the sync
	// runs. Errors are re-logged if the error occurs for a different entity.
	private Map<Integer, List<String>> ipErrorMap = new HashMap<Integer, List<String>>();
	private Map<Integer, List<String>> ipWarningMap = new HashMap<Integer, List<String>>();
	private Map<Integer, List<String>> inventoryErrorMap = new HashMap<Integer, List<String>>();
	
	/**
	 * Records the entity's managed object ID under the server and returns true only the first time
	 * it is seen. Callers log only on true, so a failing entity is logged once until a later
	 * success clears it. The list is created lazily for each server.
	 */
	private boolean logEntityError(Integer serverId, Map<Integer, List<String>> errorMap, ManagedEntity entity) {
		List<String> entityMoids = errorMap.get(serverId);
		if (entityMoids == null) {
			entityMoids = new ArrayList<String>();
			errorMap.put(serverId, entityMoids);
		}
		String entityMoid = entity.getMOR().getVal();
		if (!entityMoids.contains(entityMoid)) {
			entityMoids.add(entityMoid);
			return true;
		}
		return false;
	}
	
	/**
	 * Clears an entity after a successful read so that a later failure on it is logged again. The
	 * server's entry is dropped once its list is empty, so servers with no outstanding problems
	 * leave nothing behind in the map.
	 */
	private void removeEntityFromErrorMap(Integer serverId, Map<Integer, List<String>> errorMap, ManagedEntity entity) {
		List<String> entityMoids = errorMap.get(serverId);
		if (entityMoids != null) {
			entityMoids.remove(entity.getMOR().getVal());
			if (entityMoids.isEmpty()) {
				errorMap.remove(serverId);
			}
		}
	}

	@Override
	public Map<String, VirtualMachineIPAddresses> getVirtualMachineIPAddresses(VSphereDatasource vsphereDatasource) {
		VSphereConnection conn = null;
		try {
			conn = vsphereDatasource.getConnection();
			ServiceInstance serviceInstance = conn.getServiceInstance();
			return getVirtualMachineIPAddressMap(vsphereDatasource.getServer().getId(), serviceInstance);
		} catch (Exception e) {
			throw buildDataAccessException("Error retrieving virtual machine IP addresses for vSphere server [" + vsphereDatasource.getServer().getName() + "]", e);
		} finally {
			closeConnection(conn);
		}
	}
	
	/**
	 * Returns a map from instance UUID to that VM's addresses. VMs without config, instance UUID
	 * or guest info are skipped and logged at most once as warnings. A failure on one VM never
	 * stops the loop over the others.
	 */
	private Map<String, VirtualMachineIPAddresses> getVirtualMachineIPAddressMap(Integer serverId, ServiceInstance serviceInstance) throws RemoteException {		
		Map<String, VirtualMachineIPAddresses> ipAddressesMap = new HashMap<String, VirtualMachineIPAddresses>();
		Folder rootFolder = serviceInstance.getRootFolder();
		
		InventoryNavigator inv = new InventoryNavigator(rootFolder);
		String[][] typeInfo = new String[][] { new String[] { "VirtualMachine", "name" } };
		ManagedEntity[] virtualMachines = inv.searchManagedEntities(typeInfo, true);
		
		for (int i = 0; i < virtualMachines.length; i++) {
			VirtualMachine virtualMachine = (VirtualMachine) virtualMachines[i];
			try {
				// Try to retrieve the instance UUID first. Without an instuuid, we have no hope for getting IP addresses to do
				// stuff with.
				VirtualMachineConfigInfo vmci = virtualMachine.getConfig();
				if (vmci == null) {
					// A missing instance UUID counts as a warning rather than an error, because
					// the VM cannot be keyed in the result map at all.
					if (logEntityError(serverId, ipWarningMap, virtualMachine))
						logger.debug("Could not retrieve IP addresses for Virtual Machine [{}]: VirtualMachineConfigInfo was null", 
								virtualMachine.getName());
					continue;
				}
					
				String instanceUuid = vmci.getInstanceUuid();
				if (instanceUuid == null) {
					if (logEntityError(serverId, ipWarningMap, virtualMachine))
						logger.debug("Could not retrieve IP addresses for Virtual Machine [{}]: InstanceUUID was null", 
								virtualMachine.getName());
					continue;
				}

				VirtualMachineIPAddresses addresses = new VirtualMachineIPAddresses(instanceUuid);
				
				// Get all IP addresses for this virtual machine.
				GuestInfo guestInfo = virtualMachine.getGuest();

				// If guestinfo is null, log a warning and move on to the next virtual machine.
				if (guestInfo == null) {
					if (logEntityError(serverId, ipWarningMap, virtualMachine))
						logger.debug("Could not retrieve IP addresses for Virtual Machine [{}]: GuestInfo was null", 
								virtualMachine.getName());
					continue;
				}
				
				// Get assigned IP address.
				String ipAddress = guestInfo.getIpAddress();
				// The primary guest IP is added only when it is non-blank. The per-NIC addresses
				// below are passed on without that check.
				if (ipAddress != null && !ipAddress.trim().isEmpty())
					addresses.addIpAddress(ipAddress);
				
				// Get list of IP addresses, trying to dodge any possible NPEs.
				GuestNicInfo[] nicInfos = guestInfo.getNet();
				if (nicInfos != null) {
					for (int j = 0; j < nicInfos.length; j++) {
						String[] ipAddressList = nicInfos[j].getIpAddress();
						if (ipAddressList != null) {
							for (int k = 0; k < ipAddressList.length; k++) {
								addresses.addIpAddress(ipAddressList[k]);
							}
						}
					}
				}					

				// A VM whose guest reports no addresses is left out of the map. It still counts as
				// a success, so its earlier errors and warnings are cleared below.
				if (addresses.getIPAddressCount() > 0) {
					ipAddressesMap.put(instanceUuid, addresses);
				}
				// Success clears both maps, so a VM that moves from failing to warning logs again.
				removeEntityFromErrorMap(serverId, ipErrorMap, virtualMachine);
				removeEntityFromErrorMap(serverId, ipWarningMap, virtualMachine);
			} catch (Exception ex) {
				if (logEntityError(serverId, ipErrorMap, virtualMachine))
					logger.debug("Error retreiving IP addresses for Virtual Machine [{}]", virtualMachine.getName(), ex);
			}
		}
		
		return ipAddressesMap;
	}
	
	@Override
	public VSphereNetwork[] getNetworks(VSphereDatasource vsphereDatasource, VSphereDatacenter datacenter) {
		VSphereConnection conn = null;
		try {
			conn = vsphereDatasource.getConnection();
			// A datacenter that can no longer be resolved on the server is treated as an error,
			// not as a datacenter with no networks.
			Datacenter dc = (Datacenter) getManagedEntity(datacenter, conn);
			if (dc == null)
				throw new IllegalStateException("Could not create ManagedEntity for vSphere datacenter [" + datacenter.getName() + "]");
			Network[] vsphereNetworks = dc.getNetworks();
			if (vsphereNetworks != null) {
				VSphereNetwork[] networks = new VSphereNetwork[vsphereNetworks.length];
				for (int i = 0; i < vsphereNetworks.length; i++) {

					
					networks[i] = new VSphereNetwork(vsphereNetworks[i].getName(),
							 vsphereNetworks[i].getMOR().getVal(), datacenter.getManagedObjectId(), datacenter.getServerId());
				} 
				return networks;
			}
			return new VSphereNetwork[0];
		} catch (Exception e) {
			throw buildDataAccessException("Error retrieving networks for datacenter [" + datacenter.getName() + "]", e);
		} finally {
			closeConnection(conn);
		}
	}
	
	@Override
	public String getServerName(VSphereDatasource vsphereDatasource) {
		VSphereConnection conn = null;
		try {	
			conn = vsphereDatasource.getConnection();
			ServiceInstance serviceInstance = conn.getServiceInstance();
			
			VSphereServerType vsphereServerType = vsphereDatasource.getServer().getServerType();
			
			String serverName = null;
			// For vCenter, the name comes from the VirtualCenter.InstanceName option. The URL host
			// is used only when querying that option throws; an empty result leaves the name null.
			if (vsphereServerType == VSphereServerType.VCENTER) {
				try {
					// First try to pull the VC server name from the VirtualCenter option.
					OptionValue[] options = serviceInstance.getOptionManager().queryOptions("VirtualCenter.InstanceName");
					if (options != null && options.length > 0)
						serverName = (String) options[0].getValue();
				} catch (Exception ex) {
					// Well that didn't work. Use the host name from the URL.
					serverName = serviceInstance.getServerConnection().getUrl().getHost();
				}
			} else {
				// ESX server, so return the display name of the first ESX host in the server.
				Folder rootFolder = serviceInstance.getRootFolder();
				InventoryNavigator inv = new InventoryNavigator(rootFolder);
				ManagedEntity[] hostSystems = inv.searchManagedEntities("HostSystem");
				// For an ESX connection, the first HostSystem's name is used. This returns null
				// when the search finds no hosts.
				if (hostSystems != null && hostSystems.length > 0)
					serverName = hostSystems[0].getName();
			}
			
			return serverName;
		} catch (Exception ex) {
			throw buildDataAccessException("Error retrieving name for vSphere server [" + vsphereDatasource.getServer().getName() + "]", ex);
		} finally {
			closeConnection(conn);
		}
	}
	
	@Override
	public String getServerVersion(VSphereDatasource vsphereDatasource) {
		VSphereConnection conn = null;
		try {	
			conn = vsphereDatasource.getConnection();
			ServiceInstance serviceInstance = conn.getServiceInstance();
			String serverVersion = null;
			AboutInfo about = serviceInstance.getAboutInfo();
			if (about != null)
				serverVersion = about.getVersion() + '.' + about.getBuild();
			return serverVersion;
		} catch (Exception ex) {
			throw buildDataAccessException("Error retrieving name for vSphere server [" + vsphereDatasource.getServer().getName() + "]", ex);
		} finally {
			closeConnection(conn);
		}
	}

	@Override
	public VSphereServerInventory getServerInventory(VSphereDatasource vsphereDatasource, VSphereServer server) {
		VSphereConnection conn = null;
		try {	
			conn = vsphereDatasource.getConnection();
			ServiceInstance serviceInstance = conn.getServiceInstance();
			VSphereServerInventory serverInventory = new VSphereServerInventory(server, VSphereInventorySource.VSPHERE_SERVER);
			processDatacenters(serverInventory, getDataCenters(serviceInstance.getRootFolder()));
			
			// Since we're done building the inventory, lock it down to prevent further modification.
			serverInventory.lockInventory();
			return serverInventory;
		} catch (Exception ex) {
			throw buildDataAccessException("Error building vSphere inventory", ex);
		} finally {
			closeConnection(conn);
		}
	}
	
	/**
	 * The order inside each datacenter matters. Hosts must be in the inventory before VMs, so
	 * cluster VMs can find their running host. Hosts and VMs must be there before datastores,
	 * which link to them by managed object ID. A failure anywhere drops the rest of that
	 * datacenter only.
	 */
	private void processDatacenters(VSphereServerInventory serverInventory, ManagedEntity[] datacenters) throws Exception {
		Integer serverId = serverInventory.getServer().getId();
		for (int i = 0; i < datacenters.length; i++) {
			Datacenter datacenter = (Datacenter) datacenters[i];
			try {
				// Create the VSphereDatacenter object and add it to the inventory.
				VSphereDatacenter vsphereDatacenter = new VSphereDatacenter(datacenter.getName(), datacenter.getMOR().getVal(), 
						serverId);
				// The datacenter is added before its contents are processed, so it stays in the
				// inventory even if a later step throws.
				serverInventory.addDatacenter(vsphereDatacenter);
				
				// Get the cluster compute resource map (will be empty if there are no clusters).
				Map<String, ClusterComputeResource> clusterComputeResources = getClusterComputeResourceMap(datacenter);
				
				// Get an array of all hosts in the datacenter.
				ManagedEntity[] hosts = getHostSystems(datacenter);
				
				// Init list and map to put all hosts into and outside of a cluster.
				Map<String, List<HostSystem>> clusterHosts = new HashMap<String, List<HostSystem>>(); // map of ID to list of hosts
				List<HostSystem> nonClusterHosts = new ArrayList<HostSystem>();
				
				// Put all of the hosts into their respective spaces.
				for (int j = 0; j < hosts.length; j++) {
					HostSystem host = (HostSystem) hosts[j];
					
					// Try to get the parent entity for this host.
					ManagedEntity parent = null;
					try {
						// A host whose parent is null or cannot be read is left out entirely, in
						// neither the standalone nor the cluster lists.
						parent = host.getParent();
						if (parent == null) {
							if (logEntityError(serverId, inventoryErrorMap, host))
								logger.debug("The ComputeResource parent for host system [{}] was null. This host will not be included in the inventory.", 
											host.getName());
							continue;
						}
					} catch (Exception ex) {
						//  If there was a problem, continue on.
						if (logEntityError(serverId, inventoryErrorMap, host))
							logger.debug("Error retrieving parent ComputeResource for host system [{}]. This host will not be included in the inventory.",
											host.getName(), ex);
						continue;
					}					
					
					// If the host isn't part of a cluster, add it to the non-cluster array; otherwise, put it in the managed
					// object ID-indexed list of hosts attached to the container (will be a cluster).
					if (parent instanceof ClusterComputeResource) {
						String clusterMoid = parent.getMOR().getVal();
						ClusterComputeResource clusterComputeResource = clusterComputeResources.get(clusterMoid);
						if (clusterComputeResource != null) {
							List<HostSystem> hostList = clusterHosts.get(clusterMoid);
							if (hostList == null) {
								hostList = new ArrayList<HostSystem>();
								clusterHosts.put(clusterMoid, hostList);
							}
							hostList.add(host);
						} else {
							if (logEntityError(serverId, inventoryErrorMap, host))
								logger.debug("The host system [{}] reported a ClusterComputeResource [mobjId={}] as its parent but a " +
										   "cluster with that ID could not be found. This host will not be included in the inventory.",
										   host.getName(), clusterMoid);
						}
					} else {
						nonClusterHosts.add(host);
					}
				}
				
				// Standalone hosts also act as the container for their own VMs.
				processStandaloneHosts(serverInventory, vsphereDatacenter, nonClusterHosts);
				processClusters(serverInventory, vsphereDatacenter, clusterComputeResources, clusterHosts);
				processDatastores(serverInventory, vsphereDatacenter, datacenter);
				
				removeEntityFromErrorMap(serverId, inventoryErrorMap, datacenter);
			} catch (Exception ex) {
				if (logEntityError(serverId, inventoryErrorMap, datacenter))
					logger.debug("Error retrieving inventory information for Datacenter [{}]. This datacenter and its contents will not " +
							   "be included in the inventory.", datacenter.getName(), ex);
			}
		}
	}
	
	/**
	 * Given a datacenter, processes the list of standalone hosts (those not attached to a cluster) and adds them to the inventory.
	 * @param datacenter The VSphereDatacenter in the inventory.
	 * @param hosts The standalone hosts to process.
	 */
	private void processStandaloneHosts(VSphereServerInventory serverInventory, VSphereDatacenter datacenter, List<HostSystem> hosts) {
		Integer serverId = serverInventory.getServer().getId();
		// A host without a hardware UUID is skipped together with all of its VMs.
		for (int i = 0; i < hosts.size(); i++) {
			HostSystem host = hosts.get(i);
			try {
				String uuid = host.getHardware().getSystemInfo().getUuid();
				if (StringUtils.hasText(uuid)) {
					VSphereHost vsphereHost = new VSphereHost(host.getName(), host.getMOR().getVal(), uuid, false, null, 
							datacenter.getManagedObjectId(), serverId);
					serverInventory.addHost(vsphereHost, null, datacenter);
					
					// Now do the same for the virtual machines.
					processVirtualMachines(serverInventory, host.getVms(), datacenter, VSphereEntityType.HOST, vsphereHost, vsphereHost);
					
					removeEntityFromErrorMap(serverId, inventoryErrorMap, host);
				} else {
					if (logEntityError(serverId, inventoryErrorMap, host))
						logger.debug("No Hardware UUID returned for host [{}]. This host and its virtual machines will not be included in " +
								   "the inventory.", host.getName());
				}
			} catch (Exception ex) {
				if (logEntityError(serverId, inventoryErrorMap, host))
					logger.debug("Error retreiving inventory information for host [{}]. This host and its virtual machines will not " +
							   "be included in the inventory.", host.getName(), ex);
			}
		}
	}
	
	private void processClusters(VSphereServerInventory serverInventory, VSphereDatacenter datacenter, 
			Map<String, ClusterComputeResource> clusterComputeResources, Map<String, List<HostSystem>> clusterHosts) {
		
		Integer serverId = serverInventory.getServer().getId();
		// Every cluster found is added, even one with no hosts in clusterHosts. In that case only
		// its VMs are processed.
		Iterator<Entry<String, ClusterComputeResource>> it = clusterComputeResources.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, ClusterComputeResource> pair = it.next();
			String clusterMoid = pair.getKey();
			ClusterComputeResource clusterComputeResource = pair.getValue();
			try {
				VSphereCluster vsphereCluster = new VSphereCluster(clusterComputeResource.getName(), clusterMoid, 
								datacenter.getManagedObjectId(), serverId);				
				serverInventory.addCluster(vsphereCluster, datacenter);
				
				// Iterate over the hosts in this cluster (if any) and add them to the inventory.
				List<HostSystem> hosts = clusterHosts.get(clusterMoid);
				if (hosts != null) {
					// A bad host is skipped without aborting the cluster; its VMs are still added
					// below.
					for (int i = 0; i < hosts.size(); i++) {
						HostSystem host = hosts.get(i);
						try {
							String uuid = host.getHardware().getSystemInfo().getUuid();
							if (StringUtils.hasText(uuid)) {
								VSphereHost vsphereHost = new VSphereHost(host.getName(), host.getMOR().getVal(), uuid, true, clusterMoid, 
										datacenter.getManagedObjectId(), serverId);
								serverInventory.addHost(vsphereHost, vsphereCluster, datacenter);
								removeEntityFromErrorMap(serverId, inventoryErrorMap, host);
							} else {
								if (logEntityError(serverId, inventoryErrorMap, host))
									logger.debug("No Hardware UUID returned for host [{}] in cluster [{}]. This host will not be included " +
											   "in the inventory for the cluster.", host.getName(), clusterComputeResource.getName());
							}
						} catch (Exception ex) {
							if (logEntityError(serverId, inventoryErrorMap, host))
								logger.debug("Error retrieving information for host [{}] in cluster [{}]. This host will not be included " +
										   "in the inventory for the cluster.", host.getName(), clusterComputeResource.getName(), ex);
						}
					}
				}
				
				// Now do the same for the virtual machines.
				ManagedEntity[] virtualMachines = getVirtualMachinesInCluster(clusterComputeResource);
				// Cluster VMs are searched under the cluster itself. Their host is found
				// afterwards from runtime info, which is why no host is passed here.
				processVirtualMachines(serverInventory, virtualMachines, datacenter, VSphereEntityType.CLUSTER, vsphereCluster, null);
				
				removeEntityFromErrorMap(serverId, inventoryErrorMap, clusterComputeResource);
			} catch (Exception ex) {
				if (logEntityError(serverId, inventoryErrorMap, clusterComputeResource))
					logger.debug("Error retrieving inventory information for cluster [{}]. This cluster and its hosts and virtual machines " +
							   "will not be included in the inventory.", clusterComputeResource.getName(), ex);
			}
		}
	}
	
	//
	// If a virtual machine is attached to a host, the host will be passed in along with the containing entity (in this case, the same thing).
	// If a virtual machine is attached to a cluster, the host is looked up based on what the VM says
	// its attached to, if it finds it. Otherwise, the host will be null.
	//
	private void processVirtualMachines(VSphereServerInventory serverInventory, ManagedEntity[] managedVirtualMachines, VSphereDatacenter datacenter, 
			VSphereEntityType containerType, VSphereVirtualMachineContainer vsphereVirtualMachineContainer, VSphereHost host) {
		
		if (managedVirtualMachines == null)
			return;
		
		Integer serverId = serverInventory.getServer().getId();
		for (int i = 0; i < managedVirtualMachines.length;i ++ ) {
			VirtualMachine managedVirtualMachine = (VirtualMachine) managedVirtualMachines[i];
			try {
				VSphereHost vsphereHost = null;
				
				// If this object is attached to a cluster, try to retrieve the host that this virtual machine is attached to
				// right now. If we can find it, reference it so that we can add the virtual machine to it.
				if (containerType == VSphereEntityType.CLUSTER) {
					try {
						VirtualMachineRuntimeInfo runtimeInfo = managedVirtualMachine.getRuntime();
						if (runtimeInfo != null) {
							ManagedObjectReference hostRef = runtimeInfo.getHost();
							if (hostRef != null)
								vsphereHost = (VSphereHost) serverInventory.findEntityByManagedObjectId(hostRef.getVal());
						}
					} catch (Exception ex) {
						// Not a big deal. The host just stays unknown.
					}
				} else {
					vsphereHost = host;
				}
				
				// Get host name and IP address for the virtual machine.
				String hostName = null;
				String ipAddress = null;
				// Guest host name and IP are optional. A failure here leaves them null and does
				// not drop the VM.
				try {
					GuestInfo guestInfo = managedVirtualMachine.getGuest();
					if (guestInfo != null) {
						hostName = guestInfo.getHostName();
						ipAddress = guestInfo.getIpAddress();
					}
				} catch (Exception ex) {
					// Don't worry about if this failed.
				}
				
				// Get the instance UUID.
				VirtualMachineConfigInfo vmci = managedVirtualMachine.getConfig();
				if (vmci != null) {
					String instanceUuid = vmci.getInstanceUuid();
					// The instance UUID is required. VMs without one are never added, so later
					// datastore links cannot find them either.
					if (StringUtils.hasText(instanceUuid)) {
						// Create the virtual machine and add it to the inventory.
						VSphereVirtualMachine vm = new VSphereVirtualMachine(managedVirtualMachine.getName(), managedVirtualMachine.getMOR().getVal(), 
								instanceUuid, hostName, ipAddress, containerType, vsphereVirtualMachineContainer.getManagedObjectId(), 
								(vsphereHost != null) ? vsphereHost.getManagedObjectId() : null, datacenter.getManagedObjectId(), serverId);
						serverInventory.addVirtualMachine(vm, datacenter, vsphereVirtualMachineContainer, vsphereHost);
						removeEntityFromErrorMap(serverId, inventoryErrorMap, managedVirtualMachine);
					} else {
						if (logEntityError(serverId, inventoryErrorMap, managedVirtualMachine))
							logger.debug("No Instance UUID returned for virtual machine [{}]. This virtual machine will not be included " +
									   "in the inventory.", managedVirtualMachine.getName());
					}
				} else {
					if (logEntityError(serverId, inventoryErrorMap, managedVirtualMachine))
						logger.debug("VirtualMachineConfigInfo was null for virtual machine [{}]. This virtual machine will not be included " +
								   "in the inventory.", managedVirtualMachine.getName());
				}
			} catch (Exception ex) {
				if (logEntityError(serverId, inventoryErrorMap, managedVirtualMachine))
					logger.debug("Error retrieving inventory information for virtual machine [{}]. This virtual machine will not be included " +
							   "in the inventory.", managedVirtualMachine.getName(), ex);
			}
		}
	}
	
	
	/**
	 * Links datastores to hosts and VMs already present in the inventory; entities that were
	 * skipped earlier are silently left out of those links. An empty or unreadable datastore list
	 * is logged but never goes into the error map.
	 */
	public void processDatastores(VSphereServerInventory serverInventory, VSphereDatacenter vsphereDatacenter,
			Datacenter managedDatacenter) {
		
		Integer serverId = serverInventory.getServer().getId();
		String datastoreName = null;
		Datastore[] managedDatastores = null;
		try {
			managedDatastores = managedDatacenter.getDatastores();
			if (managedDatastores == null || managedDatastores.length == 0) {
				logger.debug("No datastores returned for datacenter [{}]", vsphereDatacenter.getName());
				return;
			}
		} catch (Exception ex) {
			logger.debug("Error retrieving datastores for datacenter [{}]", vsphereDatacenter.getName(), ex);
			return;
		}
		
		// There are managed datastores, so try to process them.
		for (int i = 0; i < managedDatastores.length; i++) {
			Datastore managedDatastore = managedDatastores[i];
			// The name starts out as the managed object ID, so the error log below still
			// identifies the datastore if getName itself throws.
			datastoreName = managedDatastore.getMOR().getVal();
			try {
				datastoreName = managedDatastore.getName();
				DatastoreSummary datastoreSummary = managedDatastore.getSummary();
				
				// Create the datastore object.
				VSphereDatastore vsphereDatastore = new VSphereDatastore(datastoreName, datastoreSummary.getType(), 
						datastoreSummary.getUrl(), managedDatastore.getMOR().getVal(), vsphereDatacenter.getManagedObjectId(),
						serverId);
				
				// For VMFS datastores, we have to find the underlying disk devices from the list of extents.
				
				// Process the "devices" of the datastore (including extents). The extents and devices only apply to the
				// VmfsDatastoreInfo object, so we bypass this if it isn't that type of object, and we also need to watch for NPEs
				// all along the way since there's no guarantees any property is set unless it can't be null.
				List<String> extentDevicePaths = new ArrayList<String>();
				// Extents, host mounts and VMs are each read best-effort. A failure in any one
				// leaves that list partial, but the datastore is still added.
				try {
					DatastoreInfo datastoreInfo = managedDatastore.getInfo();
					// Only VMFS datastores carry extents, so other datastore types get an empty
					// device list.
					if (datastoreInfo != null && datastoreInfo instanceof VmfsDatastoreInfo) {
						VmfsDatastoreInfo vmfsDatastoreInfo = (VmfsDatastoreInfo) datastoreInfo;
						HostVmfsVolume hostVmfsVolume = vmfsDatastoreInfo.getVmfs();
						if (hostVmfsVolume != null) {
							HostScsiDiskPartition[] extents = hostVmfsVolume.getExtent();
							if (extents != null) {
								for (int j = 0; j < extents.length; j++) {
									String diskName = extents[j].getDiskName();
									if (StringUtils.hasText(diskName))
										extentDevicePaths.add(diskName);
								}
							}
						}
					}
				} catch (Exception ex) {
					logger.debug("Error processing devices for datastore [{}]", datastoreName, ex);
				}
				
				// Process the hosts (mounts) of the datastore.
				List<VSphereHost> vsphereHosts = new ArrayList<VSphereHost>();
				try {
					DatastoreHostMount[] hostMounts = managedDatastore.getHost();
					if (hostMounts != null) {
						for (int j = 0; j < hostMounts.length; j++) {
							DatastoreHostMount hostMount = hostMounts[j];
							String hostMoid = hostMount.getKey().getVal();
							if (StringUtils.hasText(hostMoid)) {
								// This assumes the ID resolves to a host in the inventory. Mounts
								// on hosts that were not added are skipped.
								VSphereHost vsphereHost = (VSphereHost) serverInventory.findEntityByManagedObjectId(hostMoid);
								if (vsphereHost != null)
									vsphereHosts.add(vsphereHost);
							}
						}
					}
				} catch (Exception ex) {
					logger.debug("Error processing hosts for datastore [{}]", datastoreName, ex);
				}
				
				// Process the virtual machines residing on the datastore.
				List<VSphereVirtualMachine> vsphereMachines = new ArrayList<VSphereVirtualMachine>();
				try {
					VirtualMachine[] managedMachines = managedDatastore.getVms();
					if (managedMachines != null) {
						for (int j = 0; j < managedMachines.length; j++) {
							VSphereVirtualMachine vsphereMachine = (VSphereVirtualMachine) serverInventory.findEntityByManagedObjectId(managedMachines[j].getMOR().getVal());
							if (vsphereMachine != null) 
								vsphereMachines.add(vsphereMachine);
						}
					}
				} catch (Exception ex) {
					logger.debug("Error processing virtual machines for datastore [{}]", datastoreName, ex);
				}
				
				// A datastore is added even when all three lists are empty.
				serverInventory.addDatastore(vsphereDatastore, vsphereDatacenter, vsphereHosts, vsphereMachines, extentDevicePaths);
				removeEntityFromErrorMap(serverId, inventoryErrorMap, managedDatastore);
			} catch (Exception ex) {
				if (logEntityError(serverId, inventoryErrorMap, managedDatastore))
					logger.debug("Error processing datastore [{}] in datacenter [{}]", datastoreName, vsphereDatacenter.getName(), ex);
			}
		}
	}
	
	private ManagedEntity[] getDataCenters(Folder rootFolder) throws Exception {
		InventoryNavigator inv = new InventoryNavigator(rootFolder);
		String[][] typeInfo = new String[][] { new String[] { "Datacenter", "name" } };
		// Searches recursively from the root, so datacenters inside nested folders are included
		// too.
		return inv.searchManagedEntities(typeInfo, true);
	}
	
	/**
	 * Keyed by the cluster's managed object ID, matching the parent ID used to group hosts. This
	 * gives an empty map, never null, when there are no clusters.
	 */
	private Map<String, ClusterComputeResource> getClusterComputeResourceMap(Datacenter datacenter) throws Exception {
		InventoryNavigator inv = new InventoryNavigator(datacenter);
		String[][] typeInfo = new String[][] { new String[] { "ClusterComputeResource", "name" } };
		ManagedEntity[] managedClusters = inv.searchManagedEntities(typeInfo, true);
		Map<String, ClusterComputeResource> clusters = new HashMap<String, ClusterComputeResource>();
		if (managedClusters != null && managedClusters.length > 0) {
			for (int i = 0; i < managedClusters.length; i++)
				clusters.put(managedClusters[i].getMOR().getVal(), (ClusterComputeResource) managedClusters[i]);
		}
		return clusters;
	}
	
	private ManagedEntity[] getHostSystems(Datacenter datacenter) throws Exception {
		InventoryNavigator inv = new InventoryNavigator(datacenter);
		String[][] typeInfo = new String[][] { new String[] { "HostSystem", "name" } };
		return inv.searchManagedEntities(typeInfo, true);
	}
	
	private ManagedEntity[] getVirtualMachinesInCluster(ClusterComputeResource cluster) throws Exception {
		InventoryNavigator inv = new InventoryNavigator(cluster);
		String[][] typeInfo = new String[][] { new String[] { "VirtualMachine", "name" } };
		return inv.searchManagedEntities(typeInfo, true);
	}

}
