package com.zaltadex.idc.vsphere.metrics.dao;

import com.zaltadex.idc.vsphere.dao.AbstractVSphereDao;
import com.zaltadex.idc.vsphere.datasource.VSphereConnection;
import com.zaltadex.ignite.vsphere.domain.VSphereDevice;
import com.zaltadex.ignite.vsphere.domain.VSphereDeviceType;
import com.zaltadex.ignite.vsphere.domain.VSphereEntity;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.vmware.vim25.HostStorageDeviceInfo;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ScsiLun;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.VirtualMachine;

/**
 * Default Data Access Object for accessing device-related data
 * from the VSphere API
 */
public class VSphereDeviceDataDaoImpl extends AbstractVSphereDao implements VSphereDeviceDataDao {

  /**
   * Returns the physical or virtual CPU device for the specified instance id
   * @param entity The <code>VSphereEntity</code> to which this device belongs
   * @param deviceType The type of CPU device
   * @param instanceId The device instance id
   * @return A <code>VSphereDevice</code> object representing the requested device
   */
  @Override
  public VSphereDevice getCPUDevice(VSphereEntity entity, VSphereDeviceType deviceType, String instanceId) {
    // Only CPU is treated as physical; every other type given here, not just VCPU, takes the
    // virtual path.
    if (deviceType == VSphereDeviceType.CPU) {
      return getPhysicalCPUDevice(entity, instanceId);
    }
    else {
      return getVirtualCPUDevice(entity, instanceId);
    }
  }

  /**
   * Returns the virtual CPU device for the specified instance id
   * @param entity The <code>VSphereEntity</code> to which this device belongs
   * @param instanceId The device instance id
   * @return A <code>VSphereDevice</code> object representing the requested device
   */
  private VSphereDevice getVirtualCPUDevice(VSphereEntity entity, String instanceId) {
    // Devices have no display name in the HostProperties specification. We define this
    // name ourselves. The CPU can be represented as a integer that represents the number of the CPU.
    // Use this to create the display name.
    Integer cpuNumber = getCPUNumber(instanceId);
    // A non-numeric instance id yields null rather than a device, so callers must handle a missing
    // vCPU.
    if (cpuNumber != null) {
      VSphereDevice cpuDevice = buildDeviceObject(VSphereDeviceType.VCPU, entity, instanceId);
      cpuDevice.setDisplayName("vCPU " + cpuNumber.toString());
      return cpuDevice;
    }
    return null;
  }

  /**
   * Returns the physical CPU device for the specified instance id
   * @param entity The <code>VSphereEntity</code> to which this device belongs
   * @param instanceId The device instance id
   * @return A <code>VSphereDevice</code> object representing the requested device
   */
  private VSphereDevice getPhysicalCPUDevice(VSphereEntity entity, String instanceId) {
    // Devices have no display name in the HostProperties specification. We define this
    // name ourselves. The CPU can be represented as a integer that represents the number of the CPU.
    // Use this to create the display name.
    Integer cpuNumber = getCPUNumber(instanceId);
    // As with vCPUs, a non-numeric instance id yields null, so the caller receives no device.
    if (cpuNumber != null) {
      VSphereDevice cpuDevice = buildDeviceObject(VSphereDeviceType.CPU, entity, instanceId);
      cpuDevice.setDisplayName("CPU " + cpuNumber.toString());
      return cpuDevice;
    }
    return null;
  }

  /**
   * Returns the CPU number associated with the specified identifier or null if one is
   * not available
   * @param instanceId The unique identifier for the device
   * @return The CPU number
   */
  private Integer getCPUNumber(String instanceId) {
    // Devices have no display name in the HostProperties specification. We define this
    // name ourselves. The CPU can be represented as a integer that represents the number of the CPU.
    // Use this to create the display name.
    try {
      // Accepts only plain decimal integers such as "0" or "3", giving display names like "CPU 3";
      // a null or non-numeric id yields null.
      return Integer.valueOf(instanceId);
    }
    catch (NumberFormatException nfe) {
      return null;
    }
  }

