/*
 * Reads vSphere inventory out of repository tables with Spring JDBC and turns the rows into
 * datacenter, cluster, host, virtual machine, datastore and device objects. Most public methods
 * build SQL from the static fragments below and run it with a RowCallbackHandler. The handler
 * fills a local map, list or one-slot array, and the method returns that holder, so most lookups
 * that find nothing return null or an empty collection instead of throwing. Row mapping is shared
 * through the build*Object helpers, which read columns by name, so every query that feeds them
 * must select those columns. getServerInventory calls the add* helpers parent before child,
 * because each child row resolves its parents from entities already added to the inventory.
 */
package com.zaltadex.ignite.vsphere.dao;

import com.zaltadex.idc.vsphere.inventory.VirtualMachineIPAddresses;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.vsphere.domain.VSphereCluster;
import com.zaltadex.ignite.vsphere.domain.VSphereDatacenter;
import com.zaltadex.ignite.vsphere.domain.VSphereDatastore;
import com.zaltadex.ignite.vsphere.domain.VSphereDevice;
import com.zaltadex.ignite.vsphere.domain.VSphereDeviceType;
import com.zaltadex.ignite.vsphere.domain.VSphereEntity;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.ignite.vsphere.domain.VSphereHost;
import com.zaltadex.ignite.vsphere.domain.VSphereInventorySource;
import com.zaltadex.ignite.vsphere.domain.VSphereIpAddressMap;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.ignite.vsphere.domain.VSphereServerInventory;
import com.zaltadex.ignite.vsphere.domain.VSphereVirtualMachine;
import com.zaltadex.ignite.vsphere.domain.VSphereVirtualMachineContainer;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Keeps no per-call state in fields: every method creates its result holders locally and reaches
 * the database through the inherited getJdbcTemplate and getNamedParameterJdbcTemplate.
 */
public class VSphereInventoryFromRepositoryDaoImpl extends AbstractRepositoryDao implements VSphereInventoryFromRepositoryDao {
	
	/**
	 * getVsphereEntities matches this column list character for character with String.replace. If
	 * spacing or order changes here without changing that call, the replace finds nothing and the
	 * union's column lists no longer line up.
	 */
	private static final String GET_DATACENTERS_BASE_SQL = "select ID,NAME,MOBJ_ID,SERVER_ID,MONITOR,LRCLEAN,VISIBLE from CONV_DATACENTER";

	private static final String GET_DATACENTER_ID_BASE_SQL = 
			"select ID from CONV_DATACENTER";

	/**
	 * The base queries carry no where clause, so suffixes such as this one add it; the placeholder
	 * takes the CONV_DATACENTER SERVER_ID.
	 */
	private static final String GET_DATACENTERS_IN_SERVER_SQL = 
			GET_DATACENTERS_BASE_SQL+" where SERVER_ID=?";
	
	private static final String GET_DATASTORES_IN_SERVER_SQL = 
			"select ID,NAME,FILESYSTEM,URL,MOBJ_ID,DATACENTER_ID,SERVER_ID,VISIBLE from CONV_DATASTORE where SERVER_ID=?";

	/**
	 * The link table is joined to CONV_DATASTORE only to limit device rows to datastores of one
	 * SERVER_ID.
	 */
	private static final String GET_DATASTORE_DEVICES_FOR_SERVER_SQL = 
			"select DV.DATASTORE_ID,DV.DEVICE_NAME from CONV_DATASTORE_DEVICES DV, CONV_DATASTORE DS " +
			"where DV.DATASTORE_ID=DS.ID and DS.SERVER_ID=?";

	/**
	 * Same server restriction as the devices query, yielding datastore-to-host link pairs.
	 */
	private static final String GET_DATASTORE_HOSTS_FOR_SERVER_SQL = 
			"select DH.DATASTORE_ID,DH.HOST_ID from CONV_DATASTORE_HOSTS DH, CONV_DATASTORE DS " +
			"where DH.DATASTORE_ID=DS.ID and DS.SERVER_ID=?";

	/**
	 * Same server restriction, yielding datastore-to-VM link pairs.
	 */
	private static final String GET_DATASTORE_VMS_FOR_SERVER_SQL = 
			"select DVM.DATASTORE_ID,DVM.VM_ID from CONV_DATASTORE_VMS DVM, CONV_DATASTORE DS " +
			"where DVM.DATASTORE_ID=DS.ID and DS.SERVER_ID=?";

	private static final String GET_HOSTS_IN_SERVER_SQL = 
			"select ID,NAME,MOBJ_ID,UUID,DATACENTER_ID,CLUSTER_ID,MONITOR,LRCLEAN,SERVER_ID,VISIBLE from CONV_HOST where SERVER_ID=?";

	private static final String GET_CLUSTERS_BASE_SQL = 
			"select ID,NAME,MOBJ_ID,SERVER_ID,DATACENTER_ID,MONITOR,LRCLEAN,VISIBLE from CONV_CLUSTER";
	
	private static final String GET_CLUSTERS_IN_SERVER_SQL = 
			GET_CLUSTERS_BASE_SQL+" where SERVER_ID=?";

	/**
	 * buildVirtualMachineObject expects exactly this column set, and getVsphereEntities rewrites
	 * the literal list, so both must change together.
	 */
	private static final String GET_VMS_BASE_SQL = 
			"select ID,NAME,MOBJ_ID,UUID,DNS_NAME,PRIMARY_IP,SERVER_ID,DATACENTER_ID,CONTAINER_ID,CONTAINER_TYPE,CURRENT_HOST_ID,MONITOR,LRCLEAN,VISIBLE from CONV_VM";

	private static final String GET_VM_ID_CURRENT_HOST_ID_SQL = 
			"select ID,CURRENT_HOST_ID from CONV_VM";

	private static final String GET_VMS_IN_SERVER_SQL = 
			GET_VMS_BASE_SQL+" where SERVER_ID=?";
	
	/**
	 * COND.ID is aliased DBID so it does not collide with the VM ID column that
	 * buildVirtualMachineObject reads by name.
	 */
	private static final String GET_DBS_RUNNING_ON_VMS = 
			"select COND.ID DBID, CONV_VM.ID,CONV_VM.NAME,CONV_VM.MOBJ_ID,CONV_VM.UUID,CONV_VM.DNS_NAME,CONV_VM.PRIMARY_IP,CONV_VM.SERVER_ID,CONV_VM.DATACENTER_ID, CONV_VM.CONTAINER_ID, CONV_VM.CONTAINER_TYPE,CONV_VM.CURRENT_HOST_ID,CONV_VM.MONITOR,CONV_VM.LRCLEAN,CONV_VM.VISIBLE from COND, CONV_VM where COND.VMID = CONV_VM.ID and COND.VMID is not null";

	/**
	 * Ends in a space so that " where ..." suffixes join cleanly; getVsphereEntities matches this
	 * exact column text too.
	 */
	private static final String GET_HOSTS_BASE_SQL = 
			"select ID,NAME,MOBJ_ID,UUID,DATACENTER_ID,SERVER_ID,DATACENTER_ID,CLUSTER_ID,MONITOR,LRCLEAN,VISIBLE from CONV_HOST ";

