/*
 * Computes the changes that bring a stored vSphere inventory for one server in line with a freshly
 * discovered one, and collects creates, updates, deletes, datastore mappings and virtual machine
 * migrations into a VSphereInventoryChanges result. getInventoryChanges takes one of two paths.
 * When nothing is stored yet, it schedules the whole discovered inventory, folding in data held
 * under matching registered ESX servers. Otherwise it compares datacenters, clusters, hosts,
 * virtual machines and datastores in that order. Each comparison matches discovered entities to
 * stored ones by equals, copies stored ids onto matched discovered entities, and resolves parent
 * ids by managed object id, changing entity objects in place before handing them to the result.
 */
package com.zaltadex.idc.vsphere.inventory.comparators;

import com.zaltadex.idc.vsphere.inventory.VSphereInventoryChanges;
import com.zaltadex.idc.vsphere.inventory.VirtualMachineMigration;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.vsphere.dao.VSphereInventoryFromRepositoryDao;
import com.zaltadex.ignite.vsphere.domain.VSphereCluster;
import com.zaltadex.ignite.vsphere.domain.VSphereDatacenter;
import com.zaltadex.ignite.vsphere.domain.VSphereDatastore;
import com.zaltadex.ignite.vsphere.domain.VSphereEntity;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.ignite.vsphere.domain.VSphereHost;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.ignite.vsphere.domain.VSphereServerInventory;
import com.zaltadex.ignite.vsphere.domain.VSphereServerType;
import com.zaltadex.ignite.vsphere.domain.VSphereVirtualMachine;
import com.zaltadex.ignite.vsphere.domain.VSphereVirtualMachineContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The only instance state is the DAO, which each call reads but never changes.
 */
public class VSphereInventoryComparator {

	private static final Logger LOGGER = LoggerFactory.getLogger(VSphereInventoryComparator.class);

	/**
	 * Read only by assimilateRegisteredHosts to load each matched ESX server's stored inventory,
	 * so it must be set through the setter before a first capture of a vCenter server that matches
	 * any ESX server.
	 */
	private VSphereInventoryFromRepositoryDao repoSourcedInventoryDao;

	public void setRepositorySourcedInventoryDao(VSphereInventoryFromRepositoryDao sourcedInventoryDao) {
		this.repoSourcedInventoryDao = sourcedInventoryDao;
	}

	/**
	 * Returns a result bound to server. ignoreServers is consulted only on the first-capture path
	 * of a vCenter server, where an ESX entry whose UUID equals a discovered host's hardware
	 * identifier is treated as already holding part of this inventory.
	 */
	@SuppressWarnings("unchecked")
	public VSphereInventoryChanges getInventoryChanges(List<VSphereServer> ignoreServers, final VSphereServer server,
			final VSphereServerInventory repositoryInventory, final VSphereServerInventory discoveredInventory) {

		final VSphereInventoryChanges results = new VSphereInventoryChanges(server);
		// A stored entity count of zero is the only test for first capture; any other count runs
		// the five comparisons instead.
		if (repositoryInventory.getEntityCount() == 0) { // First time vSphere inventory has been captured for server...
			results.markAsNewInventory();
			List<VSphereServer> clusteredESXHosts = new ArrayList<VSphereServer>();

			if (server.getServerType() == VSphereServerType.VCENTER) {
				List<VSphereHost> hosts = discoveredInventory.getHosts();
				// Example: if ignoreServers holds ESX servers E1 (uuid U1) and E2 (uuid U2) and
				// the discovered hosts carry hardware identifiers U2 and U3, only E2 is collected;
				// the inner break adds each ESX server at most once.
				for (int n = 0; n < ignoreServers.size(); n++) {
					VSphereServer esx = ignoreServers.get(n);
					if (esx.getServerType() == VSphereServerType.ESX) {
						String uuid = esx.getUuid();
						for (int j = 0; j < hosts.size(); j++)
							if (uuid.equals(hosts.get(j).getUniqueHardwareIdentifier())) {
								clusteredESXHosts.add(esx);
								break;
							}
					}
				}
			}

			// When at least one ESX server matched, its stored entities are reconciled; otherwise
			// every discovered entity is created.
			if (clusteredESXHosts.isEmpty() == false) {
				assimilateRegisteredHosts(results, clusteredESXHosts, server, discoveredInventory);
			} else { // All entities are unknown and can be created as new...
				List<VSphereEntity> allEntities = discoveredInventory.getAllEntities();
				for (int i = 0; i < allEntities.size(); i++) {
					results.addEntityForCreate(allEntities.get(i));
				}
			}

			// Device, host and virtual machine mappings are recorded for every discovered
			// datastore on both first-capture branches, keyed by the datastore's managed object
			// id.
			List<VSphereDatastore> datastores = discoveredInventory.getDatastores();
			for (int i = 0; i < datastores.size(); i++) {
				VSphereDatastore ds = datastores.get(i);

				List<String> dsDevices = discoveredInventory.getDatastoreDevices(ds);
				results.addDatastoreDevices(ds.getManagedObjectId(), dsDevices);

				List<VSphereHost> dsHosts = discoveredInventory.getDatastoreHosts(ds);
				results.addDatastoreHosts(ds.getManagedObjectId(), dsHosts);

				List<VSphereVirtualMachine> dsVMs = discoveredInventory.getDatastoreVirtualMachines(ds);
				results.addDatastoreVirtualMachines(ds.getManagedObjectId(), dsVMs);
			}
		} else { // Find differences between results captured by vCenter API and what was previously stored by IDC
			// Parent ids are resolved against the repository inventory by managed object id, so a
			// parent that is itself new in this pass gives its children no parent id here.
			compareDatacenters(results, discoveredInventory, repositoryInventory);
			compareClusters(results, discoveredInventory, repositoryInventory);
			compareHosts(results, discoveredInventory, repositoryInventory);
			compareVirtualMachines(results, discoveredInventory, repositoryInventory);
			compareDatastores(results, discoveredInventory, repositoryInventory);
		}

		return results;
	}

