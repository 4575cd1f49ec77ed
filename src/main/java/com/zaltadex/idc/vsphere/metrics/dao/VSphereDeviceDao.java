package com.zaltadex.idc.vsphere.metrics.dao;

import com.zaltadex.ignite.vsphere.domain.VSphereDevice;
import com.zaltadex.ignite.vsphere.domain.VSphereDeviceType;
import com.zaltadex.ignite.vsphere.domain.VSphereEntity;
import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;

/**
 * Data Access Object for providing the ability to
 * retrieve and administer <code>VSphereDevice</code> objects
 */
public interface VSphereDeviceDao extends RepositoryAccessingDao {

  /**
   * Returns the unique device id for the specified parameters
   * @param entity The <code>VSphereEntity</code> to which this device belongs
   * @param deviceType The device type
   * @param instanceId The device instance id
   * @return The device id
   */
  public Long getDeviceId(VSphereEntity entity, VSphereDeviceType deviceType, String instanceId);

  /**
   * Inserts a new device into the repository
   * @param device The <code>VSphereDevice</code> to insert into the repository
   * @return The device identifier
   */
  public Long insertDevice(VSphereDevice device);

  /**
   * Deletes all devices from the repository for the specified server.
   * @param serverId The id of the server for which to remove all devices.
   * @return The number of records affected.
   */
  public int deleteDeviceForServerId(Integer serverId);

}