	private static final String GET_HOST_ID_BASE_SQL = 
			"select ID from CONV_HOST ";

	private static final String GET_VMS_PER_IP_SQL = 
			"select VM.ID,VM.NAME,IP.IP from CONV_VM_IPS IP, CONV_VM VM where VM.ID=IP.VMID";

	/**
	 * The subquery resolves the given VM's CURRENT_HOST_ID, so no row comes back when the VM has
	 * no current host.
	 */
	private static final String GET_VM_CURRENTHOST_SQL = 
			"select ID,NAME from CONV_HOST where ID = (select CURRENT_HOST_ID from CONV_VM where ID=?)";

	/**
	 * Selects COND IDs whose VMID belongs to any VM of the given SERVER_ID.
	 */
	private static final String GET_MONITORED_DB_IDS_FOR_SERVER = 
			"select ID from COND where VMID in (select ID from CONV_VM where SERVER_ID = ?)";	

	// all VM info in one, with connection, host and cluster names
	private static final String GET_VMS_WITH_XTRA_INFO_BASE = 
			"select VM.ID, VM.NAME, VM.MOBJ_ID, VM.UUID, VM.DNS_NAME, VM.PRIMARY_IP, VM.SERVER_ID, " +
			"VM.DATACENTER_ID, VM.CONTAINER_ID, VM.CONTAINER_TYPE, VM.CURRENT_HOST_ID ," +
			"VM.MONITOR, VM.LRCLEAN ,VM.VISIBLE, " +
			"CONV.NAME CONNECTION, HOST.NAME HOST_NAME, CLUST.NAME CLUSTER_NAME ";
	
	/**
	 * Oracle form of the extended VM listing. "(+)" is Oracle's outer-join marker, so a VM is kept
	 * even when CONTAINER_ID matches no host or no cluster, and the unmatched name comes back
	 * null. The plain match on CONV keeps only VMs whose SERVER_ID has a CONV row. The statement
	 * ends inside a where clause, so every fragment added later must begin with "and".
	 */
	private static final String GET_VMS_WITH_XTRA_INFO_BASE_SQL_ORACLE = 
			GET_VMS_WITH_XTRA_INFO_BASE 
			+ "from CONV_VM VM, "
			+ "CONV_HOST HOST, "
			+ "CONV_CLUSTER CLUST, "
			+ "CONV "
			+ "where VM.CONTAINER_ID = HOST.ID (+) "
			+ "and VM.CONTAINER_ID = CLUST.ID (+) "
			+ "and VM.SERVER_ID = CONV.id ";

	/**
	 * ANSI form of the same listing for non-Oracle repositories. The comma before CONV joins it
	 * through the where condition, and this text also ends inside a where clause.
	 */
	private static final String GET_VMS_WITH_XTRA_INFO_BASE_SQL_SERVER = 
			GET_VMS_WITH_XTRA_INFO_BASE 
			+ "from CONV_VM VM "
			+ "left outer join CONV_HOST HOST on VM.CONTAINER_ID = HOST.ID "
			+ " left outer join CONV_CLUSTER CLUST "
			+ " on VM.CONTAINER_ID = CLUST.ID, "
			+ "CONV "
			+ "where VM.SERVER_ID = CONV.ID";

	/**
	 * Added after any name, DNS or IP filter, and always before the order-by fragment.
	 */
	private static final String VMS_VISIBLE_ONLY = " and VM.VISIBLE = 'Y'";

	/**
	 * Must stay the last fragment, because the top-N translation in getVirtualMachines wraps the
	 * finished statement.
	 */
	private static final String VMS_ORDER_BY = " order by upper(VM.NAME)";

	/**
	 * A count query returns exactly one row, zero when the host runs no VM with a COND row.
	 */
	private static final String MONITORED_DATABASES_FOR_HOST = "select count(1) from CONV_VM vm, COND d where d.VMID = vm.ID and vm.CURRENT_HOST_ID = ?";
	/**
	 * Gives one (VM ID, CURRENT_HOST_ID) pair for each COND row linked to a VM.
	 */
	private static final String HOSTS_AND_VMS_MONITORING_DATABASE = "select vm.ID, CURRENT_HOST_ID from CONV_VM vm, COND d where d.VMID = vm.ID ";

	/**
	 * Finds the devices whose INSTANCE_NAME is a DEVICE_NAME of any datastore the VM uses, limited
	 * to the VM's own SERVER_ID. Both placeholders take the same VM ID.
	 */
	private static final String VM_DISK_DEVICES_SQL = 
			"select ID,INSTANCE_NAME,DISPLAY_NAME,SERVER_ID from CONV_DEVICE " +
			"where INSTANCE_NAME in ( " +
			"select distinct DEVICE_NAME from CONV_DATASTORE_DEVICES DD, CONV_DATASTORE_VMS DV " +
			"where DD.DATASTORE_ID=DV.DATASTORE_ID and DV.VM_ID=?) " +
			"and SERVER_ID = ( select SERVER_ID from CONV_VM where ID=?)";

	/**
	 * The inner join returns no row when the VM or its CONV row is missing.
	 */
	private static final String SQL_GET_VSPHERE_NAME_BY_VM_ID =
			"select SERVER.NAME from CONV_VM VM inner join CONV SERVER on VM.SERVER_ID = SERVER.ID where VM.ID = ?";

	private static final String SQL_GET_VSPHERE_ID_BY_VM_ID =
			"select SERVER.ID from CONV_VM VM inner join CONV SERVER on VM.SERVER_ID = SERVER.ID where VM.ID = ?";

	/**
	 * Whitelist for the order-by text accepted by getVsphereEntities, matching the column aliases
	 * its union selects.
	 */
	private static final Set<String> ENTITY_ORDER_COLUMNS =
			new HashSet<String>(Arrays.asList("ID", "NAME", "SERVER_ID", "LRCLEAN", "ENTITY_TYPE"));

	/**
	 * Accepts a comma-separated column list only if every element, trimmed and upper-cased with
	 * Locale.ROOT so the default locale cannot change the letters, is in ENTITY_ORDER_COLUMNS.
	 * Split limit -1 keeps trailing empty elements: "name, id" passes, "NAME," fails on its empty
	 * last element, and "NAME DESC" fails because the direction word is not a column.
	 */
	private static boolean isEntityOrderBy(String orderBy) {
		for (String column : orderBy.split(",", -1)) {
			if (!ENTITY_ORDER_COLUMNS.contains(column.trim().toUpperCase(Locale.ROOT)))
				return false;
		}
		return true;
	}

	/**
	 * Maps each VM UUID of one server to its repository ID. If two rows share a UUID, the row read
	 * later overwrites the earlier one.
	 */
	@Override
	public Map<String, Long> getVirtualMachineIDByUUIDMap(Integer serverId) {
		String sql = "select ID,UUID from CONV_VM where SERVER_ID=?";
		Object[] args = new Object[]{serverId};
		// The server ID is bound with an explicit NUMERIC SQL type.
		int[] types = new int[]{Types.NUMERIC};
		final Map<String, Long> idMap = new HashMap<String, Long>();
		getJdbcTemplate().query(sql, args, types, new RowCallbackHandler() {
			public void processRow(ResultSet rset) throws SQLException {
				Long id = rset.getLong("ID");
				idMap.put(rset.getString("UUID"), id);
			}
		});
		
		return idMap;
	}
	