	/* Only applicable when no vSphere entities have been previously processed under the vCenter server. */
	private void assimilateRegisteredHosts(VSphereInventoryChanges results, List<VSphereServer> clusteredESXHosts,
			VSphereServer server, VSphereServerInventory discoveredInventory) {

		// Stored hosts are keyed by hardware identifier and stored virtual machines by unique
		// identifier, gathered across all matched ESX servers; when two servers hold the same key,
		// the later server's entry replaces the earlier one.
		Map<String, VSphereHost> dupHostMap = new HashMap<String, VSphereHost>();
		Map<String, VSphereVirtualMachine> dupVMMap = new HashMap<String, VSphereVirtualMachine>();

		for (int i = 0; i < clusteredESXHosts.size(); i++) {
			VSphereServer sdkServer = clusteredESXHosts.get(i);
			// Each matched ESX server is scheduled for deletion along with its stored datacenters
			// and datastores, while its hosts and virtual machines are kept for reuse below.
			results.addServerToDelete(sdkServer);

			VSphereServerInventory entityInventory = repoSourcedInventoryDao.getServerInventory(sdkServer);

			List<VSphereDatacenter> dcList = entityInventory.getDatacenters();
			for (int n = 0; n < dcList.size(); n++) {
				results.addEntityForDelete(dcList.get(n));
			}

			List<VSphereDatastore> dsList = entityInventory.getDatastores();
			for (int n = 0; n < dsList.size(); n++) {
				results.addEntityForDelete(dsList.get(n));
			}

			List<VSphereHost> hostList = entityInventory.getHosts();
			for (int n = 0; n < hostList.size(); n++) {
				VSphereHost host = hostList.get(n);
				dupHostMap.put(host.getUniqueHardwareIdentifier(), host);
			}

			List<VSphereVirtualMachine> vmList = entityInventory.getVirtualMachines();
			for (int n = 0; n < vmList.size(); n++) {
				VSphereVirtualMachine vm = vmList.get(n);
				dupVMMap.put(vm.getUniqueIdentifier(), vm);
			}
		}

		// A stored host that is also discovered keeps its repository id: the id is copied onto the
		// discovered host, which is then reported as an update rather than a create. Stored hosts
		// that are not discovered are neither updated nor deleted here.
		for (VSphereHost repoHost : dupHostMap.values()) {
			VSphereHost discHost = discoveredInventory.findHostByHardwareUUID(repoHost.getUniqueHardwareIdentifier());
			if (discHost != null) {
				discHost.setId(repoHost.getId());
				results.addEntityForUpdate(discHost);
			}
		}

		for (VSphereVirtualMachine repoVM : dupVMMap.values()) {
			VSphereVirtualMachine discVM = discoveredInventory.findVirtualMachineByUUID(repoVM.getUniqueIdentifier());
			if (discVM != null) {
				discVM.setId(repoVM.getId());
				results.addEntityForUpdate(discVM);
			}
		}

		// Creates every discovered entity except hosts and virtual machines whose identifiers are
		// keys in the maps, so reused entities are not created twice. Example: a discovered host
		// U2 with U2 in dupHostMap is skipped, while a host U3 is created.
		List<VSphereEntity> allEntities = discoveredInventory.getAllEntities();
		for (int n = 0; n < allEntities.size(); n++) {
			VSphereEntity entity = allEntities.get(n);
			boolean markAsNew = true;
			if (entity.getEntityType() == VSphereEntityType.HOST) {
				if (dupHostMap.containsKey(((VSphereHost) entity).getUniqueHardwareIdentifier()))
					markAsNew = false;
			} else if (entity.getEntityType() == VSphereEntityType.VIRTUAL_MACHINE
					&& dupVMMap.containsKey(((VSphereVirtualMachine) entity).getUniqueIdentifier()))
				markAsNew = false;

			if (markAsNew)
				results.addEntityForCreate(entity);
		}
	}

