/*
 * Writes vSphere inventory changes into relational tables through Spring's JdbcTemplate and tells
 * registered listeners which entities changed. persistInventoryChanges is the main path. It first
 * folds merged servers into the current one, then applies deletes, updates and creates per entity
 * type in parent-first order (datacenters, clusters, hosts, virtual machines, datastores). After
 * that it rewrites the datastore-to-host, VM and device link rows and notifies listeners. Child
 * entities refer to parents by managed object ID, which resolver methods turn into database IDs by
 * reading MOBJ_ID-to-ID maps for the server, so parents must be persisted before children are
 * resolved. Separate entry points rename entities, move a VM to another host, purge a server's
 * rows of one type and replace VM IP address rows.
 */
package com.zaltadex.idc.vsphere.inventory.dao.repository;

import com.zaltadex.idc.core.dao.KeyGeneratorDao;
import com.zaltadex.idc.vsphere.inventory.VSphereInventoryChanges;
import com.zaltadex.idc.vsphere.inventory.VirtualMachineIPAddress;
import com.zaltadex.idc.vsphere.inventory.events.VSphereEntityChangeListener;
import com.zaltadex.ignite.common.dao.DaoUtils;
import com.zaltadex.ignite.vsphere.domain.VSphereDatastore;
import com.zaltadex.ignite.vsphere.domain.VSphereEntity;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.ignite.vsphere.domain.VSphereHost;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.ignite.vsphere.domain.VSphereVirtualMachine;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Holds no per-call state beyond the injected key generator and listener list; every ID lookup map
 * is built fresh inside the call that needs it.
 */
public class VSphereInventoryUpdateDaoImpl extends AbstractRepositoryDao implements VSphereInventoryUpdateDao {

  /**
   * Supplies primary keys for new entity rows and is used only when a batch action is a create, so
   * it must be set before any create runs.
   */
  private KeyGeneratorDao keyGeneratorDao;
  /**
   * Starts as an empty list, so notifying does nothing until listeners are injected.
   */
  private List<VSphereEntityChangeListener> changeListeners = new ArrayList<VSphereEntityChangeListener>();

  /**
   * Replaces the default list rather than appending to it, so the given list is the one iterated
   * on every notification.
   */
  public void setEntityChangeListeners(List<VSphereEntityChangeListener> changeListeners) {
    this.changeListeners = changeListeners;
  }

