package com.zaltadex.ignite.vsphere.domain.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records the list of virtual machines configured on a host.
 */
public class VSphereHostInventory implements Comparable<VSphereHostInventory> {

  /** The host name. */
  private String hostName;
  
  /** The vmware config list. */
  private List<VSphereVirtualMachineLimitedConfiguration> vmConfigList;
  
  /**
   * Constructor.
   * 
   * @param hostName  the host name.
   */
  public VSphereHostInventory(String hostName) {
    this.hostName = hostName;
    // Virtual machines are kept in insertion order and sorted only when read.
    vmConfigList = new ArrayList<VSphereVirtualMachineLimitedConfiguration>();
  }
  
  /**
   * Adds a virtual machine configuration to the listing.
   * 
   * @param vmConfig  the virtual machine configuration.
   */
  public void addVirtualMachineConfiguration(VSphereVirtualMachineLimitedConfiguration vmConfig) {
    vmConfigList.add(vmConfig);
  }
  
  /**
   * @return the host name.
   */
  public String getHostName() {
    return hostName;
  }
  
  /**
   * @return the virtual machine list (host entries).
   */
  public List<VSphereVirtualMachineLimitedConfiguration> getVirtualMachineList() {
    // Sorting is done in place on every read, by machine name ignoring case. The returned list is
    // the internal one, so changes to it change this inventory.
    Collections.sort(vmConfigList);
    return vmConfigList;
  }

  /**
   * Compare to.
   * 
   * @param hostInventory the host inventory.
   * 
   * @return the int.
   */
  @Override
  public int compareTo(VSphereHostInventory hostInventory) {
    // Host names are compared ignoring case, so a null host name on either side throws here.
    return hostName.compareToIgnoreCase(hostInventory.hostName);
  }
}
