package com.zaltadex.ignite.vsphere.domain.configuration;

import com.zaltadex.ignite.vsphere.domain.VSphereDatastore;
import com.zaltadex.ignite.vsphere.domain.VSphereEntity;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;

/**
 * Describes the complete vSphere datastore configuration for a particular datastore.
 */
public class VSphereDatastoreConfiguration extends AbstractVSphereEntityConfiguration {
  
  /**
   * The datastore.
   */
  private VSphereDatastore datastore;

  /**
   * Constructor.
   * 
   * @param datastore  the datastore.
   */
  public VSphereDatastoreConfiguration(VSphereDatastore datastore) {
    // The datastore is kept both as the generic entity and through the typed getter getDatastore.
    this.datastore = datastore;
  }
  
  public VSphereEntity getEntity() {
    // This returns the same object as getDatastore, typed as the generic entity.
    return datastore;
  }
  
  /**
   * @return the datastore.
   */
  public VSphereDatastore getDatastore() {
    return datastore;
  }
  
  /**
   * @return the vSphere Entity Type.
   */
  public VSphereEntityType getEntityType() {
    return VSphereEntityType.DATASTORE;
  }
}
