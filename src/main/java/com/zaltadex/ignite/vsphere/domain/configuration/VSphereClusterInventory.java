package com.zaltadex.ignite.vsphere.domain.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Records the inventory of particular cluster, i.e. the set of virtual machines
 * per host.
 */
public class VSphereClusterInventory {
  
  /**
   * The name of the cluster.
   */
  private String clusterName;
  
  /**
   * The list of host inventories.
   */
  private List<VSphereHostInventory> hostList;
  
  /**
   * Constructor.
   * 
   * @param clusterName  the cluster name.
   */
  public VSphereClusterInventory(String clusterName) {
    this.clusterName = clusterName;
    // Hosts are kept in insertion order here and sorted only when they are read.
    this.hostList = new ArrayList<>();
  }
  
  /**
   * Adds a host inventory to the listing.
   * 
   * @param hostInventory  the host inventory.
   */
  public void addHostInventory(VSphereHostInventory hostInventory) {
    hostList.add(hostInventory);
  }
  
  /**
   * @return the cluster name.
   */
  public String getClusterName() {
    return clusterName;
  }
  
  /**
   * @return the host inventories.
   */
  public List<VSphereHostInventory> getHostInventories() {
    // Sorting is done in place on every read, ordered by host name ignoring case, so the returned
    // list is the internal one in sorted order and changes to it affect this inventory.
    Collections.sort(hostList);
    return hostList;
  }
}
