package com.zaltadex.idc.vsphere.metrics.dao;

import com.zaltadex.idc.vsphere.dao.VSphereDao;
import com.zaltadex.ignite.vsphere.domain.VSphereDevice;
import com.zaltadex.ignite.vsphere.domain.VSphereDeviceType;
import com.zaltadex.ignite.vsphere.domain.VSphereEntity;

/**
 * Data Access Object for providing the ability to
 * extract device data from the VSphere server
 */
public interface VSphereDeviceDataDao extends VSphereDao {

  /**
   * Returns the requested physical or virtual CPU device
   * @param entity The <code>VSphereEntity</code> to which this device belongs
   * @param deviceType The type of CPU device
   * @param instanceId The device instance id
   * @return A <code>VSphereDevice</code> object representing the requested device
   */
  public VSphereDevice getCPUDevice(VSphereEntity entity, VSphereDeviceType deviceType, String instanceId);

  /**
   * Returns the requested disk device
   * @param entity The <code>VSphereEntity</code> to which this device belongs
   * @param deviceType The type of disk device
   * @param instanceId The device instance id
   * @return A <code>VSphereDevice</code> object representing the requested device
   */
  public VSphereDevice getDiskDevice(VSphereEntity entity, VSphereDeviceType deviceType, String instanceId);

  /**
   * Returns the requested physical or virtual network adaptor device
   * @param entity The <code>VSphereEntity</code> to which this device belongs
   * @param deviceType The type of network adaptor device
   * @param instanceId The device instance id
   * @return A <code>VSphereDevice</code> object representing the requested device
   */
  public VSphereDevice getNetworkAdaptorDevice(VSphereEntity entity, VSphereDeviceType deviceType, String instanceId);
}