  public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao) {
    this.keyGeneratorDao = keyGeneratorDao;
  }

  /**
   * Calls entityChanged for a single entity, or entitiesChanged for the whole type when entityId
   * is null, as happens after a server merge. Each listener runs in its own try, so a failing
   * listener is logged at debug level, the remaining listeners still run, and the database work is
   * never undone by a listener error.
   */
  private void notifyChangeListeners(Long entityId, VSphereEntityType entityType) {
    for (VSphereEntityChangeListener listener : changeListeners) {
      try {
        if (entityId != null)
          listener.entityChanged(entityId, entityType);
        else
          listener.entitiesChanged(entityType);
      }
      catch (Exception ex) {
        logger.debug("Error notifying entity change listener [entityId={}, entityType={}, listener={}]",
            entityId, entityType.getDescription(), listener.getClass().getName(), ex);
      }
    }
  }

  /**
   * Renames one entity in its type's table and, for virtual machines, also sets VMNAME in the COND
   * table. Types whose entity table is null get no SQL at all, yet listeners are still notified
   * for the ID.
   */
  public void updateEntityName(VSphereEntityType entityType, Long entityId, String entityName) {
    String sql;
    Object[] params;

    String entityTable = entityType.getEntityTable();
    if (entityTable != null) {
      sql = "update " + entityTable + " set NAME=? where ID=?";
      params = new Object[] { entityName, entityId };
      getJdbcTemplate().update(sql, params);

      // The second update reuses params, so its placeholders must stay in name-then-ID order to
      // match the first.
      if (entityType == VSphereEntityType.VIRTUAL_MACHINE) {
        sql = "update COND set VMNAME=? where VMID=?";
        getJdbcTemplate().update(sql, params);
      }
    }

    notifyChangeListeners(entityId, entityType);
  }

  /**
   * Changes only CURRENT_HOST_ID; the VM's container and other columns are left as they are, then
   * listeners get a change for that VM.
   */
  public void updateVirtualMachineHost(Long virtualMachineId, Long hostId) {

    String sql = "update CONV_VM set CURRENT_HOST_ID=? where ID=?";
    Object[] params = { hostId, virtualMachineId };
    getJdbcTemplate().update(sql, params);

    notifyChangeListeners(virtualMachineId, VSphereEntityType.VIRTUAL_MACHINE);
  }

  /**
   * Applies one change set in a fixed order. Server merging runs first, so rows of absorbed
   * servers are removed or repointed before this server's entities are written. Each type then
   * runs delete, update, create in turn. Parents go before children because children resolve
   * parent IDs by querying the parent tables. At the end, listeners hear only about updated
   * entities and touched datastores; created and deleted entities are not announced here.
   */
  public void persistInventoryChanges(VSphereInventoryChanges inventoryChanges) {

    // serverId scopes every MOBJ_ID lookup and is the new owner of the merged servers' events and
    // devices.
    final Integer serverId = inventoryChanges.getServer().getId();
    
    // Delete servers that have been merged
    List<VSphereServer> mergedServers = inventoryChanges.getServersToDelete();
    // Null or empty means no merge; handleServerAssimiliation reads element 0, so it must not be
    // called with an empty list.
    if(mergedServers != null && !mergedServers.isEmpty()) {
      handleServerAssimiliation(serverId, mergedServers);
    }
    
    // Each map is read with get per type, so a type missing from a map yields null, which the
    // batch and resolve methods treat as nothing to do.
    Map<VSphereEntityType, List<VSphereEntity>> entitiesToDelete = inventoryChanges.getEntitiesToDelete();
    Map<VSphereEntityType, List<VSphereEntity>> entitiesToUpdate = inventoryChanges.getEntitiesToUpdate();
    Map<VSphereEntityType, List<VSphereEntity>> entitiesToCreate = inventoryChanges.getEntitiesToCreate();

    // Resolved entity ID maps
    Map<String, Long> datacenterIds = null;
    Map<String, Long> clusterIds = null;
    Map<String, Long> hostIds = null;

    processDatacenters(entitiesToDelete.get(VSphereEntityType.DATACENTER),
        entitiesToUpdate.get(VSphereEntityType.DATACENTER), entitiesToCreate.get(VSphereEntityType.DATACENTER));

    processClusters(serverId,
        entitiesToDelete.get(VSphereEntityType.CLUSTER), entitiesToUpdate.get(VSphereEntityType.CLUSTER), entitiesToCreate.get(VSphereEntityType.CLUSTER),
        datacenterIds);

    processHosts(serverId,
        entitiesToDelete.get(VSphereEntityType.HOST), entitiesToUpdate.get(VSphereEntityType.HOST), entitiesToCreate.get(VSphereEntityType.HOST),
        datacenterIds, clusterIds);

    processVirtualMachines(serverId,
        entitiesToDelete.get(VSphereEntityType.VIRTUAL_MACHINE), entitiesToUpdate.get(VSphereEntityType.VIRTUAL_MACHINE), entitiesToCreate.get(VSphereEntityType.VIRTUAL_MACHINE),
        datacenterIds, clusterIds, hostIds);

    processDatastores(serverId,
        entitiesToDelete.get(VSphereEntityType.DATASTORE), entitiesToUpdate.get(VSphereEntityType.DATASTORE), entitiesToCreate.get(VSphereEntityType.DATASTORE),
        datacenterIds);

    // Link rows are rewritten only when flagged. Each touched datastore is announced once because
    // the IDs come back as a set.
    if (inventoryChanges.getDatastoreMappingChangesExist()) {
      Set<Long> updatedDatastoreIds = updateDatastoreMappings(inventoryChanges);
      for (Long id : updatedDatastoreIds)
        notifyChangeListeners(id, VSphereEntityType.DATASTORE);
    }

    // Entities without an ID are skipped, since listeners are keyed by entity ID.
    for (List<VSphereEntity> entityList : entitiesToUpdate.values()) {
      for (VSphereEntity entity : entityList) {
        if (entity.getId() != null)
          notifyChangeListeners(entity.getId(), entity.getEntityType());
      }
    }
  }

  /**
   * Reads one datastore MOBJ_ID-to-ID map after datastores have been persisted and shares it
   * across the host, VM and device rewrites. The TreeSet merges the datastore IDs each rewrite
   * touched, so a datastore linked to both hosts and VMs appears once, and IDs come back in
   * ascending order.
   */
  private Set<Long> updateDatastoreMappings(VSphereInventoryChanges inventoryChanges) {

    Set<Long> datastoreIds = new TreeSet<Long>();
    Map<String, Long> datastoreIdsByMobId = getEntityIdMap(VSphereEntityType.DATASTORE, inventoryChanges.getServer().getId());

    boolean newInventory = inventoryChanges.isNewInventory();
    Integer serverId = inventoryChanges.getServer().getId();

    Map<String, List<VSphereHost>> hostsByDatastoreMobId = inventoryChanges.getDatastoreHostMappings();
    // An empty mapping set skips both the delete and the insert for that link table, leaving its
    // existing rows unchanged.
    if (!hostsByDatastoreMobId.isEmpty()) {
      datastoreIds.addAll(updateDatastoreHostMappings(
          hostsByDatastoreMobId,
          datastoreIdsByMobId,
          newInventory,
          serverId
          ));
    }

    Map<String, List<VSphereVirtualMachine>> vmsByDatastoreMobId = inventoryChanges.getDatastoreVirtualMachineMappings();
    if (!vmsByDatastoreMobId.isEmpty()) {
      datastoreIds.addAll(updateDatastoreVirtualMachineMappings(
          vmsByDatastoreMobId,
          datastoreIdsByMobId,
          newInventory,
          serverId
          ));
    }

    Map<String, List<String>> devicesByDatastoreMobId = inventoryChanges.getDatastoreDevices();
    if (!devicesByDatastoreMobId.isEmpty()) {
      datastoreIds.addAll(updateDatastoreDeviceMappings(
          devicesByDatastoreMobId,
          datastoreIdsByMobId,
          newInventory,
          serverId
          ));
    }

    return datastoreIds;
  }
  
  
  /**
   * Replaces the host links of each listed datastore. Old rows for those datastores are deleted
   * unless the inventory is new, then one row is inserted per resolvable host. A datastore MOBJ_ID
   * with no row is skipped entirely and contributes no ID, and a host with no row is dropped
   * silently. Example: ds-1 mapped to 7 with hosts h-1 mapped to 3 and an unknown h-2 inserts the
   * single row (7,3) and returns {7}.
   */
  private Set<Long> updateDatastoreHostMappings(
      Map<String, List<VSphereHost>> hostsByDatastoreMobId,
      Map<String, Long> datastoreIdsByMobId,
      boolean newInventory,
      Integer serverId) {
    
    Set<Long> datastoreIds = new TreeSet<Long>();
    
    // Lookup host IDs
    Map<String, Long> hostIdsByMobId = getEntityIdMap(VSphereEntityType.HOST, serverId);
    
    // Delete mappings
    if (!newInventory)
      deleteDatastoreMappings(
          "CONV_DATASTORE_HOSTS",
          hostsByDatastoreMobId.keySet(),
          datastoreIdsByMobId
          );

    // Insert mappings
    final List<Long> datastoreIdList = new ArrayList<Long>();
    // Both lists are filled in step, so index i in each describes the same row; the batch setter
    // relies on that pairing.
    final List<Long> hostIdList = new ArrayList<Long>();
    for (Entry<String, List<VSphereHost>> entry : hostsByDatastoreMobId.entrySet()) {
      
      Long datastoreId = datastoreIdsByMobId.get(entry.getKey());
      // The datastore counts as touched even when none of its hosts resolve, because its old links
      // were still deleted.
      if (datastoreId != null) {
        datastoreIds.add(datastoreId);

        List<VSphereHost> hosts = entry.getValue();
        for (int i = 0; i < hosts.size(); i++) {
          Long hostId = hostIdsByMobId.get(hosts.get(i).getManagedObjectId());
          if (hostId != null) {
            datastoreIdList.add(datastoreId);
            hostIdList.add(hostId);
          }
        }
      }
    }

    // An empty batch is skipped, so no insert statement is prepared when nothing resolved.
    if (!hostIdList.isEmpty()) {
      getJdbcTemplate().batchUpdate("insert into CONV_DATASTORE_HOSTS (DATASTORE_ID,HOST_ID) values (?,?)", 
          new BatchPreparedStatementSetter() {

        public int getBatchSize() {
          return hostIdList.size();
        }

        // Spring calls this once per index from 0 to getBatchSize()-1, binding the paired
        // datastore and host IDs.
        public void setValues(PreparedStatement ps, int i) throws SQLException {
          ps.setLong(1, datastoreIdList.get(i));
          ps.setLong(2, hostIdList.get(i));
        }
      });
    }

    return datastoreIds;
  }

  /**
   * Uses the same delete-then-insert scheme as the host links, applied to CONV_DATASTORE_VMS, with
   * VM IDs looked up by MOBJ_ID for this server. Unknown VMs are skipped without error.
   */
  private Set<Long> updateDatastoreVirtualMachineMappings(
      Map<String, List<VSphereVirtualMachine>> vmsByDatastoreMobId,
      Map<String, Long> datastoreIdsByMobId,
      boolean newInventory,
      Integer serverId) {

    Set<Long> datastoreIds = new TreeSet<Long>();

    // Lookup VM IDs
    Map<String, Long> vmIdsByMobId = getEntityIdMap(VSphereEntityType.VIRTUAL_MACHINE, serverId);

    // Delete mappings
    if (!newInventory)
      deleteDatastoreMappings(
          "CONV_DATASTORE_VMS",
          vmsByDatastoreMobId.keySet(),
          datastoreIdsByMobId
          );

    // Insert mappings
    final List<Long> datastoreIdList = new ArrayList<Long>();
    // Kept index-aligned with datastoreIdList, one pair per inserted row.
    final List<Long> vmIdList = new ArrayList<Long>();
    for (Entry<String, List<VSphereVirtualMachine>> entry : vmsByDatastoreMobId.entrySet()) {
      
      Long datastoreId = datastoreIdsByMobId.get(entry.getKey());
      if (datastoreId != null) {
        datastoreIds.add(datastoreId);

        List<VSphereVirtualMachine> vms = entry.getValue();
        for (int i = 0; i < vms.size(); i++) {
          Long vmId = vmIdsByMobId.get(vms.get(i).getManagedObjectId());
          if (vmId != null) {
            datastoreIdList.add(datastoreId);
            vmIdList.add(vmId);
          }
        }
      }
    }

    if (!vmIdList.isEmpty()) {
      getJdbcTemplate().batchUpdate("insert into CONV_DATASTORE_VMS (DATASTORE_ID,VM_ID) values (?,?)", 
          new BatchPreparedStatementSetter() {

        public int getBatchSize() {
          return vmIdList.size();
        }

        // Binds row i as (datastore ID, VM ID) from the two aligned lists.
        public void setValues(PreparedStatement ps, int i) throws SQLException {
          ps.setLong(1, datastoreIdList.get(i));
          ps.setLong(2, vmIdList.get(i));
        }
      });
    }

    return datastoreIds;
  }

  /**
   * Device names need no lookup: every name listed for a known datastore is inserted as given,
   * duplicates included, while unknown datastores are skipped. Example: datastore 7 with devices a
   * and b yields rows (7,a) and (7,b).
   */
  private Set<Long> updateDatastoreDeviceMappings(
      Map<String, List<String>> devicesByDatastoreMobId,
      Map<String, Long> datastoreIdsByMobId,
      boolean newInventory,
      Integer serverId) {

    Set<Long> datastoreIds = new TreeSet<Long>();

    // Delete mappings
    if (!newInventory)
      deleteDatastoreMappings(
          "CONV_DATASTORE_DEVICES",
          devicesByDatastoreMobId.keySet(),
          datastoreIdsByMobId
          );

    // Insert mappings
    final List<Long> datastoreIdList = new ArrayList<Long>();
    
    // Index-aligned with datastoreIdList.
    final List<String> deviceNameList = new ArrayList<String>();
    for (Entry<String, List<String>> entry : devicesByDatastoreMobId.entrySet()) {
      
      Long datastoreId = datastoreIdsByMobId.get(entry.getKey());
      if (datastoreId != null) {
        datastoreIds.add(datastoreId);

        List<String> devices = entry.getValue();
        for (int i = 0; i < devices.size(); i++) {
          datastoreIdList.add(datastoreId);
          deviceNameList.add(devices.get(i));
        }
      }
    }

    if (!deviceNameList.isEmpty()) {
      getJdbcTemplate().batchUpdate("insert into CONV_DATASTORE_DEVICES (DATASTORE_ID,DEVICE_NAME) values (?,?)", 
          new BatchPreparedStatementSetter() {

        public int getBatchSize() {
          return deviceNameList.size();
        }

        // The second column is bound as a string, unlike the ID columns in the other link tables.
        public void setValues(PreparedStatement ps, int i) throws SQLException {
          ps.setLong(1, datastoreIdList.get(i));
          ps.setString(2, deviceNameList.get(i));
        }
      });
    }

    return datastoreIds;
  }

  /**
   * Despite its name, the datastoreIds set holds MOBJ_IDs, which are translated through the map;
   * unmatched ones are left out of the IN list. A comma goes before every ID after the first. When
   * nothing resolves, no statement runs, since an empty IN () is not valid SQL. Example: MOBJ_IDs
   * mapping to 7 and 9 plus one unknown give delete from the table where DATASTORE_ID in (7,9).
   */
  private void deleteDatastoreMappings(
      String tableName, 
      Set<String> datastoreIds, 
      Map<String, Long> datastoreIdsByMobId) {
    
    StringBuilder sb = new StringBuilder();
    String separator = ",";
    
    boolean rowsToDelete = false;
    sb.append("delete from ").append(tableName).append(" where DATASTORE_ID in (");
    for (String mobId : datastoreIds) {
      Long datastoreId = datastoreIdsByMobId.get(mobId);
      if (datastoreId != null) {
        if (rowsToDelete)
          sb.append(separator);
        rowsToDelete = true;
        sb.append(datastoreId);
      }
    }
    sb.append(")");
    
    if (rowsToDelete)
      getJdbcTemplate().update(sb.toString());
  }

  /**
   * Purges all rows of one type for a server and returns the count from the main table delete
   * only; link rows removed beforehand are not counted. Datastores drop their host, VM and device
   * links, and VMs drop their IP rows, before the parent rows are deleted, each through a subquery
   * on the same SERVER_ID. Any other type returns 0 without touching the database.
   */
  public int deleteVSphereEntityByServerId(VSphereEntityType entityType, Integer serverId) {

    String sql = null;

    // One bind array is reused by every statement below, each having a single SERVER_ID
    // placeholder.
    Object[] params = { serverId };

    if (entityType == VSphereEntityType.DATACENTER) {
      sql = "delete from CONV_DATACENTER where SERVER_ID = ?";
    } else if (entityType == VSphereEntityType.DATASTORE) {
      // Delete datastore mappings
      getJdbcTemplate().update(
          "delete from CONV_DATASTORE_HOSTS where DATASTORE_ID in (select ID from CONV_DATASTORE where SERVER_ID = ?)",
          params);
      getJdbcTemplate().update(
          "delete from CONV_DATASTORE_VMS where DATASTORE_ID in (select ID from CONV_DATASTORE where SERVER_ID = ?)",
          params);
      getJdbcTemplate().update(
          "delete from CONV_DATASTORE_DEVICES where DATASTORE_ID in (select ID from CONV_DATASTORE where SERVER_ID = ?)",
          params);
      sql = "delete from CONV_DATASTORE where SERVER_ID = ?";
    } else if (entityType == VSphereEntityType.CLUSTER) {
      sql = "delete from CONV_CLUSTER where SERVER_ID = ?";
    } else if (entityType == VSphereEntityType.HOST) {
      sql = "delete from CONV_HOST where SERVER_ID = ?";
    } else if (entityType == VSphereEntityType.VIRTUAL_MACHINE) {
      // Delete VM IP addresses
      getJdbcTemplate().update(
          "delete from CONV_VM_IPS where VMID in (select ID from CONV_VM where SERVER_ID = ?)",
          params);
      sql = "delete from CONV_VM where SERVER_ID = ?";
    }

    if (sql != null)
      return getJdbcTemplate().update(sql, params);
    else
      return 0;
  }
  
  /**
   * Builds a SQL suffix once and reuses it. One merged server with ID 5 gives =5, and three with
   * IDs 5, 6 and 8 give in (5,6,8), so where ID plus the suffix reads where ID=5 or where ID in
   * (5,6,8). The CONV delete is outside any try, so its failure propagates out of the persist. The
   * CONVPRM delete and the CONV_EVENT and CONV_DEVICE moves are each attempted independently and
   * only logged if they fail.
   */
  private void handleServerAssimiliation(Integer serverId, List<VSphereServer> mergedServers) {
    StringBuilder sb = new StringBuilder();
    // A single server uses equality instead of a one-element IN list.
    if(mergedServers.size() == 1) {
      sb.append("=" + mergedServers.get(0).getId());
    }
    else {
      VSphereServer s = mergedServers.get(0);
      sb.append(" in (").append(s.getId());
      for (int i = 1; i < mergedServers.size(); i++) {
        VSphereServer ss = mergedServers.get(i);
        sb.append(",").append(ss.getId());
      }
      sb.append(")");
    }
    String endpointList = sb.toString();
    
    // clear out CONV
    String sql = "delete from CONV where ID" + endpointList;
    getJdbcTemplate().update(sql);
    
    // try to delete from CONVPRM
    try {
      String sql2 = "delete from CONVPRM where ID" + endpointList;
      getJdbcTemplate().update(sql2);
    } catch(Exception e) {
      // best effort - just log it at debug level
      logger.debug("Error removing orphaned rows from CONVPRM for host server assimilation", e);
    }  
    
    // try to update CONV_EVENT
    try {
      // Events of the absorbed servers are repointed to this server rather than deleted.
      String sql2 = "update CONV_EVENT set SERVER_ID=" + serverId  + " where SERVER_ID" + endpointList;
      getJdbcTemplate().update(sql2);
    } catch(Exception e) {
      // best effort - just log it at debug level
      logger.debug("Error updating CONV_EVENT rows for host server assimilation", e);
    }
    
    // try to update CONV_DEVICE
    try {
      // Devices are repointed to this server the same way as events.
      String sql2 = "update CONV_DEVICE set SERVER_ID=" + serverId  + " where SERVER_ID" + endpointList;
      getJdbcTemplate().update(sql2);
    } catch(Exception e) {
      // best effort - just log it at debug level
      logger.debug("Error updating CONV_DEVICE rows for host server assimilation", e);
    }
    
    // A null ID makes listeners receive a type-wide datastore change, since the merged rows are
    // not tracked one by one.
    notifyChangeListeners(null, VSphereEntityType.DATASTORE);
  }

  /**
   * Datacenters have no parent references, so nothing is resolved; deletes run before updates and
   * creates.
   */
  private void processDatacenters(
      List<VSphereEntity> toDelete,
      List<VSphereEntity> toUpdate,
      List<VSphereEntity> toCreate) {

    batchProcessEntityType(VSphereEntityType.DATACENTER, toDelete, VSphereInventoryEntityAction.DELETE);
    batchProcessEntityType(VSphereEntityType.DATACENTER, toUpdate, VSphereInventoryEntityAction.UPDATE);
    batchProcessEntityType(VSphereEntityType.DATACENTER, toCreate, VSphereInventoryEntityAction.CREATE);
  }

  /**
   * Deletes run first. Updates and creates then get any missing datacenter IDs filled in before
   * their batch, since the cluster SQL writes DATACENTER_ID.
   */
  private void processClusters(
      Integer serverId,
      List<VSphereEntity> toDelete,
      List<VSphereEntity> toUpdate,
      List<VSphereEntity> toCreate,
      Map<String, Long> datacenterIds) {

    batchProcessEntityType(VSphereEntityType.CLUSTER, toDelete, VSphereInventoryEntityAction.DELETE);

    resolveDatacenterIds(VSphereEntityType.CLUSTER, serverId, toUpdate, datacenterIds);
    batchProcessEntityType(VSphereEntityType.CLUSTER, toUpdate, VSphereInventoryEntityAction.UPDATE);

    resolveDatacenterIds(VSphereEntityType.CLUSTER, serverId, toCreate, datacenterIds);
    batchProcessEntityType(VSphereEntityType.CLUSTER, toCreate, VSphereInventoryEntityAction.CREATE);
  }

  /**
   * Hosts need a datacenter ID and, when clustered, a cluster ID. Clusters were persisted earlier
   * in the same run, so these lookups already see newly created clusters.
   */
  private void processHosts(
      Integer serverId,
      List<VSphereEntity> toDelete,
      List<VSphereEntity> toUpdate,
      List<VSphereEntity> toCreate,
      Map<String, Long> datacenterIds,
      Map<String, Long> clusterIds) {

    batchProcessEntityType(VSphereEntityType.HOST, toDelete, VSphereInventoryEntityAction.DELETE);

    resolveDatacenterIds(VSphereEntityType.HOST, serverId, toUpdate, datacenterIds);
    resolveHostClusterIds(serverId, toUpdate, clusterIds);
    batchProcessEntityType(VSphereEntityType.HOST, toUpdate, VSphereInventoryEntityAction.UPDATE);

    resolveDatacenterIds(VSphereEntityType.HOST, serverId, toCreate, datacenterIds);
    resolveHostClusterIds(serverId, toCreate, clusterIds);
    batchProcessEntityType(VSphereEntityType.HOST, toCreate, VSphereInventoryEntityAction.CREATE);
  }

  /**
   * VMs resolve datacenter, container (cluster or host) and current host IDs before each batch.
   * Any reference that cannot be resolved throws and stops the persist at that point.
   */
  private void processVirtualMachines(
      Integer serverId,
      List<VSphereEntity> toDelete,
      List<VSphereEntity> toUpdate,
      List<VSphereEntity> toCreate,
      Map<String, Long> datacenterIds,
      Map<String, Long> clusterIds,
      Map<String, Long> hostIds) {

    batchProcessEntityType(VSphereEntityType.VIRTUAL_MACHINE, toDelete, VSphereInventoryEntityAction.DELETE);

    resolveDatacenterIds(VSphereEntityType.VIRTUAL_MACHINE, serverId, toUpdate, datacenterIds);
    resolveVirtualMachineContainerIds(serverId, toUpdate, clusterIds, hostIds);
    resolveVirtualMachineHostIds(serverId, toUpdate, hostIds);
    batchProcessEntityType(VSphereEntityType.VIRTUAL_MACHINE, toUpdate, VSphereInventoryEntityAction.UPDATE);

    resolveDatacenterIds(VSphereEntityType.VIRTUAL_MACHINE, serverId, toCreate, datacenterIds);
    resolveVirtualMachineContainerIds(serverId, toCreate, clusterIds, hostIds);
    resolveVirtualMachineHostIds(serverId, toCreate, hostIds);
    batchProcessEntityType(VSphereEntityType.VIRTUAL_MACHINE, toCreate, VSphereInventoryEntityAction.CREATE);
  }

  /**
   * Unlike other types, deleted datastores first lose their device, host and VM link rows, with
   * one statement each per datastore, so no link row refers to a removed datastore.
   */
  private void processDatastores(
      Integer serverId,
      List<VSphereEntity> toDelete,
      List<VSphereEntity> toUpdate,
      List<VSphereEntity> toCreate,
      Map<String, Long> datacenterIds) {

    if (toDelete != null && !toDelete.isEmpty()) {
      for (int i = 0; i < toDelete.size(); i++) {
        // Every entry in the delete list must be a VSphereDatastore, or the cast fails.
        Long datastoreId = ((VSphereDatastore) toDelete.get(i)).getId();
        String sql = "delete from CONV_DATASTORE_DEVICES where DATASTORE_ID=" + datastoreId;
        getJdbcTemplate().update(sql);
        sql = "delete from CONV_DATASTORE_HOSTS where DATASTORE_ID=" + datastoreId;
        getJdbcTemplate().update(sql);
        sql = "delete from CONV_DATASTORE_VMS where DATASTORE_ID=" + datastoreId;
        getJdbcTemplate().update(sql);
      }
    }
    batchProcessEntityType(VSphereEntityType.DATASTORE, toDelete, VSphereInventoryEntityAction.DELETE);

    resolveDatacenterIds(VSphereEntityType.DATASTORE, serverId, toUpdate, datacenterIds);
    batchProcessEntityType(VSphereEntityType.DATASTORE, toUpdate, VSphereInventoryEntityAction.UPDATE);

    resolveDatacenterIds(VSphereEntityType.DATASTORE, serverId, toCreate, datacenterIds);
    batchProcessEntityType(VSphereEntityType.DATASTORE, toCreate, VSphereInventoryEntityAction.CREATE);
  }

  /**
   * Fills the current host ID for VMs that lack it but carry a host MOBJ_ID; VMs with neither stay
   * without a host. The host map is loaded on first need and then reused for the rest of the list.
   * A MOBJ_ID that has no host row for this server throws IllegalStateException.
   */
  private void resolveVirtualMachineHostIds(Integer serverId, List<VSphereEntity> entities, Map<String, Long> hostIds) {
    if (entities != null && !entities.isEmpty()) {
      for (int i = 0; i < entities.size(); i++) {
        VSphereVirtualMachine vm = (VSphereVirtualMachine) entities.get(i);
        if (vm.getCurrentHostId() == null && vm.getCurrentHostManagedObjectId() != null) {
          if (hostIds == null)
            hostIds = getEntityIdMap(VSphereEntityType.HOST, serverId);
          Long hostId = hostIds.get(vm.getCurrentHostManagedObjectId());
          if (hostId == null)
            throw new IllegalStateException("Current host for virtual machine [" + vm.getName() + "] could not be found [mobjId="
                + vm.getCurrentHostManagedObjectId() + "]");
          vm.setCurrentHostId(hostId);
        }
      }
    }
  }

  /**
   * Every VM without a container ID must name a container MOBJ_ID, or it throws. A CLUSTER
   * container type is looked up among clusters; any other type, including null, is looked up among
   * hosts. Each map is loaded lazily and at most once per call.
   */
  private void resolveVirtualMachineContainerIds(
      Integer serverId,
      List<VSphereEntity> entities,
      Map<String, Long> clusterIds,
      Map<String, Long> hostIds) {

    if (entities != null && !entities.isEmpty()) {
      for (int i = 0; i < entities.size(); i++) {
        VSphereVirtualMachine vm = (VSphereVirtualMachine) entities.get(i);
        if (vm.getContainerId() == null) {

          String mobjId = vm.getContainerManagedObjectId();
          if (mobjId == null)
            throw new IllegalStateException("No container managed object ID set for virtual machine [" + vm.getName() + "]");

          Long id = null;
          if (vm.getContainerType() == VSphereEntityType.CLUSTER) {
            if (clusterIds == null)
              clusterIds = getEntityIdMap(VSphereEntityType.CLUSTER, serverId);
            id = clusterIds.get(mobjId);
          } else {
            if (hostIds == null)
              hostIds = getEntityIdMap(VSphereEntityType.HOST, serverId);
            id = hostIds.get(mobjId);
          }

          if (id == null)
            throw new IllegalStateException("Container [" + vm.getContainerType() + "] for virtual machine [" + vm.getName()
                + "] could not be found [mobjId=" + mobjId + "]");
          vm.setContainerId(id);
        }
      }
    }
  }

  /**
   * Only clustered hosts that have no cluster ID are resolved; standalone hosts keep a null
   * cluster ID. A clustered host with no cluster MOBJ_ID, or whose cluster has no row, throws
   * IllegalStateException.
   */
  private void resolveHostClusterIds(Integer serverId, List<VSphereEntity> entities, Map<String, Long> clusterIds) {
    if (entities != null && !entities.isEmpty()) {
      for (int i = 0; i < entities.size(); i++) {
        VSphereHost host = (VSphereHost) entities.get(i);
        if (host.isClustered() && host.getClusterId() == null) {

          String mobjId = host.getClusterManagedObjectId();
          if (mobjId == null)
            throw new IllegalStateException("No cluster managed object ID set for host [" + host.getName() + "]");

          if (clusterIds == null)
            clusterIds = getEntityIdMap(VSphereEntityType.CLUSTER, serverId);
          Long id = clusterIds.get(mobjId);

          if (id == null)
            throw new IllegalStateException("Cluster for host [" + host.getName() + "] could not be found [mobjId=" + mobjId + "]");
          host.setClusterId(id);
        }
      }
    }
  }

  /**
   * Every entity lacking a datacenter ID must carry a datacenter MOBJ_ID that exists for this
   * server, otherwise it throws with the entity type named in the message. Entities that already
   * hold an ID are left untouched.
   */
  private void resolveDatacenterIds(VSphereEntityType entityType, Integer serverId, List<VSphereEntity> entities, Map<String, Long> datacenterIds) {

    if (entities != null && !entities.isEmpty()) {
      for (int i = 0; i < entities.size(); i++) {
        VSphereEntity entity = entities.get(i);
        if (entity.getDatacenterId() == null) {

          String mobjId = entity.getDatacenterManagedObjectId();
          if (mobjId == null)
            throw new IllegalStateException("No datacenter managed object ID set for " + entityType + " [" + entity.getName() + "]");

          if (datacenterIds == null)
            datacenterIds = getEntityIdMap(VSphereEntityType.DATACENTER, serverId);
          Long id = datacenterIds.get(mobjId);

          if (id == null)
            throw new IllegalStateException("Datacenter for " + entityType + " [" + entity.getName() + "] could not be found [mobjId=" + mobjId + "]");
          entity.setDatacenterId(id);
        }
      }
    }
  }

  /**
   * Runs one JDBC batch for one type and action; null or empty lists do nothing. For creates it
   * asks the key generator for one key per entity under the name CONV_ENTITY, shared by all types,
   * and hands the keys to the setter along with the entities. For updates and deletes, keys stay
   * null.
   */
  private void batchProcessEntityType(VSphereEntityType entityType, List<VSphereEntity> entities, VSphereInventoryEntityAction action) {
    if (entities != null && !entities.isEmpty()) {
      List<Long> keys = null;
      if (action.isCreate())
        keys = Arrays.asList(keyGeneratorDao.generateKeys("CONV_ENTITY", entities.size()));
      String sql = getEntityProcessSql(entityType, action);
      VSphereEntityBatchPreparedStatementSetter setter = getEntityBatchPreparedStatementSetter(entityType, entities, keys, action);
      int[] result = getJdbcTemplate().batchUpdate(sql, setter);
      // The per-statement counts are checked against the number of entities sent.
      DaoUtils.verifyBatchInsertResults(result, entities.size());
    }
  }

  /**
   * Maps MOBJ_ID to ID for every row of the type's table that belongs to serverId; types without a
   * table throw. If two rows share a MOBJ_ID, the row read last wins, and a NULL ID is read as 0
   * by getLong.
   */
  private Map<String, Long> getEntityIdMap(VSphereEntityType entityType, Integer serverId) {
    String entityTable = entityType.getEntityTable();
    if (entityTable == null)
      throw new IllegalArgumentException("Unsupported entity type [" + entityType + "]");

    String sql = "select ID,MOBJ_ID from " + entityTable + " where SERVER_ID=" + serverId;

    final Map<String, Long> idMap = new HashMap<String, Long>();
    getJdbcTemplate().query(sql, new RowCallbackHandler() {
      public void processRow(ResultSet rs) throws SQLException {
        Long id = rs.getLong("ID");
        idMap.put(rs.getString("MOBJ_ID"), id);
      }
    });

    return idMap;
  }

  /**
   * Picks the parameter-binding class for a type. The five types handled here must match those in
   * getEntityProcessSql, or the batch call fails with a mismatched or missing statement.
   */
  private VSphereEntityBatchPreparedStatementSetter getEntityBatchPreparedStatementSetter(
      VSphereEntityType entityType,
      List<VSphereEntity> entities,
      List<Long> keys,
      VSphereInventoryEntityAction action) {

    if (entityType == VSphereEntityType.DATACENTER) {
      return new VSphereDatacenterBatchPreparedStatementSetter(entities, keys, action);
    } else if (entityType == VSphereEntityType.DATASTORE) {
      return new VSphereDatastoreBatchPreparedStatementSetter(entities, keys, action);
    } else if (entityType == VSphereEntityType.CLUSTER) {
      return new VSphereClusterBatchPreparedStatementSetter(entities, keys, action);
    } else if (entityType == VSphereEntityType.HOST) {
      return new VSphereHostBatchPreparedStatementSetter(entities, keys, action);
    } else if (entityType == VSphereEntityType.VIRTUAL_MACHINE) {
      return new VSphereVirtualMachineBatchPreparedStatementSetter(entities, keys, action);
    } else
      throw new IllegalArgumentException("Unsupported entity type [" + entityType + "]");
  }

  /**
   * Each type's insert and update list the same columns in the same order with ID last, and delete
   * binds only ID. The setter for that type must bind parameters in exactly this order, so a
   * column change here needs the matching setter changed in step.
   */
  private String getEntityProcessSql(VSphereEntityType entityType, VSphereInventoryEntityAction action) {
    String sql = null;
    if (entityType == VSphereEntityType.DATACENTER) {
      if (action.isCreate())
        sql = "insert into CONV_DATACENTER (NAME,MOBJ_ID,SERVER_ID,MONITOR,VISIBLE,ID) values (?,?,?,?,?,?)";
      else if (action.isUpdate())
        sql = "update CONV_DATACENTER set NAME=?,MOBJ_ID=?,SERVER_ID=?,MONITOR=?,VISIBLE=? where ID=?";
      else if (action.isDelete())
        sql = "delete from CONV_DATACENTER where ID=?";
    } else if (entityType == VSphereEntityType.DATASTORE) {
      if (action.isCreate())
        sql = "insert into CONV_DATASTORE (NAME,FILESYSTEM,URL,MOBJ_ID,DATACENTER_ID,SERVER_ID,VISIBLE,ID) values (?,?,?,?,?,?,?,?)";
      else if (action.isUpdate())
        sql = "update CONV_DATASTORE set NAME=?,FILESYSTEM=?,URL=?,MOBJ_ID=?,DATACENTER_ID=?,SERVER_ID=?,VISIBLE=? where ID=?";
      else if (action.isDelete())
        sql = "delete from CONV_DATASTORE where ID=?";
    } else if (entityType == VSphereEntityType.CLUSTER) {
      if (action.isCreate())
        sql = "insert into CONV_CLUSTER (NAME,MOBJ_ID,DATACENTER_ID,SERVER_ID,MONITOR,VISIBLE,ID) values (?,?,?,?,?,?,?)";
      else if (action.isUpdate())
        sql = "update CONV_CLUSTER set NAME=?,MOBJ_ID=?,DATACENTER_ID=?,SERVER_ID=?,MONITOR=?,VISIBLE=? where ID=?";
      else if (action.isDelete())
        sql = "delete from CONV_CLUSTER where ID=?";
    } else if (entityType == VSphereEntityType.HOST) {
      if (action.isCreate())
        sql = "insert into CONV_HOST (NAME,MOBJ_ID,UUID,CLUSTER_ID,DATACENTER_ID,SERVER_ID,MONITOR,VISIBLE,ID) values (?,?,?,?,?,?,?,?,?)";
      else if (action.isUpdate())
        sql = "update CONV_HOST set NAME=?,MOBJ_ID=?,UUID=?,CLUSTER_ID=?,DATACENTER_ID=?,SERVER_ID=?,MONITOR=?,VISIBLE=? where ID=?";
      else if (action.isDelete())
        sql = "delete from CONV_HOST where ID=?";
    } else if (entityType == VSphereEntityType.VIRTUAL_MACHINE) {
      if (action.isCreate())
        sql = "insert into CONV_VM (NAME,MOBJ_ID,UUID,DNS_NAME,PRIMARY_IP,CONTAINER_TYPE,CONTAINER_ID,CURRENT_HOST_ID,DATACENTER_ID,SERVER_ID,MONITOR,VISIBLE,ID) values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      else if (action.isUpdate())
        sql = "update CONV_VM set NAME=?,MOBJ_ID=?,UUID=?,DNS_NAME=?,PRIMARY_IP=?,CONTAINER_TYPE=?,CONTAINER_ID=?,CURRENT_HOST_ID=?,DATACENTER_ID=?,SERVER_ID=?,MONITOR=?,VISIBLE=? where ID=?";
      else if (action.isDelete())
        sql = "delete from CONV_VM where ID=?";
    }
    // Any other type, or an action that is none of create, update or delete, leaves sql null and
    // throws.
    if (sql != null)
      return sql;
    else
      throw new IllegalArgumentException("Unsupported entity type [" + entityType + "]");
  }

  /**
   * Replaces IP rows for the VMs in the update list: all their existing IP rows are deleted, then
   * the created and updated addresses are inserted in one batch. Afterwards, a VM from the update
   * list has exactly the addresses passed in for it. Both lists must be non-null, and their
   * elements must be VirtualMachineIPAddress.
   */
  public void persistIPAddresses(List ipAddressesToCreate, List ipAddressesToUpdate) {

    // Delete old IP addresses of the updated VMs
    if (!ipAddressesToUpdate.isEmpty())
      deleteVMIPs(ipAddressesToUpdate);

    // Insert new VM IP addresses
    List ipAddresses = new ArrayList(ipAddressesToCreate);
    // Creates come first in the combined list, followed by updates.
    ipAddresses.addAll(ipAddressesToUpdate);
    if (!ipAddresses.isEmpty())
      insertVMIPs(ipAddresses);
  }

  /**
   * Collects distinct VM IDs in first-seen order, then deletes all their IP rows in one statement.
   * Example: IDs 4, 4 and 9 give delete from CONV_VM_IPS where VMID in (4,9). It is called only
   * with a non-empty list, so the IN list is never empty.
   */
  private void deleteVMIPs(List ipAddresses) {

    List vmIds = new ArrayList();
    for (int i = 0; i < ipAddresses.size(); i++) {
      Long vmId = ((VirtualMachineIPAddress) ipAddresses.get(i)).getVmId();
      if (!vmIds.contains(vmId)) {
        vmIds.add(vmId);
      }
    }

    String separator = ",";
    StringBuffer sql = new StringBuffer();
    sql.append("delete from CONV_VM_IPS where VMID in (");

    for (int i = 0; i < vmIds.size(); i++) {
      if (i > 0)
        sql.append(separator);
      sql.append(vmIds.get(i));
    }
    sql.append(")");

    getJdbcTemplate().update(sql.toString());
  }

  /**
   * Binds VMID and IP for each address through the batch setter, then checks the resulting counts
   * against the number of addresses.
   */
  private void insertVMIPs(List ipAddresses) {
    String sql = "insert into CONV_VM_IPS (VMID,IP) values (?,?)";
    VSphereIPAddressBatchPreparedStatementSettter batchSetter = new VSphereIPAddressBatchPreparedStatementSettter(ipAddresses);
    int[] result = getJdbcTemplate().batchUpdate(sql, batchSetter);
    DaoUtils.verifyBatchInsertResults(result, ipAddresses.size());
  }
}