	/**
	 * Matches discovered datacenters to stored ones by equals. A match is updated only when the
	 * stored one is hidden or its name differs, and it takes the stored id so the update targets
	 * the existing record; unmatched discovered datacenters are created.
	 */
	private void compareDatacenters(final VSphereInventoryChanges results, final VSphereServerInventory discoveredInventory,
			final VSphereServerInventory repositoryInventory) {
		final List<VSphereDatacenter> repoDCs = repositoryInventory.getDatacenters();
		final List<VSphereDatacenter> discDCs = discoveredInventory.getDatacenters();

		for (int i = 0; i < discDCs.size(); i++) {
			VSphereDatacenter discDC = discDCs.get(i);
			int indexOfRepoDC = repoDCs.indexOf(discDC);
			if (indexOfRepoDC >= 0) {
				boolean isMod = false;
				VSphereDatacenter repoDC = repoDCs.get(indexOfRepoDC);
				if (repoDC.isVisible() == false) {
					isMod = true;
				} else if (discDC.getName().equals(repoDC.getName()) == false) {
					isMod = true;
				}

				if (isMod) {
					discDC.setId(repoDC.getId());
					results.addEntityForUpdate(discDC);
				}
			} else {
				results.addEntityForCreate(discDC);
			}
		}

		// Stored datacenters absent from discovery are hidden and updated once; ones already
		// hidden are skipped, so later runs do not report them again.
		for (int i = 0; i < repoDCs.size(); i++) {
			VSphereDatacenter repoDC = repoDCs.get(i);
			if (discDCs.contains(repoDC) == false && repoDC.isVisible()) { // Datacenter now missing from vCenter
				LOGGER.info("The vSphere datacenter [{}] exists in the Repository inventory but is not currently visible to Ignite through vSphere. The datacenter may have been removed from the vCenter server or a permission change may prevent this datacenter from being accessible to the user used to log into the server. The datacenter will marked in the Repository as not visible.", 
						repoDC.getName());

				repoDC.setVisible(false);
				results.addEntityForUpdate(repoDC);
			}
		}
	}

	/**
	 * Matches clusters like datacenters and also checks the parent datacenter. A cluster whose
	 * discovered and stored datacenters share a managed object id inherits the stored datacenter
	 * id; otherwise it counts as modified and its datacenter id is resolved by lookup.
	 */
	private void compareClusters(final VSphereInventoryChanges results, final VSphereServerInventory discoveredInventory,
			final VSphereServerInventory repositoryInventory) {
		final List<VSphereCluster> repoClusters = repositoryInventory.getClusters();
		final List<VSphereCluster> discClusters = discoveredInventory.getClusters();

		for (int i = 0; i < discClusters.size(); i++) {
			boolean datacenterNotFound = false;
			VSphereCluster discCluster = discClusters.get(i);
			int indexOfRepoCluster = repoClusters.indexOf(discCluster);
			if (indexOfRepoCluster >= 0) {
				boolean isMod = false;
				VSphereCluster repoCluster = repoClusters.get(indexOfRepoCluster);

				if (repoCluster.isVisible() == false) {
					isMod = true;
				} else if (discCluster.getName().equals(repoCluster.getName()) == false) {
					isMod = true;
				}

				VSphereDatacenter discDatacenter = discoveredInventory.getDatacenter(discCluster);
				VSphereDatacenter repoDatacenter = repositoryInventory.getDatacenter(repoCluster);
				if (discDatacenter.getManagedObjectId().equals(repoDatacenter.getManagedObjectId()) == false) {
					isMod = true;
					datacenterNotFound = true;
				} else {
					discCluster.setDatacenterId(repoCluster.getDatacenterId());
				}

				if (isMod) {
					discCluster.setId(repoCluster.getId());
					results.addEntityForUpdate(discCluster);
				}
			} else {
				datacenterNotFound = true;
				results.addEntityForCreate(discCluster);
			}

			// For new or moved clusters, finds the discovered datacenter's managed object id in
			// the stored inventory; if that datacenter is itself new, no datacenter id is assigned
			// here.
			if (datacenterNotFound) {
				VSphereDatacenter discDatacenter = discoveredInventory.getDatacenter(discCluster);
				VSphereEntity repoDatacenter = repositoryInventory.findEntityByManagedObjectId(discDatacenter.getManagedObjectId());
				if (repoDatacenter != null) {
					discCluster.setDatacenterId(repoDatacenter.getId());
				}
			}
		}

		// Missing clusters are hidden rather than deleted, and only while still visible.
		for (int i = 0; i < repoClusters.size(); i++) {
			VSphereCluster repoCluster = repoClusters.get(i);
			if (discClusters.contains(repoCluster) == false && repoCluster.isVisible()) { // Cluster now missing from vCenter
				LOGGER.info("The vSphere cluster [{}] exists in the Repository inventory but is not currently visible to Ignite through vSphere. The cluster may have been removed from the vCenter server or a permission change may prevent this cluster from being accessible to the user used to log into the server. The cluster will marked in the Repository as not visible.",
						repoCluster.getName());

				repoCluster.setVisible(false);
				results.addEntityForUpdate(repoCluster);
			}
		}
	}