	@Override
	public Map<String, VirtualMachineIPAddresses>getIPAddressesbyVirtualMachineUUIDMap(Integer serverId) {
		// Rows come sorted by UUID, so each VM's addresses arrive together when the handler builds
		// the per-UUID entries in the shared map.
		String sql = "select VMS.ID,VMS.UUID,IPS.IP from CONV_VM_IPS IPS, CONV_VM VMS where VMS.ID=IPS.VMID and VMS.SERVER_ID=? order by UUID";
		Object[] args = new Object[]{serverId};
		int[] types = new int[]{Types.NUMERIC};
		Map<String, VirtualMachineIPAddresses> map = new HashMap<String, VirtualMachineIPAddresses>();
		IPAddressPerVMRowCallbackHandler rowCallbackHandler = new IPAddressPerVMRowCallbackHandler(map);
		getJdbcTemplate().query(sql, args, types, rowCallbackHandler);

		return map;
	}
	
	/**
	 * Groups IP addresses by VM ID, with optional filters for visible VMs and VMs of enabled CONV
	 * rows.
	 */
	@Override
	public Map<Long, List<String>> getIPAddressByVMMap(boolean visibleVirtualMachinesOnly, boolean enabledServersOnly) {
		
		String sql = "select VMIP.VMID,VMIP.IP from CONV_VM_IPS VMIP";
		// CONV_VM is joined only when a filter needs it; with both flags false, the IP table is
		// read alone. Example: visible=false and enabled=true takes the else branch, which adds
		// the join and the ENABLED subquery itself.
		if (visibleVirtualMachinesOnly) {
			sql += ", CONV_VM VM where VM.ID=VMIP.VMID and VM.VISIBLE='Y'";
			if (enabledServersOnly) 
				sql += " and VM.SERVER_ID in (select ID from CONV where ENABLED='Y')";
		} else if (enabledServersOnly) {
			sql += ", CONV_VM VM where VM.ID=VMIP.VMID and VM.SERVER_ID in (select ID from CONV where ENABLED='Y')";
		}
		
		final Map<Long, List<String>> m = new HashMap<Long, List<String>>();
		getJdbcTemplate().query(sql, new RowCallbackHandler() {
			public void processRow(ResultSet rset) throws SQLException {
				Long vmId = rset.getLong("VMID");
				String ipAddress = rset.getString("IP");
				// The list for a VM is created when its first address is seen, so every key maps
				// to a non-empty list.
				List<String> list = m.get(vmId);
				if (list == null) {
					list = new ArrayList<String>();
					m.put(vmId, list);
				}
				list.add(ipAddress);
			}
		});
		
		return m;
	}
	
	@Override
	public VSphereIpAddressMap getIPAddressMap(boolean visibleVirtualMachinesOnly, boolean enabledServersOnly) {
		// The base already has a where clause, so each optional filter starts with "and" and both
		// can be combined.
		String sql = "select VM.ID,VM.NAME,IP.IP from CONV_VM_IPS IP, CONV_VM VM where VM.ID=IP.VMID";
		if (visibleVirtualMachinesOnly) 
			sql += " and VM.VISIBLE='Y'";
		if (enabledServersOnly)
			sql += " and VM.SERVER_ID in (select ID from CONV where ENABLED='Y')";
		
		final VSphereIpAddressMap ipAddressMap = new VSphereIpAddressMap();
		getJdbcTemplate().query(sql, new RowCallbackHandler() {
			public void processRow(ResultSet rset) throws SQLException {
				String ipAddress = rset.getString("IP");
				Long vmId = rset.getLong("ID");
				String vmName = rset.getString("NAME");
				// Each row is handed to the map as one (IP, VM ID, VM name) triple; VMs without
				// addresses never appear.
				ipAddressMap.addVirtualMachineIpAddress(ipAddress, vmId, vmName);
			}
		});
		
		return ipAddressMap;
	}
	
	@Override
	public String getEntityName(Long entityId, VSphereEntityType entityType) {
		// The entity type supplies the table. Types without a table are rejected before any SQL
		// runs.
		String tableName = entityType.getEntityTable();
		if (tableName == null)
			throw new UnsupportedOperationException("EntityType ["+entityType+"] does not support naming");
		
		String sql = "select NAME from "+tableName+" where ID="+entityId;
		try {
			return getJdbcTemplate().queryForObject(sql, String.class);
		} catch (EmptyResultDataAccessException e) {
			return null;
		}
	}
	
	@Override
	public Object[] getCurrentHostInformation(Long vmId) {
		// Both slots stay null when the VM has no current host or does not exist.
		final Object[] hostInformation = new Object[2]; //0=ID, 1=NAME
		
		try {
			Object[] args = new Object[]{vmId};
			getJdbcTemplate().query(GET_VM_CURRENTHOST_SQL, args, new RowCallbackHandler() {
				public void processRow(ResultSet rset) throws SQLException {
					hostInformation[0] = rset.getLong("ID");
					hostInformation[1] = rset.getString("NAME");
				}
			});
		} catch (EmptyResultDataAccessException e) {
			// no record
		}
		return hostInformation;
	}
	
	@Override
	public VSphereServerInventory getServerInventory(VSphereServer server) {
		// The inventory is tagged with the REPOSITORY source, which separates it from inventories
		// loaded some other way.
		VSphereServerInventory inventory = new VSphereServerInventory(server, VSphereInventorySource.REPOSITORY);
		// Order matters: clusters look up datacenters, hosts look up clusters and datacenters, VMs
		// look up containers and hosts, and datastores look up hosts and VMs. Any step moved
		// earlier would find no parent for the entities it resolves.
		addDatacenters(inventory);
		addClusters(inventory);
		addHosts(inventory);
		addVirtualMachines(inventory);
		addDatastores(inventory);
		
		// Called only after all five add steps have filled the inventory.
		inventory.lockInventory();
		return inventory;
	}

	private void addDatacenters(final VSphereServerInventory inventory) {
		Integer serverId = inventory.getServer().getId();
		getJdbcTemplate().query(GET_DATACENTERS_IN_SERVER_SQL, new Object[]{serverId}, new RowCallbackHandler() {
			public void processRow(ResultSet rset) throws SQLException {
				VSphereDatacenter datacenter = buildDatacenterObject(rset);
				inventory.addDatacenter(datacenter);
			}
		});
	}

	private void addClusters(final VSphereServerInventory inventory) {
		Integer serverId = inventory.getServer().getId();
		getJdbcTemplate().query(GET_CLUSTERS_IN_SERVER_SQL, new Object[]{serverId}, new RowCallbackHandler() {
			public void processRow(ResultSet rset) throws SQLException {
				VSphereCluster cluster = buildClusterObject(rset);
				// The parent datacenter is found among entities already added, by its repository
				// ID, and the cast assumes that ID resolves to a datacenter.
				VSphereDatacenter datacenter = (VSphereDatacenter)inventory.findEntityByIgniteId(cluster.getDatacenterId());
				inventory.addCluster(cluster, datacenter);
			}
		});
	}

