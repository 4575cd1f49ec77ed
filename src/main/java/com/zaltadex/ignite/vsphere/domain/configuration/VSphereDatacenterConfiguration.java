package com.zaltadex.ignite.vsphere.domain.configuration;

import com.zaltadex.ignite.vsphere.domain.VSphereDatacenter;
import com.zaltadex.ignite.vsphere.domain.VSphereEntity;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;

/**
 * Describes the complete vSphere datacenter configuration for a particular datacenter.
 */
public class VSphereDatacenterConfiguration extends AbstractVSphereEntityConfiguration {
  
  /**
   * The datacenter.
   */
  private VSphereDatacenter datacenter;

  /**
   * Constructor.
   * 
   * @param datacenter  the datacenter.
   */
  public VSphereDatacenterConfiguration(VSphereDatacenter datacenter) {
    // The datacenter is kept both as the generic entity and through the typed getter
    // getDatacenter.
    this.datacenter = datacenter;
  }
  
  public VSphereEntity getEntity() {
    // This returns the same object as getDatacenter, typed as the generic entity.
    return datacenter;
  }
  
  /**
   * @return the datacenter.
   */
  public VSphereDatacenter getDatacenter() {
    return datacenter;
  }
  
  /**
   * @return the vSphere Entity Type.
   */
  public VSphereEntityType getEntityType() {
    return VSphereEntityType.DATACENTER;
  }
}