	/**
	 * Compares hosts on visibility, name, managed object id, hardware identifier, cluster
	 * membership and datacenter, and resolves cluster and datacenter ids the way clusters resolve
	 * theirs. Unlike the other types, a discovered host that fails the equals match gets a second
	 * chance through a managed object id lookup.
	 */
	private void compareHosts(final VSphereInventoryChanges results, final VSphereServerInventory discoveredInventory,
			final VSphereServerInventory repositoryInventory) {
		final List<VSphereHost> repoHosts = repositoryInventory.getHosts();
		final List<VSphereHost> discHosts = discoveredInventory.getHosts();

		// Repository ids of hosts matched by the fallback lookup; the closing loop skips them so a
		// matched host is not also hidden as missing.
		List<Long> processedHostList = new ArrayList<Long>();
		for (int i = 0; i < discHosts.size(); i++) {
			boolean clusterNotFound = false;
			boolean datacenterNotFound = false;
			VSphereHost discHost = discHosts.get(i);

			VSphereHost repoHost = null;
			int idx = repoHosts.indexOf(discHost);
			if (idx >= 0) { // This host still exists in both inventories
				repoHost = repoHosts.get(idx);
			} else {
				/*
				 * Host name change could result in host now missing from
				 * inventory, causing the host to be treated as new by
				 * comparison algorithm.
				 */
				VSphereEntity anyEnt = repositoryInventory.findEntityByManagedObjectId(discHost.getManagedObjectId());
				// The fallback accepts the stored entity only if it is a host with the same name
				// as the discovered one; otherwise the discovered host is created.
				if (anyEnt != null && anyEnt.getEntityType() == VSphereEntityType.HOST
						&& anyEnt.getName().equals(discHost.getName())) {
					repoHost = (VSphereHost) anyEnt;
					/* Avoid re-comparing same host that is erroneously flagged as new */
					processedHostList.add(repoHost.getId());
				}
			}

			if (repoHost != null) {
				boolean isMod = false;

				if (repoHost.isVisible() == false) {
					isMod = true;
				} else if (discHost.getName().equals(repoHost.getName()) == false) {
					isMod = true;
				}

				// Managed object id and hardware identifier are checked outside the visibility and
				// name chain, so either change alone marks the host modified and is logged at
				// debug level.
				if (discHost.getManagedObjectId().equals(repoHost.getManagedObjectId()) == false) {
					LOGGER.debug("VMware Host [id={}, name={}] Managed Object ID changed from [{}] to [{}]", repoHost.getId(),
							discHost.getName(), repoHost.getManagedObjectId(), discHost.getManagedObjectId());
					isMod = true;
				}

				if (discHost.getUniqueHardwareIdentifier().equals(repoHost.getUniqueHardwareIdentifier()) == false) {
					LOGGER.debug("VMware Host [id={}, name={}, mobjId={}] UUID changed from [{}] to [{}]", repoHost.getId(),
							repoHost.getName(), repoHost.getManagedObjectId(), repoHost.getUniqueHardwareIdentifier(),
							discHost.getUniqueHardwareIdentifier());
					isMod = true;
				}

				// Four membership cases. A host unclustered in both leaves its cluster id
				// untouched, and a host that left its cluster has it cleared. Joining a cluster,
				// or moving to a cluster with another managed object id, sets clusterNotFound for
				// the lookup below. Staying in the same cluster copies the stored cluster id.
				if (discHost.isClustered() == false) {
					if (repoHost.isClustered()) { // Host has been removed from cluster
						isMod = true;
						discHost.setClusterId(null);
					}
				} else {
					if (repoHost.isClustered()) {
						VSphereCluster discCluster = discoveredInventory.getCluster(discHost);
						VSphereCluster repoCluster = repositoryInventory.getCluster(repoHost);

						if (discCluster.getManagedObjectId().equals(repoCluster.getManagedObjectId()) == false) {
							isMod = true;
							clusterNotFound = true;
						} else {
							discHost.setClusterId(repoHost.getClusterId());
						}
					} else { // Host now added to cluster
						isMod = true;
						clusterNotFound = true;
					}
				}

				VSphereDatacenter discDatacenter = discoveredInventory.getDatacenter(discHost);
				VSphereDatacenter repoDatacenter = repositoryInventory.getDatacenter(repoHost);
				if (discDatacenter.getManagedObjectId().equals(repoDatacenter.getManagedObjectId()) == false) {
					isMod = true;
					datacenterNotFound = true;
				} else {
					discHost.setDatacenterId(repoHost.getDatacenterId());
				}

				if (isMod) {
					discHost.setId(repoHost.getId());
					results.addEntityForUpdate(discHost);
				}
			} else {
				// A new host looks up a cluster only when it is clustered, and always looks up its
				// datacenter.
				clusterNotFound = discHost.isClustered();
				datacenterNotFound = true;
				results.addEntityForCreate(discHost);
			}

			// Example: a host moved from cluster C1 to C2 gets C2's repository id when C2 was
			// stored before; if C2 is new in this pass, no cluster id is assigned here.
			if (clusterNotFound) {
				VSphereCluster discCluster = discoveredInventory.getCluster(discHost);
				VSphereEntity repoCluster = repositoryInventory.findEntityByManagedObjectId(discCluster.getManagedObjectId());
				if (repoCluster != null) {
					discHost.setClusterId(repoCluster.getId());
				}
			}

			if (datacenterNotFound) {
				VSphereDatacenter discDatacenter = discoveredInventory.getDatacenter(discHost);
				VSphereEntity repoDatacenter = repositoryInventory.findEntityByManagedObjectId(discDatacenter.getManagedObjectId());
				if (repoDatacenter != null) {
					discHost.setDatacenterId(repoDatacenter.getId());
				}
			}
		}

		// Stored hosts matched neither by equals nor by the fallback are hidden if still visible,
		// which per the log message also stops metric collection for them.
		for (int i = 0; i < repoHosts.size(); i++) {
			VSphereHost repoHost = repoHosts.get(i);
			if (processedHostList.contains(repoHost.getId()) == false && discHosts.contains(repoHost) == false) {
				if (repoHost.isVisible()) {
					LOGGER.info("The vSphere host [{}] exists in the Repository inventory but is not currently visible to Ignite through vSphere. The host may have been removed from the vCenter server or a permission change may prevent this host from being accessible to the user used to log into the server. The host will marked in the Repository as not visible and metrics will not be collected from it.",
							repoHost.getName());

					repoHost.setVisible(false);
					results.addEntityForUpdate(repoHost);
				}
			}
		}
	}