	private void addHosts(final VSphereServerInventory inventory) {
		Integer serverId = inventory.getServer().getId();
		getJdbcTemplate().query(GET_HOSTS_IN_SERVER_SQL, new Object[]{serverId}, new RowCallbackHandler() {
			public void processRow(ResultSet rset) throws SQLException {
				VSphereHost host = buildHostObject(rset);
				VSphereDatacenter datacenter = (VSphereDatacenter)inventory.findEntityByIgniteId(host.getDatacenterId());
				VSphereCluster cluster = null;
				// A host with no cluster is added with a null cluster and sits directly under its
				// datacenter.
				if (host.getClusterId() != null)
					cluster = (VSphereCluster)inventory.findEntityByIgniteId(host.getClusterId());
				inventory.addHost(host, cluster, datacenter);
			}
		});
	}

	private void addVirtualMachines(final VSphereServerInventory inventory) {
		Integer serverId = inventory.getServer().getId();
		getJdbcTemplate().query(GET_VMS_IN_SERVER_SQL, new Object[]{serverId}, new RowCallbackHandler() {
			public void processRow(ResultSet rset) throws SQLException {
				VSphereVirtualMachine vm = buildVirtualMachineObject(rset, false);
				// The container can be a host or a cluster, so it is cast to the shared container
				// type rather than to either one.
				VSphereVirtualMachineContainer container = (VSphereVirtualMachineContainer)inventory.findEntityByIgniteId(vm.getContainerId());
				VSphereDatacenter datacenter = (VSphereDatacenter)inventory.findEntityByIgniteId(vm.getDatacenterId());
				VSphereHost currentHost = (VSphereHost)inventory.findEntityByIgniteId(vm.getCurrentHostId());
				inventory.addVirtualMachine(vm, datacenter, container, currentHost);
			}
		});
	}
	
	/**
	 * Runs four server-scoped queries: the datastores, then their host, VM and device links. The
	 * three link maps, keyed by datastore ID, are combined with each datastore at the end.
	 */
	private void addDatastores(final VSphereServerInventory inventory) {
		Integer serverId = inventory.getServer().getId();

		final List<VSphereDatastore> datastores = new ArrayList<VSphereDatastore>();
		getJdbcTemplate().query(GET_DATASTORES_IN_SERVER_SQL, new Object[]{serverId}, new RowCallbackHandler() {
			public void processRow(ResultSet rset) throws SQLException {
				VSphereDatastore datastore = buildDatastoreObject(rset);
				datastores.add(datastore);
			}
		});

		final Map<Long, List<VSphereHost>> datastoreHostMap = new HashMap<Long,List<VSphereHost>>();
		getJdbcTemplate().query(GET_DATASTORE_HOSTS_FOR_SERVER_SQL, new Object[]{serverId}, new RowCallbackHandler() {
			public void processRow(ResultSet rset) throws SQLException {
				Long hostId = rset.getLong("HOST_ID");
				VSphereHost host = (VSphereHost)inventory.findEntityByIgniteId(hostId);
				// Link rows whose host is not in this inventory are dropped rather than failing
				// the load.
				if (host != null) {
					Long datastoreId = rset.getLong("DATASTORE_ID");
					List<VSphereHost> list = datastoreHostMap.get(datastoreId);
					if (list == null) {
						list = new ArrayList<VSphereHost>();
						datastoreHostMap.put(datastoreId, list);
					}
					list.add(host);
				}
			}
		});

		final Map<Long, List<VSphereVirtualMachine>> datastoreVMMap = new HashMap<Long,List<VSphereVirtualMachine>>();
		getJdbcTemplate().query(GET_DATASTORE_VMS_FOR_SERVER_SQL, new Object[]{serverId}, new RowCallbackHandler() {
			public void processRow(ResultSet rset) throws SQLException {
				Long vmId = rset.getLong("VM_ID");
				VSphereVirtualMachine vm = (VSphereVirtualMachine)inventory.findEntityByIgniteId(vmId);
				// VM links get the same treatment: VMs missing from the inventory are skipped.
				if (vm != null) {
					Long datastoreId = rset.getLong("DATASTORE_ID");
					List<VSphereVirtualMachine> list = datastoreVMMap.get(datastoreId);
					if (list == null) {
						list = new ArrayList<VSphereVirtualMachine>();
						datastoreVMMap.put(datastoreId, list);
					}
					list.add(vm);
				}
			}
		});

		final Map<Long, List<String>> datastoreDeviceMap = new HashMap<Long,List<String>>();
		// Device names are plain strings and are not checked against the inventory.
		getJdbcTemplate().query(GET_DATASTORE_DEVICES_FOR_SERVER_SQL, new Object[]{serverId}, new RowCallbackHandler() {
			public void processRow(ResultSet rset) throws SQLException {
				Long datastoreId = rset.getLong("DATASTORE_ID");
				String device = rset.getString("DEVICE_NAME");
				List<String> list = datastoreDeviceMap.get(datastoreId);
				if (list == null) {
					list = new ArrayList<String>();
					datastoreDeviceMap.put(datastoreId, list);
				}
				list.add(device);
			}
		});

		for (int i = 0; i < datastores.size(); i++) {
			VSphereDatastore datastore = datastores.get(i);
			VSphereDatacenter datacenter = (VSphereDatacenter)inventory.findEntityByIgniteId(datastore.getDatacenterId());
			Long datastoreId = datastore.getId();
			// map.get returns null for a datastore with no links of a kind, so addDatastore may
			// receive null lists instead of empty ones.
			inventory.addDatastore(datastore, datacenter, datastoreHostMap.get(datastoreId), datastoreVMMap.get(datastoreId), datastoreDeviceMap.get(datastoreId));
		}
	}

	/**
	 * Picks the row mapper for the requested type. VMs are built without the extended name
	 * columns, and types without a case are rejected.
	 */
	private VSphereEntity buildEntityObject(VSphereEntityType entityType, ResultSet rset) throws SQLException {
		
		switch (entityType) {
		case DATACENTER:
			return buildDatacenterObject(rset);
		case CLUSTER:
			return buildClusterObject(rset);
		case HOST:
			return buildHostObject(rset);
		case VIRTUAL_MACHINE:
			return buildVirtualMachineObject(rset, false);
		case DATASTORE:
			return buildDatastoreObject(rset);
		default:
			throw new IllegalArgumentException("VSphereEntityType ["+entityType.getDescription()+"] not supported");
		}
	}
	
	private VSphereDatacenter buildDatacenterObject(ResultSet rset) throws SQLException {
		Long id = rset.getLong("ID");
		Integer serverId = rset.getInt("SERVER_ID");
		VSphereDatacenter datacenter = new VSphereDatacenter(id, rset.getString("NAME"), rset.getString("MOBJ_ID"), serverId);
		// Only the exact string "Y" turns a flag on; "N", any other value or NULL leaves it false.
		datacenter.setMonitoringEnabled("Y".equals(rset.getString("MONITOR")));
		datacenter.setLastCleanDate(rset.getTimestamp("LRCLEAN"));
		datacenter.setVisible("Y".equals(rset.getString("VISIBLE")));
		return datacenter;
	}

