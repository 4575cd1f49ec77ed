package com.zaltadex.ignite.vsphere.domain;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.vsphere.utils.VSphereEntityNameComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains relevant inventory information for a single vSphere server. When the inventory is
 * loaded from the repository, entities are accessed by ID. When inventory is loaded from a
 * connection to a live vCenter or ESX server, the relationship maps are populated using managed
 * object IDs as keys. While Ignite ID keys and managed object ID keys cannot be mixed within the
 * same entity relationship maps, entities are stored in both types of maps (see
 * {@link #entityByManagedObjectIdMap} and {@link #entityByIgniteIdMap}) so that different types of
 * look-ups can be handled.
 */
public class VSphereServerInventory {

	// Entity lookup maps
	private Map<Long, VSphereEntity> entityByIgniteIdMap = new HashMap<>();
	private Map<String, VSphereEntity> entityByManagedObjectIdMap = new HashMap<>();
	private VSphereInventorySource source;

	private VSphereServer server;

	// Various entity relationship maps
	private List<VSphereDatacenter> datacenterList = new ArrayList<>();
	private Map<String, Map<VSphereEntityType, List<VSphereEntity>>> datacenterEntitiesMap = new HashMap<>();
	private Map<String, Map<VSphereEntityType, List<VSphereEntity>>> clusterEntitiesMap = new HashMap<>();
	private Map<String, List<VSphereEntity>> hostVMsMap = new HashMap<>();
	private Map<String, List<VSphereHost>> datastoreHostMap = new HashMap<>();
	private Map<String, List<VSphereVirtualMachine>> datastoreVMMap = new HashMap<>();
	private Map<String, List<String>> datastoreDeviceMap = new HashMap<>();

	private boolean inventoryLocked = false;
	private VSphereEntityNameComparator entityNameComparator = new VSphereEntityNameComparator();

	/**
	 * Creates a new VSphere inventory object to represent the contents of a single vCenter Server
	 * or ESX connection that has been established.
	 * 
	 * @param server The server that this inventory represents
	 * @param source An indicator for the source of the inventory
	 */
	public VSphereServerInventory(VSphereServer server, VSphereInventorySource source) {
		this.server = server;
		this.source = source;
	}

	/*
	 * Accessor and summary methods.
	 */

	/**
	 * Returns an indication for the source data that was used to create this inventory.
	 * 
	 * @return The source data indicator
	 */
	public VSphereInventorySource getSource() {
		return source;
	}

	/**
	 * Returns the vCenter or ESX server that this inventory contains information about.
	 * 
	 * @return The server entity object
	 */
	public VSphereServer getServer() {
		return server;
	}

	/**
	 * Locks down the inventory's content and disallows further additions.
	 */
	public void lockInventory() {
		inventoryLocked = true;
	}

	/**
	 * Validates that the inventory can be modified.
	 */
	private void validateInventoryAddition() {
		if (inventoryLocked) {
			throw new IllegalStateException("Inventory has been locked and cannot be modified");
		}
	}

	/* Inventory Maintenance Methods */

	private void addEntityToMaps(VSphereEntity entity) {
		// Add to all maps. Note that some entities won't have an ID until they've been persisted.
		if (entity.getId() != null) {
			// Entities not yet persisted have a null ID and are left out of this map, so Ignite ID
			// lookups miss them.
			entityByIgniteIdMap.put(entity.getId(), entity);
		}
		// Keyed by managed object ID for every entity, so this map's size is the entity count; a
		// second entity with the same managed object ID replaces the first.
		entityByManagedObjectIdMap.put(entity.getManagedObjectId(), entity);
	}

	/**
	 * Adds an entity to a datacenter's entity relationship map to indicate that it was found in/on
	 * that datacenter.
	 * 
	 * @param child The entity to add (cluster, host, or datastore)
	 * @param parent The datacenter to add the entity to
	 */
	private void addEntityToDatacenter(VSphereEntity child, VSphereDatacenter parent) {
		// Add the entity to the map
		Map<VSphereEntityType, List<VSphereEntity>> entityListMap = datacenterEntitiesMap.get(parent.getManagedObjectId());
		if (entityListMap != null) {
			// Throws NullPointerException for an entity type without a list here; only cluster,
			// host and datastore lists are created in addDatacenter, so a VM passed in fails.
			entityListMap.get(child.getEntityType()).add(child);
		} else {
			// The datacenter must have been added through addDatacenter first, or its relationship
			// map does not exist and the add fails here.
			throw new IllegalStateException("The datacenter [" + parent.getName() + "] for " + child.getEntityType()
					+ " [" + child.getName() + "] could not be located.");
		}
	}

	/**
	 * Adds a datacenter to the inventory.
	 * 
	 * @param datacenter The datacenter that is to be added
	 */
	public void addDatacenter(VSphereDatacenter datacenter) {
		validateInventoryAddition();

		// Add the datacenter to the datacenter list and initialize its entity relationship map
		datacenterList.add(datacenter);
		// Every datacenter starts with empty cluster, host and datastore lists, so later adds and
		// lookups by type find a list rather than null.
		Map<VSphereEntityType, List<VSphereEntity>> entityListMap = new HashMap<VSphereEntityType, List<VSphereEntity>>();
		entityListMap.put(VSphereEntityType.CLUSTER, new ArrayList<VSphereEntity>());
		entityListMap.put(VSphereEntityType.HOST, new ArrayList<VSphereEntity>());
		entityListMap.put(VSphereEntityType.DATASTORE, new ArrayList<VSphereEntity>());
		datacenterEntitiesMap.put(datacenter.getManagedObjectId(), entityListMap);

		// Registered under its managed object ID always, and under its Ignite ID only when that ID
		// is set.
		addEntityToMaps(datacenter);
	}

	/**
	 * Adds a datastore to the inventory.
	 * 
	 * @param datastore The datastore object that is to be added
	 * @param datacenter The datastore's datacenter
	 * @param hosts The hosts that are connected to the datastore (if any)
	 * @param virtualMachines The virtual machines that are hosted by the datastore (if any)
	 * @param devices The list of devices/LUNs backing the datastore
	 */
	public void addDatastore(VSphereDatastore datastore, VSphereDatacenter datacenter, List<VSphereHost> hosts,
			List<VSphereVirtualMachine> virtualMachines, List<String> devices) {
		validateInventoryAddition();

		addEntityToMaps(datastore);
		// The datastore's datacenter must already be added, else this throws and the datastore
		// stays in the lookup maps without relationship entries.
		addEntityToDatacenter(datastore, datacenter);

		// Set up datastore device mapping
		if (devices != null && !devices.isEmpty()) {
			// The caller's lists are wrapped, not copied, so later changes to them through the
			// caller's reference show here.
			datastoreDeviceMap.put(datastore.getManagedObjectId(), Collections.unmodifiableList(devices));
		} else {
			// Null or empty input is stored as an empty list, so the datastore getters return an
			// empty list rather than null for any added datastore.
			List<String> emptyList = Collections.emptyList();
			datastoreDeviceMap.put(datastore.getManagedObjectId(), emptyList);
		}

		// Set up datastore host mapping
		if (hosts != null && !hosts.isEmpty()) {
			datastoreHostMap.put(datastore.getManagedObjectId(), Collections.unmodifiableList(hosts));
		} else {
			List<VSphereHost> emptyList = Collections.emptyList();
			datastoreHostMap.put(datastore.getManagedObjectId(), emptyList);
		}

		// Set up datastore VM mapping
		if (virtualMachines != null && !virtualMachines.isEmpty()) {
			datastoreVMMap.put(datastore.getManagedObjectId(), Collections.unmodifiableList(virtualMachines));
		} else {
			List<VSphereVirtualMachine> emptyList = Collections.emptyList();
			datastoreVMMap.put(datastore.getManagedObjectId(), emptyList);
		}
	}

	/**
	 * Adds a cluster to the inventory.
	 * 
	 * @param cluster The cluster object that is to be added
	 * @param datacenter The cluster's datacenter
	 */
	public void addCluster(VSphereCluster cluster, VSphereDatacenter datacenter) {
		validateInventoryAddition();

		addEntityToMaps(cluster);
		// The datacenter must exist first; the cluster's own map is created only after this
		// succeeds, so hosts and VMs must be added after their cluster.
		addEntityToDatacenter(cluster, datacenter);

		// Create a relationship map for entities in the cluster
		Map<VSphereEntityType, List<VSphereEntity>> entityListMap = new HashMap<VSphereEntityType, List<VSphereEntity>>();
		entityListMap.put(VSphereEntityType.HOST, new ArrayList<VSphereEntity>());
		entityListMap.put(VSphereEntityType.VIRTUAL_MACHINE, new ArrayList<VSphereEntity>());
		clusterEntitiesMap.put(cluster.getManagedObjectId(), entityListMap);
	}

	/**
	 * Adds a host to the inventory.
	 * 
	 * @param host The host object that is to be added
	 * @param cluster The host's cluster (if clustered)
	 * @param datacenter The host's datacenter (if not clustered)
	 */
	public void addHost(VSphereHost host, VSphereCluster cluster, VSphereDatacenter datacenter) {
		validateInventoryAddition();

		addEntityToMaps(host);

		// Only standalone hosts go in the datacenter's host list; clustered hosts are reached
		// through their cluster's map instead.
		if (!host.isClustered()) {
			addEntityToDatacenter(host, datacenter);
		}

		// Initialize the VM list for the host
		hostVMsMap.put(host.getManagedObjectId(), new ArrayList<VSphereEntity>());

		if (host.isClustered()) {
			// Add the host to the cluster's entity relationship map
			Map<VSphereEntityType, List<VSphereEntity>> entityListMap = clusterEntitiesMap
					.get(cluster.getManagedObjectId());

			if (entityListMap != null) {
				entityListMap.get(VSphereEntityType.HOST).add(host);
			} else {
				throw new IllegalStateException("The cluster [" + cluster.getName() + "] for host " + "["
						+ host.getName() + "] could not be located.");
			}
		}
	}

	/**
	 * Adds a virtual machine to the inventory.
	 * 
	 * @param virtualMachine The virtual machine object that is to be added
	 * @param datacenter The virtual machine's datacenter
	 * @param container The virtual machine's container object (either a cluster or a host). If the
	 *            container is a host, it must be a standalone host.
	 * @param host The host that the virtual machine is currently running on (if clustered, else
	 *            null).
	 */
	public void addVirtualMachine(VSphereVirtualMachine virtualMachine, VSphereDatacenter datacenter,
			VSphereVirtualMachineContainer container, VSphereHost host) {
		validateInventoryAddition();

		addEntityToMaps(virtualMachine);

		List<VSphereEntity> vmList;

		// Clustered VMs are listed under their cluster, standalone VMs under their host, so each
		// VM has exactly one container list.
		if (virtualMachine.isClustered()) {
			// Add the virtual machine to its cluster's entity relationship map
			Map<VSphereEntityType, List<VSphereEntity>> entityListMap = clusterEntitiesMap
					.get(container.getManagedObjectId());

			if (entityListMap != null) {
				vmList = entityListMap.get(VSphereEntityType.VIRTUAL_MACHINE);
			} else {
				throw new IllegalStateException("The cluster [" + container.getName() + "] for virtual machine " + "["
						+ virtualMachine.getName() + "] could not be located.");
			}
		} else {
			// Associate the virtual machine with its standalone host
			vmList = hostVMsMap.get(container.getManagedObjectId());
			if (vmList == null) {
				throw new IllegalStateException("The host [" + container.getName() + "] for virtual machine " + "["
						+ virtualMachine.getName() + "] could not be located.");
			}
		}

		vmList.add(virtualMachine);

		// Associate the virtual machine with its current host if clustered
		if (host != null && virtualMachine.isClustered()) {
			vmList = hostVMsMap.get(host.getManagedObjectId());
			if (vmList != null) {
				vmList.add(virtualMachine);
			} else {
				throw new IllegalStateException("The current host [" + host.getName() + "] for virtual machine " + "["
						+ virtualMachine.getName() + "] could not be located.");
			}
		}
	}

	/* Inventory Retrieval Methods */

	/**
	 * Returns the number of entity objects in this inventory.
	 * 
	 * @return The inventory's current entity count
	 */
	public int getEntityCount() {
		// Counts managed object ID entries, so it covers unpersisted entities too, but the server
		// itself is not counted unless it was added.
		return entityByManagedObjectIdMap.size();
	}

	/**
	 * Returns a list containing all of the managed objects in this inventory except servers. The
	 * containers that must precede an entity in the list are returned first. The entities are
	 * returned in the following order:
	 * <ul>
	 * <li>1. Datacenters
	 * <li>2. Clusters
	 * <li>3. Hosts
	 * <li>4. VMs
	 * <li>5. Datastores
	 * </ul>
	 * 
	 * @return The individual entity objects
	 */
	public List<VSphereEntity> getAllEntities() {
		// The order lets a consumer process each container before the entities that reference it.
		List<VSphereEntity> allEntities = new ArrayList<>();
		allEntities.addAll(getDatacenters());
		allEntities.addAll(getClusters());
		allEntities.addAll(getHosts());
		allEntities.addAll(getVirtualMachines());
		allEntities.addAll(getDatastores());
		return Collections.unmodifiableList(allEntities);
	}

	/**
	 * Locates an entity in the inventory by its Ignite Id. Only supported when the inventory was
	 * loaded from the repository.
	 * 
	 * @param igniteId The Ignite ID associated with the entity
	 * @return The entity, else null if the entity cannot be located
	 */
	public VSphereEntity findEntityByIgniteId(Long igniteId) {
		// Ignite ID lookups are refused for live inventories, since their entities may have no ID
		// yet.
		if (getSource() == VSphereInventorySource.REPOSITORY) {
			return entityByIgniteIdMap.get(igniteId);
		} else {
			throw new IllegalStateException(
					"Entity access by ID is only allowed when the inventory was built from data in the Repository");
		}
	}

	/**
	 * Locates an entity in the inventory by its managed object ID.
	 * 
	 * @param managedObjectId The managed object ID associated with the entity
	 * @return The entity, else null if the entity cannot be located
	 */
	public VSphereEntity findEntityByManagedObjectId(String managedObjectId) {
		return entityByManagedObjectIdMap.get(managedObjectId);
	}

	/**
	 * Locates a virtual machine by its unique identifier.
	 * 
	 * @param uuid The virtual machine's unique identifier (globally unique ID)
	 * @return The virtual machine, else null if the entity cannot be located
	 */
	public VSphereVirtualMachine findVirtualMachineByUUID(String uuid) {
		// A null or empty UUID returns null without scanning.
		if (!StringUtils.isEmpty(uuid)) {
			for (int i = 0; i < datacenterList.size(); i++) {
				List<VSphereEntity> virtualMachines = getVirtualMachines(datacenterList.get(i));
				for (int j = 0; j < virtualMachines.size(); j++) {
					// Only clustered VMs and VMs of standalone hosts are searched; the cast holds
					// because only VMs are added to these lists.
					VSphereVirtualMachine virtualMachine = (VSphereVirtualMachine) virtualMachines.get(j);
					if (uuid.equals(virtualMachine.getUniqueIdentifier())) {
						return virtualMachine;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Locates a host by its unique hardware identifier.
	 * 
	 * @param hardwareUuid The host's unique hardware identifier (hardware ID)
	 * @return The host, else null if the entity cannot be located
	 */
	public VSphereHost findHostByHardwareUUID(String hardwareUuid) {
		if (!StringUtils.isEmpty(hardwareUuid)) {
			for (int i = 0; i < datacenterList.size(); i++) {
				List<VSphereEntity> hosts = getHosts(datacenterList.get(i));
				for (int j = 0; j < hosts.size(); j++) {
					VSphereHost host = (VSphereHost) hosts.get(j);
					if (hardwareUuid.equals(host.getUniqueHardwareIdentifier())) {
						return host;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns a list of all datacenters in this inventory sorted by name.
	 *
	 * @return The datacenter objects
	 */
	public List<VSphereDatacenter> getDatacenters() {
		// Sorted into a copy so the insertion order of datacenterList is kept.
		List<VSphereDatacenter> sortedDatacenterList = new ArrayList<VSphereDatacenter>(datacenterList);
		Collections.sort(sortedDatacenterList, entityNameComparator);
		return Collections.unmodifiableList(sortedDatacenterList);
	}

	/**
	 * Returns a list of all datastores hosted in the server's datacenters.
	 * 
	 * @return The datastore objects
	 */
	public List<VSphereDatastore> getDatastores() {
		List<VSphereDatastore> allDatastores = new ArrayList<>();
		for (int i = 0; i < datacenterList.size(); i++) {
			getDatastores(datacenterList.get(i)).forEach(e -> allDatastores.add((VSphereDatastore) e));
		}

		// Sort the list of datastores
		Collections.sort(allDatastores, entityNameComparator);

		return Collections.unmodifiableList(allDatastores);
	}

	/**
	 * Returns a list of all clusters contained in the server's datacenters.
	 * 
	 * @return The cluster objects
	 */
	public List<VSphereCluster> getClusters() {
		List<VSphereCluster> allClusters = new ArrayList<>();
		for (int i = 0; i < datacenterList.size(); i++) {
			getClusters(datacenterList.get(i)).forEach(e -> allClusters.add((VSphereCluster) e));
		}

		// Sort the list of clusters
		Collections.sort(allClusters, entityNameComparator);

		return Collections.unmodifiableList(allClusters);
	}

	/**
	 * Returns a list of all hosts contained in the server's datacenters.
	 * 
	 * @return The host objects
	 */
	public List<VSphereHost> getHosts() {
		List<VSphereHost> allHosts = new ArrayList<>();
		for (int i = 0; i < datacenterList.size(); i++) {
			getHosts(datacenterList.get(i)).forEach(e -> allHosts.add((VSphereHost) e));
		}

		// Sort the list of hosts
		Collections.sort(allHosts, entityNameComparator);

		return Collections.unmodifiableList(allHosts);
	}

	/**
	 * Returns a list of all virtual machines contained in the server's datacenters.
	 * 
	 * @return The virtual machine objects
	 */
	public List<VSphereVirtualMachine> getVirtualMachines() {
		List<VSphereVirtualMachine> allVMs = new ArrayList<>();
		for (int i = 0; i < datacenterList.size(); i++) {
			getVirtualMachines(datacenterList.get(i)).forEach(e -> allVMs.add((VSphereVirtualMachine) e));
		}

		// Sort the list of virtual machines
		Collections.sort(allVMs, entityNameComparator);

		return Collections.unmodifiableList(allVMs);
	}

	/**
	 * Returns the datacenter that a specified datastore, cluster, host, or virtual machine
	 * inventory entity can be found in.
	 * 
	 * @param entity The entity whose datacenter is being requested
	 * @return The datacenter object
	 */
	public VSphereDatacenter getDatacenter(VSphereEntity entity) {
		// Repository inventories resolve by Ignite ID, live ones by managed object ID; the entity
		// must carry the ID matching the source.
		if (getSource() == VSphereInventorySource.REPOSITORY) {
			return (VSphereDatacenter) entityByIgniteIdMap.get(entity.getDatacenterId());
		} else {
			return (VSphereDatacenter) entityByManagedObjectIdMap.get(entity.getDatacenterManagedObjectId());
		}
	}

	/**
	 * Returns a list of datastores for a specified datacenter.
	 * 
	 * @param datacenter The datacenter containing the datastores
	 * @return The associated datastore objects
	 */
	public List<VSphereEntity> getDatastores(VSphereDatacenter datacenter) {
		List<VSphereEntity> datastores = null;

		// Locate the entity list in the datacenter entity relationship map
		Map<VSphereEntityType, List<VSphereEntity>> entityListMap = datacenterEntitiesMap.get(datacenter
				.getManagedObjectId());
		if (entityListMap != null) {
			datastores = entityListMap.get(VSphereEntityType.DATASTORE);
		}

		if (datastores != null) {
			// Sort the list of datastores
			Collections.sort(datastores, entityNameComparator);
			return Collections.unmodifiableList(datastores);
		} else {
			// A datacenter never added gives an empty list rather than an exception.
			return Collections.emptyList();
		}
	}

	/**
	 * Returns a list of clusters for a specified datacenter.
	 * 
	 * @param datacenter The datacenter containing the clusters
	 * @return The associated cluster objects
	 */
	public List<VSphereEntity> getClusters(VSphereDatacenter datacenter) {
		List<VSphereEntity> clusters = null;

		// Locate the cluster list in the datacenter entity relationship map.
		Map<VSphereEntityType, List<VSphereEntity>> entityListMap = datacenterEntitiesMap.get(datacenter
				.getManagedObjectId());
		if (entityListMap != null) {
			clusters = entityListMap.get(VSphereEntityType.CLUSTER);
		}

		if (clusters != null) {
			Collections.sort(clusters, entityNameComparator);
			return Collections.unmodifiableList(clusters);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Returns a list of hosts for a specified datacenter that are not part of any cluster.
	 * 
	 * @param datacenter The datacenter containing the hosts
	 * @return The associated host objects
	 */
	public List<VSphereEntity> getStandaloneHosts(VSphereDatacenter datacenter) {
		List<VSphereEntity> hosts = null;

		// Locate the host list in the datacenter entity relationship map.
		Map<VSphereEntityType, List<VSphereEntity>> entityListMap = datacenterEntitiesMap.get(datacenter
				.getManagedObjectId());
		if (entityListMap != null) {
			hosts = entityListMap.get(VSphereEntityType.HOST);
		}

		if (hosts != null) {
			// Sort the list of hosts
			Collections.sort(hosts, entityNameComparator);
			return Collections.unmodifiableList(hosts);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Returns a list of virtual machines for a specified datacenter.
	 * 
	 * @param datacenter The datacenter containing the virtual machines
	 * @return The associated virtual machine objects
	 */
	public List<VSphereEntity> getVirtualMachines(VSphereDatacenter datacenter) {
		List<VSphereEntity> allVMs = new ArrayList<>();

		// Locate all VMs hosted within clusters first.
		List<VSphereEntity> clusters = getClusters(datacenter);
		for (int i = 0; i < clusters.size(); i++) {
			allVMs.addAll(getVirtualMachines((VSphereCluster) clusters.get(i)));
		}

		// Locate VMs hosted by standalone hosts last.
		List<VSphereEntity> standaloneHosts = getStandaloneHosts(datacenter);
		for (int i = 0; i < standaloneHosts.size(); i++) {
			allVMs.addAll(getVirtualMachines((VSphereHost) standaloneHosts.get(i)));
		}

		// Sort the list of virtual machines
		Collections.sort(allVMs, entityNameComparator);

		return Collections.unmodifiableList(allVMs);
	}

	/**
	 * Returns a list of virtual machines hosted by a specified standalone host.
	 * 
	 * @param host The host hosting the virtual machines
	 * @return The associated virtual machine objects
	 */
	public List<VSphereEntity> getVirtualMachines(VSphereHost host) {
		List<VSphereEntity> virtualMachines = null;

		// Locate the virtual machine list in the host VM map. Clustered hosts have their virtual
		// machines under the associated cluster.
		if (!host.isClustered()) {
			virtualMachines = hostVMsMap.get(host.getManagedObjectId());
		}

		if (virtualMachines != null) {
			// Sort the list of virtual machines
			Collections.sort(virtualMachines, entityNameComparator);
			return Collections.unmodifiableList(virtualMachines);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Returns a list of virtual machines hosted by a specified cluster.
	 * 
	 * @param cluster The cluster housing the virtual machines
	 * @return The associated virtual machine objects
	 */
	public List<VSphereEntity> getVirtualMachines(VSphereCluster cluster) {
		List<VSphereEntity> virtualMachines = null;

		// Locate the virtual machine list in the cluster entity relationship map.
		Map<VSphereEntityType, List<VSphereEntity>> entityListMap = clusterEntitiesMap.get(cluster.getManagedObjectId());
		if (entityListMap != null) {
			virtualMachines = entityListMap.get(VSphereEntityType.VIRTUAL_MACHINE);
		}

		if (virtualMachines != null) {
			// Sort the list of virtual machines
			Collections.sort(virtualMachines, entityNameComparator);
			return Collections.unmodifiableList(virtualMachines);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Returns a list of hosts for a specified datacenter.
	 * 
	 * @param datacenter The datacenter containing the hosts
	 * @return The associated host objects
	 */
	public List<VSphereEntity> getHosts(VSphereDatacenter datacenter) {
		List<VSphereEntity> allHosts = new ArrayList<>();

		// Locate all hosts that are a part of a cluster
		List<VSphereEntity> clusters = getClusters(datacenter);
		for (int i = 0; i < clusters.size(); i++) {
			// Cluster hosts are not in the datacenter host list, so both sources are joined to get
			// every host once.
			allHosts.addAll(getHosts((VSphereCluster) clusters.get(i)));
		}

		// Locate standalone hosts (i.e., hosts that are not part of a cluster)
		allHosts.addAll(getStandaloneHosts(datacenter));

		// Sort the list of hosts
		Collections.sort(allHosts, entityNameComparator);

		return Collections.unmodifiableList(allHosts);
	}

	/**
	 * Returns a list of hosts for a specified cluster.
	 * 
	 * @param cluster The cluster containing the hosts
	 * @return The associated host objects
	 */
	public List<VSphereEntity> getHosts(VSphereCluster cluster) {
		List<VSphereEntity> hosts = null;

		// Locate the host list in the cluster entity relationship map.
		Map<VSphereEntityType, List<VSphereEntity>> entityListMap = clusterEntitiesMap.get(cluster.getManagedObjectId());
		if (entityListMap != null) {
			hosts = entityListMap.get(VSphereEntityType.HOST);
		}

		if (hosts != null) {
			// Sort the list of hosts
			Collections.sort(hosts, entityNameComparator);
			return Collections.unmodifiableList(hosts);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Returns the cluster containing a specified host.
	 * 
	 * @param host The host that the cluster object is being requested for
	 * @return The cluster that the host is a part of (if any, else null)
	 */
	public VSphereCluster getCluster(VSphereHost host) {
		// A standalone host returns null without a lookup.
		if (host.isClustered()) {
			if (getSource() == VSphereInventorySource.REPOSITORY) {
				return (VSphereCluster) entityByIgniteIdMap.get(host.getClusterId());
			} else {
				return (VSphereCluster) entityByManagedObjectIdMap.get(host.getClusterManagedObjectId());
			}
		} else {
			return null;
		}
	}

	/**
	 * Returns the container (either a cluster or a standalone host) for a specified virtual
	 * machine.
	 * 
	 * @param virtualMachine The virtual machine that the cluster or host is being requested for
	 * @return The cluster or host that contains the virtual machine
	 */
	public VSphereVirtualMachineContainer getVirtualMachineContainer(VSphereVirtualMachine virtualMachine) {
		if (getSource() == VSphereInventorySource.REPOSITORY) {
			return (VSphereVirtualMachineContainer) entityByIgniteIdMap.get(virtualMachine.getContainerId());
		} else {
			return (VSphereVirtualMachineContainer) entityByManagedObjectIdMap.get(virtualMachine
					.getContainerManagedObjectId());
		}
	}

	/**
	 * Returns the host that a virtual machine is currently running on.
	 * 
	 * @param virtualMachine The virtual machine whose current host is being requested
	 * @return The VSphereHost that the VM is running on (if any, else null)
	 */
	public VSphereHost getCurrentHost(VSphereVirtualMachine virtualMachine) {
		if (getSource() == VSphereInventorySource.REPOSITORY) {
			if (virtualMachine.getCurrentHostId() != null) {
				return (VSphereHost) entityByIgniteIdMap.get(virtualMachine.getCurrentHostId());
			}
		} else {
			if (virtualMachine.getCurrentHostManagedObjectId() != null) {
				return (VSphereHost) entityByManagedObjectIdMap.get(virtualMachine.getCurrentHostManagedObjectId());
			}
		}

		return null;
	}

	/**
	 * Returns a list of hosts for a specified datastore.
	 * 
	 * @param datastore The datastore whose host list is being requested
	 * @return The associated host objects
	 */
	public List<VSphereHost> getDatastoreHosts(VSphereDatastore datastore) {
		// Returns null for a datastore never added; added datastores always have a list, empty if
		// none was given.
		return datastoreHostMap.get(datastore.getManagedObjectId());
	}

	/**
	 * Returns a list of virtual machines for a specified datastore.
	 * 
	 * @param datastore The datastore whose virtual machine list is being requested
	 * @return The associated virtual machines
	 */
	public List<VSphereVirtualMachine> getDatastoreVirtualMachines(VSphereDatastore datastore) {
		return datastoreVMMap.get(datastore.getManagedObjectId());
	}

	/**
	 * Returns a list of devices or LUNs for a specified datastore.
	 * 
	 * @param datastore The datastore whose device/LUN list is being requested
	 * @return The associated device/LUN list
	 */
	public List<String> getDatastoreDevices(VSphereDatastore datastore) {
		return datastoreDeviceMap.get(datastore.getManagedObjectId());
	}
}