  /**
   * Returns the requested disk device
   * @param entity The <code>VSphereEntity</code> to which this device belongs
   * @param deviceType The type of disk device
   * @param instanceId The device instance id
   * @return A <code>VSphereDevice</code> object representing the requested device
   */
  @Override
  public VSphereDevice getDiskDevice(VSphereEntity entity, VSphereDeviceType deviceType, String instanceId) {

    // Build the device object
    VSphereDevice diskDevice = buildDeviceObject(VSphereDeviceType.DISK, entity, instanceId);
    VSphereConnection conn = null;

    try {

      // Retrieve a vSphere connection
      conn = getConnection();
      HostSystem hostSystem = null;

      // Failure to find the host only costs the display name; the device is still returned without
      // one.
      try {
        // For a VM, disk display names come from the host's storage info, so the host is reached
        // through the VM's runtime host reference.
        if (entity.getEntityType() == VSphereEntityType.HOST) {
          hostSystem = (HostSystem) getManagedEntity(entity, conn);
        }
        else if (entity.getEntityType() == VSphereEntityType.VIRTUAL_MACHINE) {
          VirtualMachine vm = (VirtualMachine) getManagedEntity(entity, conn);
          if (vm != null) {
            // Retrieve the MO reference for the machine's host
            VirtualMachineRuntimeInfo vmRuntime = vm.getRuntime();
            if (vmRuntime != null) {
              ManagedObjectReference moRef = vmRuntime.getHost();
              if (moRef != null) {
                // Retrieve the host based on the MO reference
                hostSystem = (HostSystem) getManagedEntity(null, moRef, conn);
              }
            }
          }
        }
      }
      catch (Exception e) {
        logger.debug("Error retrieving host system object for {} [{}]. Display name for disk device [{}] cannot be determined.",
                      new Object[] {entity.getEntityType().getDescription(), entity.getName(), instanceId, e});
      }

      // If we have a host system, see if we can retrieve the disk name
      if (hostSystem != null) {
        // Stays null unless a LUN whose canonical name equals instanceId is found with a display
        // name, leaving the device's display name unset.
        String lunDisplayName = null;
        try {
          // Iterate through devices to find this instanceId and if found, retrieve the display name
          HostStorageDeviceInfo hostStorageDeviceInfo = hostSystem.getHostStorageSystem().getStorageDeviceInfo();
          ScsiLun[] scsiLuns = hostStorageDeviceInfo.getScsiLun();
          if (scsiLuns != null) {
            ScsiLun scsiLunInfo = null;
            for(int i=0;i < scsiLuns.length; i++) {
              // Identify the LUN
              String canonicalName = scsiLuns[i].getCanonicalName();
              // Instance id is compared with the LUN canonical name; the first match wins.
              if (instanceId.equals(canonicalName)) {
                scsiLunInfo = scsiLuns[i];
                break;
              }
            }
            if (scsiLunInfo != null) {
              lunDisplayName = scsiLunInfo.getDisplayName();
            }
          }
        }
        catch (Exception e) {
          logger.debug("Error retrieving storage information for host [{}]. Display name for disk device [{}] cannot be determined.",
                       new Object[] {hostSystem.getName(), instanceId, e});
        }

        if (lunDisplayName != null) {
          diskDevice.setDisplayName(lunDisplayName);
        }
      }

      // A disk device is always returned here, even without a display name; only errors outside
      // the inner catches become a data access exception.
      return diskDevice;
    }
    catch (Exception e) {
      throw buildDataAccessException("Exception occurred retrieving disk device", e);
    }
    finally {
      // Runs on every path, including exceptions, so each call releases its own connection.
      closeConnection(conn);
    }
  }

  /**
   * Returns the requested physical or virtual network adaptor device
   * @param entity The <code>VSphereEntity</code> to which this device belongs
   * @param deviceType The type of network adaptor device
   * @param instanceId The device instance id
   * @return A <code>VSphereDevice</code> object representing the requested device
   */
  @Override
  public VSphereDevice getNetworkAdaptorDevice(VSphereEntity entity, VSphereDeviceType deviceType, String instanceId) {

    VSphereConnection conn = null;
    try {

      // Retrieve a vSphere connection
      conn = getConnection();

      // Only NIC is physical; any other type is handled as a virtual adaptor on a virtual machine.
      if (deviceType == VSphereDeviceType.NIC) {
        return getPhysicalNetworkAdaptor(conn, entity, instanceId);
      }
      else {
        return getVirtualNetworkAdaptor(conn, entity, instanceId);
      }
    }
    catch (Exception e) {
      throw buildDataAccessException("Exception occurred retrieving network adaptor device", e);
    }
    finally {
      closeConnection(conn);
    }
  }

