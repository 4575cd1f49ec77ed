package com.zaltadex.ignite.vsphere.domain.configuration;

import com.zaltadex.ignite.vsphere.domain.VSphereCluster;
import com.zaltadex.ignite.vsphere.domain.VSphereEntity;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;

/**
 * Describes the complete vSphere cluster configuration for a particular cluster.
 */
public class VSphereClusterConfiguration extends AbstractVSphereEntityConfiguration {
  
  /**
   * The cluster.
   */
  private VSphereCluster cluster;

  /**
   * Constructor.
   * 
   * @param cluster  the cluster.
   */
  public VSphereClusterConfiguration(VSphereCluster cluster) {
    // Categories and parameters start empty and are filled through addParameter.
    this.cluster = cluster;
  }
  
  public VSphereEntity getEntity() {
    // Returned as the generic entity, with the type given by getEntityType.
    return cluster;
  }

  /**
   * @return the vSphere Entity Type.
   */
  public VSphereEntityType getEntityType() {
    return VSphereEntityType.CLUSTER;
  }
}