	private VSphereCluster buildClusterObject(ResultSet rset) throws SQLException {
		Integer serverId = rset.getInt("SERVER_ID");
		// getLong maps a NULL DATACENTER_ID to 0, so a cluster with no datacenter carries ID 0.
		Long datacenterId = rset.getLong("DATACENTER_ID");
		Long id = rset.getLong("ID");
		VSphereCluster cluster = new VSphereCluster(id, rset.getString("NAME"), rset.getString("MOBJ_ID"), datacenterId, serverId);
		cluster.setMonitoringEnabled("Y".equals(rset.getString("MONITOR")));
		cluster.setLastCleanDate(rset.getTimestamp("LRCLEAN"));
		cluster.setVisible("Y".equals(rset.getString("VISIBLE")));
		return cluster;
	}

	private VSphereHost buildHostObject(ResultSet rset) throws SQLException {
		Long id = rset.getLong("ID");
		Integer serverId = rset.getInt("SERVER_ID");
		Long datacenterId = rset.getLong("DATACENTER_ID");
		Long clusterId = null;
		// getObject is checked first because getLong would turn NULL into 0, which could not be
		// told apart from a real cluster ID; the constructor receives null instead.
		if (rset.getObject("CLUSTER_ID") != null)
			clusterId = rset.getLong("CLUSTER_ID");
		String uuid = rset.getString("UUID");
		VSphereHost host = new VSphereHost(id, rset.getString("NAME"), rset.getString("MOBJ_ID"), uuid, clusterId, datacenterId, serverId);
		host.setMonitoringEnabled("Y".equals(rset.getString("MONITOR")));
		host.setLastCleanDate(rset.getTimestamp("LRCLEAN"));
		host.setVisible("Y".equals(rset.getString("VISIBLE")));
		return host;
	}

	private VSphereVirtualMachine buildVirtualMachineObject(ResultSet rset, boolean extraDetails) throws SQLException {
		Long id = rset.getLong("ID");
		Integer serverId = rset.getInt("SERVER_ID");
		Long datacenterId = rset.getLong("DATACENTER_ID");
		// Any CONTAINER_TYPE other than exactly "HOST", NULL included, is treated as CLUSTER.
		VSphereEntityType containerType = "HOST".equals(rset.getString("CONTAINER_TYPE")) ? VSphereEntityType.HOST : VSphereEntityType.CLUSTER;
		Long containerId = rset.getLong("CONTAINER_ID");
		Long currentHostId = null;
		// Same NULL guard as CLUSTER_ID in buildHostObject, so a VM with no current host keeps a
		// null ID rather than 0.
		if (rset.getObject("CURRENT_HOST_ID") != null) 
			currentHostId = rset.getLong("CURRENT_HOST_ID");
		VSphereVirtualMachine vm = new VSphereVirtualMachine(id, rset.getString("NAME"), rset.getString("MOBJ_ID"), rset.getString("UUID"), rset.getString("DNS_NAME"), rset.getString("PRIMARY_IP"), containerType, containerId, currentHostId, datacenterId, serverId);
		vm.setMonitoringEnabled("Y".equals(rset.getString("MONITOR")));
		vm.setLastCleanDate(rset.getTimestamp("LRCLEAN"));
		vm.setVisible("Y".equals(rset.getString("VISIBLE")));
		
		// The extended listing alone selects CONNECTION, HOST_NAME and CLUSTER_NAME. Each read
		// sits in its own try, so a missing column leaves that name unset without losing the row.
		if (extraDetails) {
			try {
				vm.setConnectionName(rset.getString("CONNECTION"));
			} catch (Exception e) {
			}
			
			try {
				vm.setHostName(rset.getString("HOST_NAME"));
			} catch (Exception e) {
			}
			
			// The outer joins match CONTAINER_ID against hosts and clusters. The cluster name is
			// read only when no host name was found, for example a VM whose container ID matched a
			// cluster.
			if (!StringUtils.hasText(vm.getHostName())) {
				try {
					vm.setClusterName(rset.getString("CLUSTER_NAME"));
				} catch (Exception e) {
				}	
			}

		}
		
		return vm;
	}

	private VSphereDatastore buildDatastoreObject(ResultSet rset) throws SQLException {
		Long id = rset.getLong("ID");
		Integer serverId = rset.getInt("SERVER_ID");
		Long datacenterId = rset.getLong("DATACENTER_ID");
		// Datastores read no MONITOR or LRCLEAN column, so only visibility is set after
		// construction.
		VSphereDatastore datastore = new VSphereDatastore(id, rset.getString("NAME"), rset.getString("FILESYSTEM"), rset.getString("URL"), rset.getString("MOBJ_ID"), datacenterId, serverId);
		datastore.setVisible("Y".equals(rset.getString("VISIBLE")));
		return datastore;
	}

	/**
	 * Returns the clause that compares an upper-cased column with the :filterValue parameter bound
	 * by the caller. A type with no case returns an empty string.
	 */
	private String getFilterForVM(VirtualMachineFilterType type) {
		String filter = "";
		switch (type) {
		case NAME:
			filter = " and upper(VM.NAME) like :filterValue ";
			break;
		case DOMAIN_NAME:
			filter = " and upper(VM.DNS_NAME) like :filterValue ";
			break;
		case IP:
			filter = " and upper(VM.PRIMARY_IP) like :filterValue ";
			break;
		}
		return filter;
	}

	/**
	 * Lists VMs with connection, host and cluster names, optionally filtered, limited to visible
	 * ones, and cut to the first N rows.
	 */
	@Override
	public List<VSphereVirtualMachine> getVirtualMachines(boolean visibleVirtualMachinesOnly,
			int topVirtualMachines, VirtualMachineFilterType type, String filterValue) {

		StringBuilder sb = new StringBuilder(1024);
		// Only the join syntax differs between the two repository kinds; the selected columns are
		// the same.
		if (getRepositoryDatabaseType() == DatabaseType.ORACLE) {
			sb.append(GET_VMS_WITH_XTRA_INFO_BASE_SQL_ORACLE);	
		} else {
			sb.append(GET_VMS_WITH_XTRA_INFO_BASE_SQL_SERVER);
		}

		// A null or blank filter value skips both the clause and its parameter, so no unbound
		// :filterValue remains.
		boolean hasText = StringUtils.hasText(filterValue);
		if (hasText) {
			sb.append(getFilterForVM(type));
		}

		// Fragments go in a fixed order, filter then visibility then ordering, because each filter
		// begins with "and" and the order by has to come last.
		if (visibleVirtualMachinesOnly) sb.append(VMS_VISIBLE_ONLY);
		sb.append(VMS_ORDER_BY);

		String sql = sb.toString();
		// Zero or a negative count means no limit; otherwise the translator wraps the ordered
		// statement in a top-N query for the repository's dialect.
		if (topVirtualMachines > 0)
			sql = getSqlTranslator().createTopNFilterQuery(sql, topVirtualMachines);
		
		final List<VSphereVirtualMachine> list = new ArrayList<VSphereVirtualMachine>();

		MapSqlParameterSource params = new MapSqlParameterSource();
		if (hasText)
			params.addValue("filterValue", "%"+filterValue.toUpperCase()+"%");

		getNamedParameterJdbcTemplate().query(
				sql, params, 
				(RowCallbackHandler) rs -> list.add(buildVirtualMachineObject(rs, true))
		);

		return list;
	}

