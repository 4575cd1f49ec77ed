package com.zaltadex.ignite.vsphere.domain.configuration;

import com.zaltadex.ignite.vsphere.domain.VSphereEntity;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.ignite.vsphere.domain.VSphereNetwork;

/**
 * Describes a configuration for a particular vSphere network.
 */
public class VSphereNetworkConfiguration extends AbstractVSphereEntityConfiguration {

  /**
   * The network.
   */
  private VSphereNetwork network;
  
  /**
   * Constructor.
   * 
   * @param network the network.
   */
  public VSphereNetworkConfiguration(VSphereNetwork network) {
    // The network is kept both as the generic entity and through the typed getter getNetwork.
    this.network = network;
  }
  
  /**
   * @return the underlying vSphere Entity.
   */
  @Override
  public VSphereEntity getEntity() {
    return network;
  }
  
  /**
   * @return the underlying vSphere network.
   */
  public VSphereNetwork getNetwork() {
    return network;
  }
  
  /**
   * @return the vSphere Entity Type of this entity.
   */
  @Override
  public VSphereEntityType getEntityType() {
    return VSphereEntityType.NETWORK;
  }
}
