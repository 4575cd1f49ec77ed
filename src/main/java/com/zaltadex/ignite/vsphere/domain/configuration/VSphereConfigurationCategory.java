package com.zaltadex.ignite.vsphere.domain.configuration;

import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Enum of the top-level categories of vSphere entity settings and parameters. 
 *
 */
public class VSphereConfigurationCategory {
  
  /**
   * Instances are compared by identity because equals and hashCode are not overridden. Only these
   * constants exist, since the constructor is private.
   */
  public static final VSphereConfigurationCategory GENERAL = new VSphereConfigurationCategory("General");
  
  public static final VSphereConfigurationCategory RESOURCES = new VSphereConfigurationCategory("Resources");
  
  public static final VSphereConfigurationCategory VMWARE_TOOLS = new VSphereConfigurationCategory("VMware Tools");
  
  public static final VSphereConfigurationCategory MEMORY = new VSphereConfigurationCategory("Memory");
  
  public static final VSphereConfigurationCategory CPU = new VSphereConfigurationCategory("CPU");

  public static final VSphereConfigurationCategory VMWARE_DRS = new VSphereConfigurationCategory("VMware DRS");
  
  public static final VSphereConfigurationCategory VMWARE_HA = new VSphereConfigurationCategory("VMware HA");
  
  /**
   * The map associating various categories with respective descriptions.
   */
  private static final Map<VSphereConfigurationCategory, String> categoryDescriptionMap = 
    new HashMap<VSphereConfigurationCategory, String>();
  static {
    // Only VMware Tools has a description, so every other category reports none.
    categoryDescriptionMap.put(VMWARE_TOOLS, 
    "VMware Tools is a suite of utilities that enhances the performance of the virtual machine's " + 
    "guest operating system and improves management of the virtual machine.\n\n" + 
    "Although the guest operating system can run without VMware Tools, you lose important functionality " + 
    "and convenience.");
  }
 
  /**
   * The title.
   */
  private String title;
  
  /**
   * Constructor.
   * 
   * @param title  the title.
   */
  private VSphereConfigurationCategory(String title) {
    this.title = title;
  }
  
  /**
   * @return the title.
   */
  public String getTitle() {
    return title;
  }
  
  /**
   * @return the title (used for display).
   */
  public String toString() {
    return title;
  }
  
  /**
   * @return whether a category description exists.
   */
  public boolean getDescriptionExists() {
    // This lookup relies on identity, which holds because the instances are unique constants.
    return categoryDescriptionMap.containsKey(this);
  }
  
  /**
   * @return the description.
   */
  public String getDescription() {
    return categoryDescriptionMap.get(this);
  }
  
  /**
   * @return the escaped tooltip description.
   */
  public String getTooltipDescription() {
    String description = this.getDescription();
    String result = null;
    if (description != null) {
      // The description is escaped first, then each newline becomes an HTML break. Reversing the
      // order would let the escaping alter the inserted tags.
      result = StringUtils.escapeTooltipValue(description).replaceAll("\n", "<br>");
    }
    
    // Null when the category has no description.
    return result;
  }
}