	/**
	 * Loads VMs by repository ID in one IN query; an empty ID list returns an immutable empty list
	 * without touching the database.
	 */
	@Override
	public List<VSphereVirtualMachine> getVirtualMachines(List<Long> vmIds, boolean orderAsInInput) {
		if (vmIds.isEmpty()) 
			return Collections.emptyList();

		// IDs go straight into the statement text. Example: [5, 3] gives "where ID in (5,3)".
		StringBuffer sb = new StringBuffer(GET_VMS_BASE_SQL);
		sb.append(" where ID in (");
		String comma = ",";
		for (int i = 0; i < vmIds.size(); i++) {
			if (i>0) sb.append(comma);
			sb.append(vmIds.get(i));
		}
		sb.append(")");

		final Map<Long, VSphereVirtualMachine> vmMap = new HashMap<Long, VSphereVirtualMachine>();

		getJdbcTemplate().query(sb.toString(), new RowCallbackHandler() {
			public void processRow(ResultSet rset) throws SQLException {
				VSphereVirtualMachine vm = buildVirtualMachineObject(rset, false);
				vmMap.put(vm.getId(), vm);
			}
		});

		List<VSphereVirtualMachine> list = null;
		// With input order, the result has one slot per input ID. For [5, 3, 5] where 3 does not
		// exist, the result is [vm5, null, vm5] and holds the same object twice. Without input
		// order, duplicates collapse and the list follows HashMap iteration order.
		if (orderAsInInput) {
			list = new ArrayList<VSphereVirtualMachine>(vmIds.size());
			for (int i = 0; i < vmIds.size(); i++) 
				list.add(vmMap.get(vmIds.get(i)));
		} else {
			list = new ArrayList<VSphereVirtualMachine>(vmMap.values());
		}
		return list;
	}

	@Override
	public VSphereVirtualMachine getVirtualMachine(Long vmId) {
		List<Long> vmIds = new ArrayList<Long>();
		vmIds.add(vmId);
		// Input order is requested so that a missing VM returns null from slot 0 instead of an
		// index error on an empty list.
		return getVirtualMachines(vmIds, true).get(0);
	}

	@Override
	public VSphereVirtualMachine getVirtualMachineByUUID(String uuid, Integer serverId) {
		final String sql = GET_VMS_BASE_SQL+" where UUID=? and SERVER_ID=?";
		final VSphereVirtualMachine[] vms = new VSphereVirtualMachine[1];

		// If UUID and server match several rows, the last one read is returned; with no match the
		// slot stays null.
		getJdbcTemplate().query(sql, new Object[]{uuid,serverId}, new RowCallbackHandler() {
			public void processRow(ResultSet rset) throws SQLException {
				vms[0] = buildVirtualMachineObject(rset, false);
			}
		});		

		return vms[0];
	}

	@Override
	public Long[] getVmIdAndCurrentHostIdByMobjId(Integer serverId, String mobjId) {
		// Returns flattened pairs [vmId, hostId, vmId, hostId, ...], one pair per matching row, or
		// an empty array.
		final String sql = GET_VM_ID_CURRENT_HOST_ID_SQL+" where SERVER_ID=? and MOBJ_ID=?";
		final ArrayList<Long> ids = new ArrayList<Long>();

		getJdbcTemplate().query(sql, new Object[]{serverId,mobjId}, new RowCallbackHandler() {
			public void processRow(ResultSet rset) throws SQLException {
				Long vmId = rset.getLong("ID");
				// getLong maps a NULL CURRENT_HOST_ID to 0, so a VM with no current host gives the
				// pair [vmId, 0].
				Long hostId = rset.getLong("CURRENT_HOST_ID");
				ids.add(vmId);
				ids.add(hostId);
			}
		});		

		return ids.toArray(new Long[ids.size()]);
	}

	@Override
	public Long getDatacenterIdByMobjId(Integer serverId, String mobjId) {
		String sql = GET_DATACENTER_ID_BASE_SQL+" where SERVER_ID=? and MOBJ_ID=?";
		
		final List<Long> holder = new ArrayList<Long>();
		getJdbcTemplate().query(sql, new Object[]{serverId,mobjId}, new RowCallbackHandler() {
			public void processRow(ResultSet rset) throws SQLException {
				Long id = rset.getLong("ID");
				holder.add(id);
			}
		});		
		// The first matching ID is returned, or null when no datacenter has that managed object ID
		// on the server.
		if (!holder.isEmpty()) 
			return holder.get(0);
		else 
			return null;
	}
	
	@Override
	public Long getEntityIdFromManagedObjectId(Integer serverId, VSphereEntityType entityType, String mobjId) {
		// Stays null when the type has no table or no row matches; with several rows the last one
		// wins.
		final Long idArray[] = new Long[1];

		String tableName = entityType.getEntityTable();
		if (tableName != null) {
			String sql = "select ID from "+tableName+" where MOBJ_ID=? and SERVER_ID=?";
			Object[] args = new Object[]{mobjId,serverId};

			getJdbcTemplate().query(sql, args, new RowCallbackHandler() {
				public void processRow(ResultSet rset) throws SQLException {
					// Reads by position because this query selects only ID.
					idArray[0] = rset.getLong(1);
				}
			});
		}

		return idArray[0];
	}

	@Override
	public VSphereCluster getCluster(Long clusterId) {
		final String sql = GET_CLUSTERS_BASE_SQL+" where ID=?";
		// Single-slot array the anonymous handler can write into; null when the cluster ID does
		// not exist.
		final VSphereCluster[] clusters = new VSphereCluster[1];

		getJdbcTemplate().query(sql, new Object[]{clusterId}, new RowCallbackHandler() {
			public void processRow(ResultSet rset) throws SQLException {
				clusters[0] = buildClusterObject(rset);
			}
		});		

		return clusters[0];
	}

	@Override
	public VSphereHost getHost(Long hostId) {
		final String sql = GET_HOSTS_BASE_SQL + " where ID=?";
		final VSphereHost[] hosts = new VSphereHost[1];

		getJdbcTemplate().query(sql, new Object[]{hostId}, new RowCallbackHandler() {
			public void processRow(ResultSet rset) throws SQLException {
				hosts[0] = buildHostObject(rset);
			}
		});		

		return hosts[0];
	}

	@Override
	public VSphereHost getHostByUUID(String uuid) {
		// Matches UUID across all servers, so if hosts on several servers share a UUID, the last
		// row read is returned.
		final String sql = GET_HOSTS_BASE_SQL + " where UUID=?";
		final VSphereHost[] hosts = new VSphereHost[1];

		getJdbcTemplate().query(sql, new Object[]{uuid}, new RowCallbackHandler() {
			public void processRow(ResultSet rset) throws SQLException {
				hosts[0] = buildHostObject(rset);
			}
		});		

		return hosts[0];
	}
	
