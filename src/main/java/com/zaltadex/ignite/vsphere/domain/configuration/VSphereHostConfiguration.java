package com.zaltadex.ignite.vsphere.domain.configuration;

import com.zaltadex.ignite.vsphere.domain.VSphereEntity;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.ignite.vsphere.domain.VSphereHost;

/**
 * Describes the complete vSphere host configuration for a particular host.
 */
public class VSphereHostConfiguration extends AbstractVSphereEntityConfiguration {
  
  /**
   * The host.
   */
  private VSphereHost host;
  
  /**
   * Constructor.
   * 
   * @param host  the host.
   */
  public VSphereHostConfiguration(VSphereHost host) {
    // Categories and parameters start empty and are filled through addParameter.
    this.host = host;
  }
  
  /**
   * @return the vSphere Entity Type.
   */
  public VSphereEntityType getEntityType() {
    return VSphereEntityType.HOST;
  }
  
  public VSphereEntity getEntity() {
    // Returned as the generic entity, with the type given by getEntityType.
    return host;
  }
}