	/**
	 * Compares virtual machines on visibility, name, DNS name, primary IP address, managed object
	 * id, container, current host and datacenter, and records a migration when the current host
	 * changes. Container, host and datacenter ids are copied from the stored VM when unchanged;
	 * otherwise they are resolved by managed object id lookup.
	 */
	private void compareVirtualMachines(final VSphereInventoryChanges results, final VSphereServerInventory discoveredInventory,
			final VSphereServerInventory repositoryInventory) {
		final List<VSphereVirtualMachine> repoVMs = repositoryInventory.getVirtualMachines();
		final List<VSphereVirtualMachine> discVMs = discoveredInventory.getVirtualMachines();

		for (int i = 0; i < discVMs.size(); i++) {
			VirtualMachineMigration migrInfo = null;
			boolean containerNotFound = false;
			boolean hostNotFound = false;
			boolean datacenterNotFound = false;
			VSphereVirtualMachine discVM = discVMs.get(i);
			int indexOfVM = repoVMs.indexOf(discVM);
			if (indexOfVM >= 0) {
				boolean isMod = false;

				VSphereVirtualMachine repoVM = repoVMs.get(indexOfVM);
				// Only the first differing attribute in this chain matters, since any one of them
				// marks the VM modified.
				if (repoVM.isVisible() == false) {
					isMod = true;
				} else if (discVM.getName().equals(repoVM.getName()) == false) {
					isMod = true;
				} else if (StringUtils.equals(discVM.getDnsName(), repoVM.getDnsName()) == false) {
					isMod = true;
				} else if (StringUtils.equals(discVM.getPrimaryIpAddress(), repoVM.getPrimaryIpAddress()) == false) {
					isMod = true;
				}

				if (discVM.getManagedObjectId().equals(repoVM.getManagedObjectId()) == false) {
					LOGGER.debug("VMware Virtual Machine [id={}, name={}] Managed Object ID changed from [{}] to [{}]",
							repoVM.getId(), discVM.getName(), repoVM.getManagedObjectId(), discVM.getManagedObjectId());
					isMod = true;
				}

				// A change of container type counts as a container change without comparing
				// managed object ids; when the types are equal, the containers' managed object ids
				// decide.
				if (discVM.getContainerType() != repoVM.getContainerType()) {
					isMod = true;
					containerNotFound = true;
				} else {
					VSphereVirtualMachineContainer discVMContainer = discoveredInventory.getVirtualMachineContainer(discVM);
					VSphereVirtualMachineContainer repoVMContainer = repositoryInventory.getVirtualMachineContainer(repoVM);
					if (discVMContainer.getManagedObjectId().equals(repoVMContainer.getManagedObjectId()) == false) {
						isMod = true;
						containerNotFound = true;
					} else {
						discVM.setContainerId(repoVM.getContainerId());
					}
				}

				VSphereHost discHost = discoveredInventory.getCurrentHost(discVM);
				VSphereHost repoHost = repositoryInventory.getCurrentHost(repoVM);
				// A VM with no discovered current host keeps its host id and produces no
				// migration.
				if (discHost != null) {
					if (repoHost != null) {
						if (discHost.getUniqueHardwareIdentifier().equals(repoHost.getUniqueHardwareIdentifier()) == false) {
							isMod = true;
							hostNotFound = true;

							// Example: a VM stored on host A (hardware id X) and discovered on
							// host B (hardware id Y) yields a migration from A's stored id to B
							// with a null id; the host lookup below fills in B's repository id if
							// B was stored before.
							migrInfo = new VirtualMachineMigration(repoVM.getId(), repoVM.getManagedObjectId(), repoVM.getName(),
									System.currentTimeMillis());
							migrInfo.setSourceHostInformation(repoHost.getId(), repoHost.getManagedObjectId(), repoHost.getName());
							migrInfo.setDestinationHostInformation(null, discHost.getManagedObjectId(), discHost.getName());
						} else {
							discVM.setCurrentHostId(repoVM.getCurrentHostId());
						}
					} else {
						// With no stored current host, the migration has a destination but no
						// source.
						isMod = true;
						hostNotFound = true;

						migrInfo = new VirtualMachineMigration(repoVM.getId(), repoVM.getManagedObjectId(), repoVM.getName(),
								System.currentTimeMillis());
						migrInfo.setDestinationHostInformation(null, discHost.getManagedObjectId(), discHost.getName());
					}
				}

				VSphereDatacenter discDatacenter = discoveredInventory.getDatacenter(discVM);
				VSphereDatacenter repoDatacenter = repositoryInventory.getDatacenter(repoVM);
				if (discDatacenter.getManagedObjectId().equals(repoDatacenter.getManagedObjectId()) == false) {
					isMod = true;
					datacenterNotFound = true;
				} else {
					discVM.setDatacenterId(repoVM.getDatacenterId());
				}

				if (isMod) {
					discVM.setId(repoVM.getId());
					results.addEntityForUpdate(discVM);
				}
			} else {
				// A new VM resolves all three parent ids by lookup and never records a migration,
				// because migrInfo stays null.
				datacenterNotFound = true;
				containerNotFound = true;
				hostNotFound = true;
				results.addEntityForCreate(discVM);
			}

			if (containerNotFound) {
				VSphereVirtualMachineContainer discVMContainer = discoveredInventory.getVirtualMachineContainer(discVM);
				VSphereEntity repoVMContainer = repositoryInventory.findEntityByManagedObjectId(discVMContainer.getManagedObjectId());
				if (repoVMContainer != null) {
					discVM.setContainerId(repoVMContainer.getId());
				}
			}
			if (hostNotFound) {
				VSphereHost discHost = discoveredInventory.getCurrentHost(discVM);
				if (discHost != null) {
					VSphereEntity repoHost = repositoryInventory.findEntityByManagedObjectId(discHost.getManagedObjectId());
					if (repoHost != null) {
						// The destination is rewritten with the stored host's id, managed object
						// id and name once the host is known to the repository.
						discVM.setCurrentHostId(repoHost.getId());

						if (migrInfo != null) // Update migration with host ID if host previously registered with Repository
							migrInfo.setDestinationHostInformation(repoHost.getId(), repoHost.getManagedObjectId(),
									repoHost.getName());
					}
				}
			}

			if (datacenterNotFound) {
				VSphereDatacenter discDatacenter = discoveredInventory.getDatacenter(discVM);
				VSphereEntity repoDatacenter = repositoryInventory.findEntityByManagedObjectId(discDatacenter.getManagedObjectId());
				if (repoDatacenter != null) {
					discVM.setDatacenterId(repoDatacenter.getId());
				}
			}

			// Migrations are added only after the host lookup, so they carry the resolved
			// destination id where one exists.
			if (migrInfo != null)
				results.addVirtualMachineMigration(migrInfo);
		}

		// Missing VMs are hidden rather than deleted, and only while still visible.
		for (int i = 0; i < repoVMs.size(); i++) {
			VSphereVirtualMachine repoVM = repoVMs.get(i);
			if (discVMs.contains(repoVM) == false && repoVM.isVisible()) { // Virtual machine now missing from vCenter
				LOGGER.info("The vSphere virtual machine [{}] exists in the Repository inventory but is not currently visible to Ignite through vSphere. The virtual machine may have been deleted or a permission change may prevent this virtual machine from being accessible to the user used to log into the server. The virtual machine will marked in the Repository as not visible and metrics will not be collected from it.",
						repoVM.getName());

				repoVM.setVisible(false);
				results.addEntityForUpdate(repoVM);
			}
		}
	}

