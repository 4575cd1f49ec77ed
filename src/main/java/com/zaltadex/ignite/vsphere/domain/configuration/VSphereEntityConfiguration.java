package com.zaltadex.ignite.vsphere.domain.configuration;

import com.zaltadex.ignite.vsphere.domain.VSphereEntity;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;

import java.util.List;

/**
 * Describes the configurations associated with a particular vSphere entity.
 *
 */
public interface VSphereEntityConfiguration {
  
  /**
   * @return the vSphere Entity Type.
   */
  public VSphereEntityType getEntityType();
  
  /**
   * @return the vSphere Entity.
   */
  public VSphereEntity getEntity();
  
  /**
   * @return the parameter categories.
   */
  public List<VSphereConfigurationCategory> getCategories();
  
  /**
   * @param category the category.
   * 
   * @return the parameters for the specified category (including both required and optional parameters).
   */
  public List<VSphereEntityConfigurationParameter> getParameters(VSphereConfigurationCategory category);
  
  /**
   * @return all parameters (both required and optional).
   */
  public List<VSphereEntityConfigurationParameter> getAllParameters();
}
