package com.zaltadex.idc.vsphere.inventory.dao.repository;

import com.zaltadex.idc.vsphere.inventory.VSphereInventoryChanges;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;

import java.util.List;

/**
 * This interface details the operations that can be performed on the IDC repository to update the vSphere inventory.
 */
public interface VSphereInventoryUpdateDao extends RepositoryAccessingDao {
	/**
	 * Creates resources for vSphere Inventory changes in a batch
	 * @param vSphereInventoryChanges The resources being created/updated/deleted
	 */
  void persistInventoryChanges(VSphereInventoryChanges vSphereInventoryChanges);

  /**
   * The VMs in ipAddressesToUpdate lose their stored IPs first; then the addresses of both lists
   * are inserted.
   */
  void persistIPAddresses(List ipAddressesToCreate, List ipAddressesToUpdate);

  void updateEntityName(VSphereEntityType entityType, Long entityid, String newName);

  void updateVirtualMachineHost(Long virtualMachineId, Long newHostId);

  /**
   * Returns an int count for the rows removed for the given entity type and server.
   */
  int deleteVSphereEntityByServerId(VSphereEntityType entityType, Integer serverId);
}