	/**
	 * Compares datastores on visibility, name, file system type, URL and datacenter, and also
	 * reconciles their device, host and VM mappings. Unlike the other types, stored datastores
	 * that are no longer discovered are deleted rather than hidden.
	 */
	private void compareDatastores(final VSphereInventoryChanges changes, final VSphereServerInventory discoveredInventory,
			final VSphereServerInventory repositoryInventory) {
		final List<VSphereDatastore> repoDSs = repositoryInventory.getDatastores();
		final List<VSphereDatastore> discDSs = discoveredInventory.getDatastores();

		for (int i = 0; i < discDSs.size(); i++) {
			boolean datacenterNotFound = false;
			VSphereDatastore discDS = discDSs.get(i);
			int indexOfDS = repoDSs.indexOf(discDS);
			if (indexOfDS >= 0) {
				boolean isMod = false;
				VSphereDatastore repoDS = repoDSs.get(indexOfDS);

				if (repoDS.isVisible() == false) {
					isMod = true;
				} else if (discDS.getName().equals(repoDS.getName()) == false) {
					isMod = true;
				} else if (discDS.getFileSystemType().equals(repoDS.getFileSystemType()) == false) {
					isMod = true;
				} else if (StringUtils.equals(discDS.getURL(), repoDS.getURL()) == false) {
					isMod = true;
				}

				VSphereDatacenter discDatacenter = discoveredInventory.getDatacenter(discDS);
				VSphereDatacenter repoDatacenter = repositoryInventory.getDatacenter(repoDS);
				if (discDatacenter.getManagedObjectId().equals(repoDatacenter.getManagedObjectId()) == false) {
					isMod = true;
					datacenterNotFound = true;
				} else {
					discDS.setDatacenterId(repoDS.getDatacenterId());
				}

				if (isMod) {
					discDS.setId(repoDS.getId());
					changes.addEntityForUpdate(discDS);
				}

				// Mappings are compared for every matched datastore, whether or not the datastore
				// itself was modified.
				compareDatastoreMappings(changes, discDS, repoDS, discoveredInventory, repositoryInventory);
			} else {
				// A new datastore has all three mappings recorded unconditionally, keyed by its
				// discovered managed object id.
				datacenterNotFound = true;
				changes.addEntityForCreate(discDS);
				String dsMobjId = discDS.getManagedObjectId();
				List<VSphereHost> newDSHostMapList = discoveredInventory.getDatastoreHosts(discDS);
				changes.addDatastoreHosts(dsMobjId, newDSHostMapList);
				List<VSphereVirtualMachine> newDSVMMapList = discoveredInventory.getDatastoreVirtualMachines(discDS);
				changes.addDatastoreVirtualMachines(dsMobjId, newDSVMMapList);
				List<String> dsDevices = discoveredInventory.getDatastoreDevices(discDS);
				changes.addDatastoreDevices(dsMobjId, dsDevices);
			}

			if (datacenterNotFound) {
				VSphereDatacenter discDatacenter = discoveredInventory.getDatacenter(discDS);
				VSphereEntity repoDatacenter = repositoryInventory.findEntityByManagedObjectId(discDatacenter.getManagedObjectId());
				if (repoDatacenter != null) {
					discDS.setDatacenterId(repoDatacenter.getId());
				}
			}
		}

		for (int i = 0; i < repoDSs.size(); i++) {
			VSphereDatastore repoDS = repoDSs.get(i);
			// There is no visibility check, so a missing datastore is scheduled for deletion on
			// every run in which it is still stored.
			if (discDSs.contains(repoDS) == false) { // Datastore is now missing from server inventory
				LOGGER.info("The vSphere datastore [{}] exists in the Repository inventory but is not currently visible to Ignite through vSphere. The datastore will be removed from the Repository.", repoDS.getName());
				changes.addEntityForDelete(repoDS);
			}
		}
	}

