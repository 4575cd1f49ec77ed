/*
 * Writes one vSphere server's inventory tree and the configuration of each of its entities to a
 * text file in the logs directory, on a background daemon thread. logServerInventory starts the
 * thread. startLogging loads the server and its stored inventory, opens a live datasource and a
 * file writer, then calls logInventory for the summary tree and logConfigurations for per-entity
 * settings. Configuration is fetched per entity through logEntityConfiguration. Every line of
 * output goes through writeLine. Failures go only to the debug log, and the writer and datasource
 * are released in a finally block.
 */
package com.zaltadex.idc.vsphere.service;

import com.zaltadex.idc.vsphere.datasource.SingleConnectionVSphereDatasource;
import com.zaltadex.idc.vsphere.datasource.VSphereDatasource;
import com.zaltadex.idc.vsphere.inventory.dao.vsphere.VSphereConfigurationInformationDao;
import com.zaltadex.idc.vsphere.inventory.dao.vsphere.VSphereInventoryFromServerDao;
import com.zaltadex.ignite.vsphere.dao.ConvDao;
import com.zaltadex.ignite.vsphere.dao.VSphereInventoryFromRepositoryDao;
import com.zaltadex.ignite.vsphere.domain.VSphereCluster;
import com.zaltadex.ignite.vsphere.domain.VSphereDatacenter;
import com.zaltadex.ignite.vsphere.domain.VSphereDatastore;
import com.zaltadex.ignite.vsphere.domain.VSphereEntity;
import com.zaltadex.ignite.vsphere.domain.VSphereHost;
import com.zaltadex.ignite.vsphere.domain.VSphereNetwork;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.ignite.vsphere.domain.VSphereServerInventory;
import com.zaltadex.ignite.vsphere.domain.VSphereVirtualMachine;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereConfigurationCategory;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereEntityConfiguration;
import com.zaltadex.ignite.vsphere.domain.configuration.VSphereEntityConfigurationParameter;
import com.telletix.dpa.credentials.service.CredentialsService;
import com.telletix.dpa.logging.LoggingUtils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VSphereInventoryLoggingServiceImpl implements VSphereInventoryLoggingService {

	private static final Logger LOGGER = LoggerFactory.getLogger(VSphereInventoryLoggingServiceImpl.class);

	/**
	 * Collaborators are injected through the setters below and none is checked for null; a missing
	 * one surfaces as an exception caught in startLogging or logEntityConfiguration and written
	 * only to the debug log.
	 */
	private ConvDao convDao;
	private VSphereInventoryFromRepositoryDao repositorySourcedInventoryDao;
	/**
	 * Unlike the repository DAO, this one is queried against the live datasource, and only for
	 * datacenter networks.
	 */
	private VSphereInventoryFromServerDao serverSourcedInventoryDao;
	private VSphereConfigurationInformationDao configurationDao;
	private CredentialsService credentialsService;

	public void setConvDao(ConvDao convDao) {
		this.convDao = convDao;
	}

	public void setRepositorySourcedInventoryDao(VSphereInventoryFromRepositoryDao repositorySourcedInventoryDao) {
		this.repositorySourcedInventoryDao = repositorySourcedInventoryDao;
	}

	public void setServerSourcedInventoryDao(VSphereInventoryFromServerDao serverSourcedInventoryDao) {
		this.serverSourcedInventoryDao = serverSourcedInventoryDao;
	}

	public void setConfigurationDao(VSphereConfigurationInformationDao configurationDao) {
		this.configurationDao = configurationDao;
	}

	public void setCredentialsService(CredentialsService credentialsService) {
		this.credentialsService = credentialsService;
	}

	/**
	 * Returns at once and gives the caller no result or failure signal. The catch covers only
	 * creating or starting the thread; errors inside the worker are handled in startLogging. As a
	 * daemon thread it does not keep the JVM alive, so a file may be left partly written at
	 * shutdown.
	 */
	@Override
	public void logServerInventory(final Integer serverId) {

		try {
			Runnable worker = () -> startLogging(serverId);
			Thread loggingThread = new Thread(worker, "InventoryLogger");
			loggingThread.setDaemon(true);
			loggingThread.start();

		} catch (Exception e) {
			LOGGER.debug("Error creating thread to log inventory for vSphere server [{}]", serverId);
		}
	}

	private void startLogging(final Integer serverId) {

		// Both start as null so the finally block releases only what was actually opened.
		VSphereDatasource datasource = null;
		BufferedWriter writer = null;

		try {
			VSphereServer server = convDao.getServer(serverId);
			// Thrown before the writer is opened, so an unknown ID produces a debug entry and no
			// file.
			if (server == null) {
				throw new IllegalStateException("Could not find vSphere server with ID=" + serverId);
			}

			LOGGER.debug("Logging inventory for vSphere server [{}]", server.getName());

			VSphereServerInventory serverInventory = repositorySourcedInventoryDao.getServerInventory(server);

			// The datasource is opened before the file, so if creating the file fails the finally
			// block still destroys it.
			datasource = new SingleConnectionVSphereDatasource(serverInventory.getServer(), true, credentialsService);

			String filename = getFilename(server);
			writer = new BufferedWriter(new FileWriter(filename));

			// The summary is written before the configurations; an exception in logInventory skips
			// logConfigurations entirely and the file keeps the lines already written.
			logInventory(serverInventory, writer);
			logConfigurations(datasource, serverInventory, writer);

		} catch (Exception e) {
			LOGGER.debug("Error logging inventory for vSphere server [{}]", serverId, e);

		} finally {
			if (writer != null) {
				// The IOException is caught here so that the datasource cleanup below still runs
				// when flushing or closing fails.
				try {
					writer.flush();
					writer.close();

				} catch (IOException e) {
					LOGGER.debug("Error flushing or closing BufferedWriter for inventory logging of vSphere server [{}]: {}", serverId, e);
				}
			}

			if (datasource != null) {
				datasource.destroy();
			}
		}
	}

	/**
	 * Writes a header, overall counts, then one block per datacenter: its datastores, its clusters
	 * with their hosts and VMs, and its standalone hosts with their VMs. Indentation shows the
	 * nesting. Each cast assumes the list holds that concrete type; a mismatch throws, which ends
	 * the whole run in startLogging.
	 */
	private void logInventory(VSphereServerInventory serverInventory, final BufferedWriter writer)
		throws Exception {

		VSphereServer server = serverInventory.getServer();

		writeLine(writer, "vSphere Server "
			+ server.getName() + " [id=" + server.getId() + ", host=" + server.getHost() + ", type=" + server.getServerType()
			+ ", version=" + server.getVersion() + "]");

		writeLine(writer, "Log Date: " + (new Date()));

		List<VSphereDatacenter> datacenters = serverInventory.getDatacenters();
		writeLine(writer, "");
		writeLine(writer, "Datacenters: " + datacenters.size());
		writeLine(writer, "Datastores: " + serverInventory.getDatastores().size());
		writeLine(writer, "Clusters: " + serverInventory.getClusters().size());
		writeLine(writer, "Hosts: " + serverInventory.getHosts().size());
		writeLine(writer, "Virtual Machines: " + serverInventory.getVirtualMachines().size());

		for (VSphereDatacenter datacenter : datacenters) {

			writeLine(writer, "");

			List<VSphereEntity> datastores = serverInventory.getDatastores(datacenter);
			List<VSphereEntity> clusters = serverInventory.getClusters(datacenter);

			// For example, a datacenter named DC1 with 2 datastores, 1 cluster, 3 hosts and 10 VMs
			// yields "Datacenter: DC1 [datastores=2, clusters=1, hosts=3, vms=10, morId=<its
			// id>]".
			String message = "Datacenter: " + datacenter.getName()
				+ " [datastores=" + datastores.size()
				+ ", clusters=" + clusters.size()
				+ ", hosts=" + serverInventory.getHosts(datacenter).size()
				+ ", vms=" + serverInventory.getVirtualMachines(datacenter).size()
				+ ", morId=" + datacenter.getManagedObjectId()
				+ "]";
			writeLine(writer, message);

			for (VSphereEntity entity : datastores) {
				VSphereDatastore datastore = (VSphereDatastore) entity;
				message = "   Datastore: " + datastore.getName()
					+ " [hosts=" + serverInventory.getDatastoreHosts(datastore).size()
					+ ", vms=" + serverInventory.getDatastoreVirtualMachines(datastore).size()
					+ ", devices=" + serverInventory.getDatastoreDevices(datastore).size()
					+ ", morId=" + datastore.getManagedObjectId()
					+ "]";
				writeLine(writer, message);
			}

			for (VSphereEntity entity : clusters) {
				VSphereCluster cluster = (VSphereCluster) entity;
				message = "   Cluster: " + cluster.getName()
					+ " [hosts=" + serverInventory.getHosts(cluster).size()
					+ ", vms=" + serverInventory.getVirtualMachines(cluster).size()
					+ ", morId=" + cluster.getManagedObjectId()
					+ "]";
				writeLine(writer, message);

				// Hosts are listed under their cluster and VMs under the cluster too, rather than
				// under each host; only standalone hosts get their VMs listed beneath them.
				for (VSphereEntity item : serverInventory.getHosts(cluster)) {
					VSphereHost host = (VSphereHost) item;
					message = "      Host: " + host.getName()
						+ " [uuid=" + host.getUniqueHardwareIdentifier()
						+ ", morId=" + host.getManagedObjectId()
						+ "]";
					writeLine(writer, message);
				}

				for (VSphereEntity item : serverInventory.getVirtualMachines(cluster)) {
					VSphereVirtualMachine vm = (VSphereVirtualMachine) item;
					message = "        VM: " + vm.getName()
						+ " [uuid=" + vm.getUniqueIdentifier()
						+ ", morId=" + vm.getManagedObjectId()
						+ "]";
					writeLine(writer, message);
				}
			}

			List<VSphereEntity> standaloneHosts = serverInventory.getStandaloneHosts(datacenter);
			for (VSphereEntity entity : standaloneHosts) {
				VSphereHost host = (VSphereHost) entity;
				message = "   Standalone Host: " + host.getName()
					+ " [vms=" + serverInventory.getVirtualMachines(host).size()
					+ ", uuid=" + host.getUniqueHardwareIdentifier()
					+ ", morId=" + host.getManagedObjectId()
					+ "]";
				writeLine(writer, message);

				for (VSphereEntity item : serverInventory.getVirtualMachines(host)) {
					VSphereVirtualMachine vm = (VSphereVirtualMachine) item;
					message = "        VM: " + vm.getName()
						+ " [uuid=" + vm.getUniqueIdentifier()
						+ ", morId=" + vm.getManagedObjectId()
						+ "]";
					writeLine(writer, message);
				}
			}
		}

		writeLine(writer, "");
	}

	/**
	 * Output sections run in this order: datacenters with their networks, datastores with host and
	 * VM names and devices, clusters, hosts, then VMs. Apart from the per-datacenter network
	 * lookup, the sections iterate the inventory's flat lists rather than grouping by datacenter.
	 */
	private void logConfigurations(VSphereDatasource datasource, VSphereServerInventory serverInventory,
		final BufferedWriter writer) throws Exception {

		writeLine(writer, "vSphere Entity Configurations");
		writeLine(writer, "");

		writeLine(writer, "Datacenter Configurations");
		for (VSphereDatacenter datacenter : serverInventory.getDatacenters()) {
			logEntityConfiguration(datasource, datacenter, writer);

			// A failed network lookup for one datacenter is logged and skipped, and the loop goes
			// on to the next datacenter; the network heading is written only when at least one
			// network comes back.
			try {
				VSphereNetwork[] networks = serverSourcedInventoryDao.getNetworks(datasource, datacenter);
				if (networks.length > 0) {
					writeLine(writer, "");
					writeLine(writer, "Datacenter Network Configurations");
					for (VSphereNetwork network : networks) {
						logEntityConfiguration(datasource, network, writer);
					}
				}

			} catch (Exception e) {
				LOGGER.debug("Error retrieving networks for datacenter [{}]: {}", datacenter.getName(), e);
			}
		}

		writeLine(writer, "");
		writeLine(writer, "Datastore Configurations");
		for (VSphereEntity entity : serverInventory.getDatastores()) {
			VSphereDatastore datastore = (VSphereDatastore) entity;
			logEntityConfiguration(datasource, datastore, writer);
			writeLine(writer, "  Hosts");
			for (VSphereEntity hostEntity : serverInventory.getDatastoreHosts(datastore)) {
				VSphereHost host = (VSphereHost) hostEntity;
				writeLine(writer, "    " + host.getName());
			}

			writeLine(writer, "  Virtual Machines");
			for (VSphereEntity vmEntity : serverInventory.getDatastoreVirtualMachines(datastore)) {
				VSphereVirtualMachine vm = (VSphereVirtualMachine) vmEntity;
				writeLine(writer, "    " + vm.getName());
			}

			List<String> datastoreDevices = serverInventory.getDatastoreDevices(datastore);
			// The Devices heading is left out when the list is empty, whereas the Hosts and
			// Virtual Machines headings above are always written.
			if (!datastoreDevices.isEmpty()) {
				writeLine(writer, "  Devices");
				for (String device : datastoreDevices) {
					writeLine(writer, "    " + device);
				}
			}
		}

		writeLine(writer, "");
		writeLine(writer, "Cluster Configurations");
		for (VSphereEntity entity : serverInventory.getClusters()) {
			VSphereCluster cluster = (VSphereCluster) entity;
			logEntityConfiguration(datasource, cluster, writer);
		}

		writeLine(writer, "");
		writeLine(writer, "Host Configurations");
		for (VSphereEntity entity : serverInventory.getHosts()) {
			VSphereHost host = (VSphereHost) entity;
			logEntityConfiguration(datasource, host, writer);
		}

		writeLine(writer, "");
		writeLine(writer, "Virtual Machine Configurations");
		for (VSphereEntity entity : serverInventory.getVirtualMachines()) {
			VSphereVirtualMachine vm = (VSphereVirtualMachine) entity;
			logEntityConfiguration(datasource, vm, writer);
		}
	}

	/**
	 * The configuration is fetched before anything is written, so a failed lookup leaves no header
	 * for that entity. Any exception, including an IOException from the writer, is caught per
	 * entity, so later entities are still attempted. For an entity with one category titled
	 * General holding a parameter cores with value 8, the lines are the type and name in brackets,
	 * "  General" and "    cores: 8".
	 */
	private void logEntityConfiguration(final VSphereDatasource datasource, final VSphereEntity entity,
		final BufferedWriter writer) {

		try {
			VSphereEntityConfiguration entityConfiguration =
				configurationDao.getEntityConfiguration(datasource, entity);

			writeLine(writer, "");
			writeLine(writer, entity.getEntityType() + " [" + entity.getName() + "]");

			for (VSphereConfigurationCategory category : entityConfiguration.getCategories()) {
				writeLine(writer, "  " + category.getTitle());
				for (VSphereEntityConfigurationParameter parameter : entityConfiguration.getParameters(category)) {
					writeLine(writer, "    " + parameter.getName() + ": " + parameter.getValue());
				}
			}

		} catch (Exception e) {
			LOGGER.debug("Error logging configuration for {} [{}]: {}", entity.getEntityType(), entity.getName(), e);
		}
	}

	/**
	 * The logs path is joined with no separator, so it has to end with one for the file to land
	 * inside that directory. Server 7 gives a name like VSphereInventoryLog_Server7_<current
	 * millis>.log, so repeated runs for a server create separate files unless two start in the
	 * same millisecond.
	 */
	private String getFilename(VSphereServer server) {
		return LoggingUtils.getLogsDirectoryPath()
			+ "VSphereInventoryLog"
			+ "_Server" + server.getId()
			+ "_" + System.currentTimeMillis()
			+ ".log";
	}

	/**
	 * newLine writes the platform line separator, so line endings in the file follow the operating
	 * system running the logger.
	 */
	private void writeLine(final BufferedWriter writer, final String line)
		throws IOException {

		writer.write(line);
		writer.newLine();
	}
}
