package com.zaltadex.ignite.vsphere.domain.configuration;

import com.zaltadex.ignite.vsphere.domain.VSphereEntity;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.ignite.vsphere.domain.VSphereVirtualMachine;

/**
 * Describes the complete vSphere virtual machine configuration for a particular virtual machine.
 */
public class VSphereVirtualMachineConfiguration extends AbstractVSphereEntityConfiguration {
  
  /** 
   * The virtual machine.
   */
  private VSphereVirtualMachine vm;
  
  /**
   * The host name (if attached to a host)
   */
  private String hostName;
  
  /**
   * The host managed object id (if attached to a host)
   */
  private String hostManagedObjectId;
  
  /**
   * The cluster name (if in a cluster)
   */
  private String clusterName;
  
  /**
   * The cluster managed object id (if in a cluster)
   */
  private String clusterManagedObjectId;

  /**
   * Constructor.
   * 
   * @param vm  the virtual machine.
   */
  public VSphereVirtualMachineConfiguration(VSphereVirtualMachine vm) {
    // The host and cluster fields stay null until their setters are called, and the getters return
    // null until then.
    this.vm = vm;
  }
  
  /**
   * @return the vSphere Entity Type.
   */
  public VSphereEntityType getEntityType() {
    return VSphereEntityType.VIRTUAL_MACHINE;
  }
  
  public VSphereEntity getEntity() {
    return vm;
  }
  
  /**
   * @return the virtual machine.
   */
  public VSphereVirtualMachine getVirtualMachine() {
    return vm;
  }

  /**
   * Returns the host name.
   * 
   * @return the host name.
   */
  public String getHostName() {
    return hostName;
  }

  /**
   * Returns the host managed object id.
   * 
   * @return the host managed object id.
   */
  public String getHostManagedObjectId() {
    return hostManagedObjectId;
  }

  /**
   * Sets the host information.
   * 
   * @param hostName the host name.
   * @param hostManagedObjectId the host managed object id.
   */
  public void setHostInformation(String hostName, String hostManagedObjectId) {
    // Name and id are set together so they always describe the same host.
    this.hostName = hostName;
    this.hostManagedObjectId = hostManagedObjectId;
  }

  /**
   * Returns the cluster name.
   * 
   * @return the cluster name.
   */
  public String getClusterName() {
    return clusterName;
  }

  /**
   * Returns the cluster managed object id.
   * 
   * @return the cluster managed object id.
   */
  public String getClusterManagedObjectId() {
    return clusterManagedObjectId;
  }

  /**
   * Sets the cluster information.
   * 
   * @param clusterName the cluster name.
   * @param clusterManagedObjectId the cluster managed object id.
   */
  public void setClusterInformation(String clusterName, String clusterManagedObjectId) {
    // Name and id are set together so they always describe the same cluster.
    this.clusterName = clusterName;
    this.clusterManagedObjectId = clusterManagedObjectId;
  }
}