	/**
	 * For each of the device, host and VM mappings, reports the discovered list under the stored
	 * datastore's managed object id when it differs from the stored list. Lists differ when their
	 * sizes differ or a discovered element is absent from the stored list, so order does not
	 * matter. Example: stored [d1, d2] against discovered [d2, d1] reports nothing, while
	 * discovered [d1, d3] reports [d1, d3]. If either list is null, that mapping is not reported.
	 */
	private void compareDatastoreMappings(final VSphereInventoryChanges changes, final VSphereDatastore discDS,
			final VSphereDatastore repoDS, final VSphereServerInventory discoveredInventory,
			final VSphereServerInventory repositoryInventory) {
		// compare datastore / device mapping
		String dsMobjId = repoDS.getManagedObjectId();
		List<String> discDSMapList = discoveredInventory.getDatastoreDevices(discDS);
		List<String> repoDSMapList = repositoryInventory.getDatastoreDevices(repoDS);
		boolean isMapListMod = false;
		if (discDSMapList != null && repoDSMapList != null) {
			if (discDSMapList.size() == repoDSMapList.size()) {
				for (int j = 0; j < discDSMapList.size(); j++) {
					if (repoDSMapList.contains(discDSMapList.get(j)) == false) {
						isMapListMod = true;
						break;
					}
				}
			} else {
				isMapListMod = true;
			}
		}
		if (isMapListMod) {
			changes.addDatastoreDevices(dsMobjId, discDSMapList);
		}

		// compare datastore / host mapping
		List<VSphereHost> discDSHostMapList = discoveredInventory.getDatastoreHosts(discDS);
		List<VSphereHost> repoDSHostMapList = repositoryInventory.getDatastoreHosts(repoDS);
		// The flag is reset before each mapping so a change in one mapping does not cause the next
		// to be reported.
		isMapListMod = false;
		if (discDSHostMapList != null && repoDSHostMapList != null) {
			if (discDSHostMapList.size() == repoDSHostMapList.size()) {
				for (int j = 0; j < discDSHostMapList.size(); j++) {
					if (repoDSHostMapList.contains(discDSHostMapList.get(j)) == false) {
						isMapListMod = true;
						break;
					}
				}
			} else {
				isMapListMod = true;
			}
		}
		if (isMapListMod) {
			changes.addDatastoreHosts(dsMobjId, discDSHostMapList);
		}

		// compare datastore / virtual machine mapping
		List<VSphereVirtualMachine> discDSVMMapList = discoveredInventory.getDatastoreVirtualMachines(discDS);
		List<VSphereVirtualMachine> repoDSVMMapList = repositoryInventory.getDatastoreVirtualMachines(repoDS);
		isMapListMod = false;
		if (discDSVMMapList != null && repoDSVMMapList != null) {
			if (discDSVMMapList.size() == repoDSVMMapList.size()) {
				for (int j = 0; j < discDSVMMapList.size(); j++) {
					if (repoDSVMMapList.contains(discDSVMMapList.get(j)) == false) {
						isMapListMod = true;
						break;
					}
				}
			} else {
				isMapListMod = true;
			}
		}
		if (isMapListMod) {
			changes.addDatastoreVirtualMachines(dsMobjId, discDSVMMapList);
		}
	}
}