  /**
   * Returns the virtual network adaptor with the specified instance identifier
   * @param conn The connection to the vSphere server
   * @param entity The entity to which the network adaptor belongs
   * @param instanceId The instance id for the adaptor we are looking for
   * @return The <code>VSphereDevice</code> for the adaptor
   * @throws Exception If the device cannot be retrieved
   */
  private VSphereDevice getVirtualNetworkAdaptor(VSphereConnection conn, VSphereEntity entity, String instanceId)
          throws Exception {

    // Build the device object
    VSphereDevice adaptor = buildDeviceObject(VSphereDeviceType.VNIC, entity, instanceId);

    // Set a default display name for now. Hopefully, we can get a better label below.
    adaptor.setDisplayName("Network Adaptor (" + instanceId + ")");
    // Lookup errors are logged and swallowed, so the default "Network Adaptor (id)" name stays in
    // place.
    try {
      String displayName = null;
      VirtualMachine vm = (VirtualMachine) getManagedEntity(entity, conn);
      if (vm != null) {
        VirtualMachineConfigInfo vmConfig = vm.getConfig();
        if (vmConfig != null) {
          VirtualHardware vmHardware = vmConfig.getHardware();
          if (vmHardware != null) {
            VirtualDevice[] vmDevices = vmHardware.getDevice();

            // Now iterate through devices and look for network adaptors
            if (vmDevices != null) {
              VirtualDevice vmDevice = null;
              for(int i=0;i < vmDevices.length;i++) {
                vmDevice = vmDevices[i];

                // If we have found a network adaptor, grab the key and see if
                // it matches our device instance id
                if (vmDevice instanceof VirtualEthernetCard  &&
                    instanceId.equals(String.valueOf(vmDevice.getKey()))) {
                  displayName = vmDevice.getDeviceInfo().getLabel();
                  // A blank label falls back to a generated name so the adaptor never shows an
                  // empty display name.
                  if (displayName == null || displayName.trim().isEmpty()) {
                    displayName = "Network adaptor (" + instanceId + ")";
                  }
                  break;
                }
              }
            }
          }
        }
      }

      // Stays null when no matching card is found, leaving the default name set above.
      if (displayName != null) {
        adaptor.setDisplayName(displayName);
      }
    }
    catch (Exception e) {
      logger.debug("Error retrieving network configuration information for virtual machine [{}]. Display name for network adaptor [{}] cannot be determined.",
                   new Object[] {entity.getName(), instanceId, e});
    }
    return adaptor;
  }

  /**
   * Returns the physical network adaptor with the specified instance identifier
   * @param conn The connection to the vSphere server
   * @param entity The entity to which the network adaptor belongs
   * @param instanceId The instance id for the adaptor we are looking for
   * @return The <code>VSphereDevice</code> for the adaptor
   * @throws Exception If the device cannot be retrieved
   */
  private VSphereDevice getPhysicalNetworkAdaptor(VSphereConnection conn, VSphereEntity entity, String instanceId)
          throws Exception {
    // Build the device object
    VSphereDevice adaptor = buildDeviceObject(VSphereDeviceType.NIC, entity, instanceId);

    // Unfortunately physical NICs are identified simply by names like vmnic0, etc. so we will
    // just use the same value for the display name
    adaptor.setDisplayName(instanceId);
    return adaptor;
  }

  /**
   * Returns a new <code>VSphereDevice</code> object with the specific instance id and type
   * @param deviceType The device type
   * @param entity The entity to which is the device belongs
   * @param instanceId The device instance id
   * @return The new <code>VSphereDevice</code> object
   */
  private VSphereDevice buildDeviceObject(VSphereDeviceType deviceType, VSphereEntity entity, String instanceId) {
    VSphereDevice device = new VSphereDevice(deviceType);
    device.setServerId(entity.getServerId());
    device.setInstanceId(instanceId);
    // Entity id is set only for entity-specific types, so these devices line up with the
    // "ENTITY_ID is null" lookup in VSphereDeviceDaoImpl.
    if (deviceType.isEntitySpecific()) {
      device.setEntityId(entity.getId());
    }
    return device;
  }
}