	@Override
	public Long getHostIdByMobjId(Integer serverId, String mobjId) {
		String sql = GET_HOST_ID_BASE_SQL+" where SERVER_ID=? and MOBJ_ID=?";

		final List<Long> holder = new ArrayList<Long>();
		getJdbcTemplate().query(sql, new Object[]{serverId,mobjId}, new RowCallbackHandler() {
			public void processRow(ResultSet rset) throws SQLException {
				Long id = rset.getLong("ID");
				holder.add(id);
			}
		});		
		// Same first-row-or-null rule as getDatacenterIdByMobjId.
		if (!holder.isEmpty()) 
			return holder.get(0);
		else 
			return null;
	}

	/**
	 * Loads the current host of each given VM in one query and returns them in VM order or as a
	 * set of distinct hosts.
	 */
	@Override
	public List<VSphereHost> getCurrentHosts(List<VSphereVirtualMachine> vms, boolean orderAsInInput) {
		if (vms.isEmpty()) 
			return Collections.emptyList();

		StringBuffer sb = new StringBuffer(GET_HOSTS_BASE_SQL);
		// The -1 seed keeps the IN list valid and lets every real ID be prefixed with a comma.
		// Example: VMs on hosts 7, null and 9 give "where ID in (-1,7,9)".
		sb.append(" where ID in (-1");
		boolean hasHosts = false;
		String comma = ",";
		for (int i = 0; i < vms.size(); i++) {
			Long hostId = vms.get(i).getCurrentHostId();
			if (hostId != null) {
				hasHosts = true;
				sb.append(comma);
				sb.append(hostId);
			}
		}
		sb.append(")");

		final Map<Long, VSphereHost> hostMap = new HashMap<Long, VSphereHost>();

		// When no VM has a current host, the query is skipped and hostMap stays empty.
		if (hasHosts) {
			getJdbcTemplate().query(sb.toString(), new RowCallbackHandler() {
				public void processRow(ResultSet rset) throws SQLException {
					VSphereHost host = buildHostObject(rset);
					hostMap.put(host.getId(), host);
				}
			});
		}

		List<VSphereHost> list = null;
		// Input order keeps one slot per VM, null where the VM has no host or the host row is
		// missing. Example: [vmA→7, vmB→null] gives [host7, null].
		if (orderAsInInput) {
			list = new ArrayList<VSphereHost>(vms.size());
			for (int i = 0; i < vms.size(); i++) {
				Long hostId = vms.get(i).getCurrentHostId();
				if (hostId != null)
					list.add(hostMap.get(hostId));
				else
					list.add(null);
			}
		} else {
			list = new ArrayList<VSphereHost>(hostMap.values());
		}
		return list;
	}

	/**
	 * "select *" returns every column, so the type-specific builder finds all the columns it
	 * reads. Null comes back when the type has no table or nothing matches.
	 */
	@Override
	public VSphereEntity getEntityByManagedObjectId(Integer serverId, VSphereEntityType entityType, String mobjId) {
		final VSphereEntity[] entityArray = new VSphereEntity[1];

		String tableName = entityType.getEntityTable();
		if (tableName != null) {
			String sql = "select * from "+tableName+" where MOBJ_ID=? and SERVER_ID=?";
			Object[] args = new Object[]{mobjId,serverId};

			getJdbcTemplate().query(sql, args, new RowCallbackHandler() {
				public void processRow(ResultSet rset) throws SQLException {
					entityArray[0] = buildEntityObject(entityType, rset);
				}
			});
		}

		return entityArray[0];
	}

	@Override
	public VSphereEntity getEntityById(VSphereEntityType entityType, Long entityId) {
		final VSphereEntity[] entityArray = new VSphereEntity[1];

		String tableName = entityType.getEntityTable();
		if (tableName != null) {
			String sql = "select * from "+tableName+" where ID=?";
			Object[] args = new Object[]{entityId};

			getJdbcTemplate().query(sql, args, new RowCallbackHandler() {
				public void processRow(ResultSet rset) throws SQLException {
					entityArray[0] = buildEntityObject(entityType, rset);
				}
			});
		}

		return entityArray[0];
	}
	
	
	@Override
	public List<Integer> getMonitoredDatabaseIdsForServerId(Integer serverId) {
	
		try {
			Object[] args = new Object[]{serverId};
			// Returns COND IDs as Integers; the catch falls back to an empty list.
			return getJdbcTemplate().queryForList(GET_MONITORED_DB_IDS_FOR_SERVER, args, Integer.class);
		} catch (EmptyResultDataAccessException e) {
			// no record
		}
		return Collections.emptyList();
	}

	@Override
	public Map<Integer, VSphereVirtualMachine> getDatabaseIdsRunningOnVM() {
	
		// Keyed by DBID, so a VM hosting several COND rows appears under several keys, each as its
		// own object.
		final HashMap<Integer, VSphereVirtualMachine> vmMap = new HashMap<Integer, VSphereVirtualMachine>();
		try {
			getJdbcTemplate().query(GET_DBS_RUNNING_ON_VMS, new RowCallbackHandler() {
				public void processRow(ResultSet rset) throws SQLException {
					VSphereVirtualMachine vm = buildVirtualMachineObject(rset, false);
					Integer dbId = rset.getInt("DBID");
					vmMap.put(dbId, vm);
				}
			});
		} catch (EmptyResultDataAccessException e) {
			// no record
		}
		return vmMap;
	}

	/**
	 * Loads lightweight entities of four types whose IDs are in the list, with one union query
	 * across datacenter, cluster, host and VM tables.
	 */
	@Override
	public List<VSphereEntity> getVsphereEntities(List<Long> ids, String orderBy) {
		final List<VSphereEntity> entities = new ArrayList<VSphereEntity>();
		
		if(ids==null || ids.isEmpty())
			return entities;
		
		Iterator<Long> it = ids.iterator();
		// The same ID criteria goes on each of the four selects. Example: [4, 9] gives " where ID
		// in (4, 9)".
		StringBuffer idsCriteria = new StringBuffer(" where ID in (");
		while(it.hasNext()) {
			idsCriteria.append(it.next());
			if(it.hasNext()) idsCriteria.append(", ");
		}
		idsCriteria.append(")");
		
		StringBuffer sql = new StringBuffer();
		// Each base column list is rewritten to ID, NAME, SERVER_ID, LRCLEAN plus a literal
		// ENTITY_TYPE, so that all four selects in the union have the same shape.
		sql.append(GET_DATACENTERS_BASE_SQL.replace("ID,NAME,MOBJ_ID,SERVER_ID,MONITOR,LRCLEAN,VISIBLE"
				, "ID, NAME, SERVER_ID, LRCLEAN, 'DATACENTER' as ENTITY_TYPE"))
				.append(idsCriteria.toString());
		sql.append(" union all ")
				.append(GET_CLUSTERS_BASE_SQL.replace("ID,NAME,MOBJ_ID,SERVER_ID,DATACENTER_ID,MONITOR,LRCLEAN,VISIBLE"
						, "ID, NAME, SERVER_ID, LRCLEAN, 'CLUSTER' as ENTITY_TYPE"))
				.append(idsCriteria.toString());
		sql.append(" union all ")
				.append(GET_HOSTS_BASE_SQL.replace("ID,NAME,MOBJ_ID,UUID,DATACENTER_ID,SERVER_ID,DATACENTER_ID,CLUSTER_ID,MONITOR,LRCLEAN,VISIBLE"
						, "ID, NAME, SERVER_ID, LRCLEAN, 'HOST' as ENTITY_TYPE"))
				.append(idsCriteria.toString());
		sql.append(" union all ")
				.append(GET_VMS_BASE_SQL.replace("ID,NAME,MOBJ_ID,UUID,DNS_NAME,PRIMARY_IP,SERVER_ID,DATACENTER_ID,CONTAINER_ID,CONTAINER_TYPE,CURRENT_HOST_ID,MONITOR,LRCLEAN,VISIBLE"
						, "ID, NAME, SERVER_ID, LRCLEAN, 'VM' as ENTITY_TYPE"))
				.append(idsCriteria.toString());
		
		// A null or empty orderBy leaves the union unordered. Otherwise the text must pass the
		// whitelist before it is pasted into the SQL. Example: "NAME" gives " order by NAME asc".
		if(!StringUtils.isEmpty(orderBy)) {
			if (!isEntityOrderBy(orderBy))
				throw new IllegalArgumentException("Unsupported order by column ["+orderBy+"]");
			sql.append(" order by ").append(orderBy).append(" asc");
		}
		
		getJdbcTemplate().query(sql.toString(), new RowCallbackHandler() {
			public void processRow(ResultSet rset) throws SQLException {
				Long id = rset.getLong("ID");
				String name = rset.getString("NAME");
				Integer serverId = rset.getInt("SERVER_ID");
				Timestamp lastClean = rset.getTimestamp("LRCLEAN");
				String entityTypeStr = rset.getString("ENTITY_TYPE");
				
				// An ENTITY_TYPE string outside the four literals above leaves the type null.
				VSphereEntityType entityTypeTmp = null;
				if("DATACENTER".equals(entityTypeStr))
					entityTypeTmp = VSphereEntityType.DATACENTER;
				else if("CLUSTER".equals(entityTypeStr))
					entityTypeTmp = VSphereEntityType.CLUSTER;
				else if("HOST".equals(entityTypeStr))
					entityTypeTmp = VSphereEntityType.HOST;
				else if("VM".equals(entityTypeStr))
					entityTypeTmp = VSphereEntityType.VIRTUAL_MACHINE;
				
				final VSphereEntityType entityType = entityTypeTmp;
				
				// The entity type is supplied by overriding getEntityType in an anonymous
				// subclass. The two middle constructor arguments are null because the union does
				// not select those columns.
				VSphereEntity entity = new VSphereEntity(id, name, null, null, serverId) {
					public VSphereEntityType getEntityType() {
						return entityType;
					}
				};
				entity.setLastCleanDate(lastClean);
				entities.add(entity);
			}
		});		
		
		return entities;
	}

	@Override
	public Integer getMonitoredCountForHostId(final Long hostId) {
		final List<Integer> holder = new ArrayList<Integer>();
		getJdbcTemplate().query(MONITORED_DATABASES_FOR_HOST, new Object[]{hostId}, new RowCallbackHandler() {
			public void processRow(ResultSet rset) throws SQLException {
				Integer count = rset.getInt(1);
				holder.add(count);
			}
		});	
		// null only if the count query returns no row.
		if (!holder.isEmpty()) 
			return holder.get(0);
		else 
			return null;
	}

	/**
	 * Slot 0 holds host IDs and slot 1 holds VM IDs. Creating a generic array needs the raw Set[]
	 * form, hence the unchecked suppression.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Set<Long>[] getHostsMonitoringDatabases() {
		final Set<Long> hostIds = new HashSet<Long>();
		final Set<Long> vmIds = new HashSet<Long>();
		final Set<Long> sets[] = new Set[] {hostIds, vmIds};
		getJdbcTemplate().query(HOSTS_AND_VMS_MONITORING_DATABASE, new RowCallbackHandler() {
			public void processRow(ResultSet rset) throws SQLException {
				// The sets drop duplicates, so a host running several such VMs appears once.
				vmIds.add(rset.getLong("ID"));
				hostIds.add(rset.getLong("CURRENT_HOST_ID"));
			}
		});			
		return sets;
	}

	@Override
	public List<VSphereDevice> getVirtualMachineDiskDevices(Long vmId) {
		final List<VSphereDevice> deviceList = new ArrayList<VSphereDevice>();
		// The VM ID fills both placeholders: one for the datastore link and one for the server
		// restriction.
		Object[] args = new Object[]{vmId,vmId};
		getJdbcTemplate().query(VM_DISK_DEVICES_SQL, args, new RowCallbackHandler() {
			public void processRow(ResultSet rset) throws SQLException {
				// Every device from this query is typed DISK.
				VSphereDevice device = new VSphereDevice(VSphereDeviceType.DISK);
				device.setId(rset.getLong("ID"));
				device.setDisplayName(rset.getString("DISPLAY_NAME"));
				device.setInstanceId(rset.getString("INSTANCE_NAME"));
				device.setServerId(rset.getInt("SERVER_ID"));
				deviceList.add(device);
			}
		});	
		return deviceList;
	}

	@Override
	public Integer getServerId(Long vsphereEntityId, VSphereEntityType entityType) {
		// Any failure, including no row, returns null.
		String sql = "select SERVER_ID from "+entityType.getEntityTable()+" where ID=?";
		try {
			return SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql, new Object[]{vsphereEntityId});
		} catch (Exception e) {
		}
		return null;
	}
	
	@Override
	public Map<String, List<String>> getLinkedDatabaseByUUIDMap() {
		final Map<String, List<String>> linkMap = new HashMap<String, List<String>>();
		// Groups the COND rows linked to VMs by VM UUID.
		this.getJdbcTemplate().query("select VM.UUID,DB.ID,DB.NAME from COND DB, CONV_VM VM where DB.VMID=VM.ID", new RowCallbackHandler() {
			@Override
			public void processRow(ResultSet rset) throws SQLException {
				String vmUUID = rset.getString("UUID");
				List<String> dbList = linkMap.get(vmUUID);
				if (dbList==null) {
					dbList = new ArrayList<String>();
					linkMap.put(vmUUID, dbList);
				}
				
				// Each entry is encoded as ID and NAME joined by "|"; for example ID 42 and NAME
				// "orders" give "42|orders".
				String dbIntro = rset.getString("ID")+"|"+rset.getString("NAME");
				dbList.add(dbIntro);
			}
		});
		return linkMap;
	}
	
	@Override
	public String getVsphereServerNameByVirtualMachineId(Long vmId) {
		Object[] args = new Object[] {vmId};
		try {
			// Returns the name from the CONV row joined to the VM. Any DataAccessException,
			// including no matching row, gives null.
			return this.getJdbcTemplate().queryForObject(SQL_GET_VSPHERE_NAME_BY_VM_ID, args, String.class);
		} catch (DataAccessException e) {
			return null;
		}
	}

	@Override
	public Integer getVsphereServerIdByVirtualMachineId(Long vmId) {
		Object[] args = new Object[] {vmId};
		try {
			// Returns the ID from the CONV row joined to the VM, with the same null result on any
			// DataAccessException.
			return this.getJdbcTemplate().queryForObject(SQL_GET_VSPHERE_ID_BY_VM_ID, args, Integer.class);
		} catch (DataAccessException e) {
			return null;
		}
	}

}
