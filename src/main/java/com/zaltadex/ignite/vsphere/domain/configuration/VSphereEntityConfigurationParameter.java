package com.zaltadex.ignite.vsphere.domain.configuration;

import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes an individual configuration parameter. Parameters can either be
 * single-value or multi-value, the latter of which is as follows, for example:
 * 
 * <pre>
 * Guest OS
 *    Host operating system = Red Hat 64-bit
 *    Undo Redo Log = VM is running without an undo redo log
 *    
 * Also, each parameter may have an optional descrption, or even a boolean denoting a "potentially-bad" setting.
 * </pre>
 */
public class VSphereEntityConfigurationParameter {

  /** 
   * The name. 
   */
  private String name;
  
  /**
   * The single value (if single-value).
   */
  private String value;
  
  /** 
   * The values (if multiple-value). 
   */
  private List<String> values;
  
  /**
   * If the value of the parameter might possibly indicate a problem (e.g. a pre-allocated disk).
   */
  private boolean potentialProblem;
  
  /**
   * The optional description.
   */
  private String description;
  
  /**
   * Constructor for a single-value parameter.
   * 
   * @param name         the name.
   * @param value        the value.
   * @param description  the description (or null).
   */
  public VSphereEntityConfigurationParameter(String name, String value, boolean potentialProblem, 
                                             String description) {
    this.name = name;
    this.value = value;
    this.potentialProblem = potentialProblem;
    this.description = description;
  }
  
  /**
   * Constructor for a multi-value parameter.
   * 
   * @param name         the name.
   * @param values       the values.
   * @param description  the optional description.
   */
  public VSphereEntityConfigurationParameter(String name, List<String> values, boolean potentialProblem, 
                                             String description) {
    this.name = name;
    // Only two or more values make the parameter multi-value. A single value is stored as a plain
    // value, and an empty list leaves value null, so both count as single-value.
    if (values.size() > 1) {
      // The caller's list is kept by reference, so later changes to it show up here.
      this.values = values;
    } else if (!values.isEmpty()) {
      this.value = values.get(0);
    }
    
    this.potentialProblem = potentialProblem;
    this.description = description;
  }
  
  /**
   * @return the name.
   */
  public String getName() {
    return name;
  }

  /**
   * @return whether this is a multi-value parameter.
   */
  public boolean isMultiValue() {
    // This is true only when two or more values were given to the list constructor.
    return values != null;
  }
  
  /**
   * @return the value.
   */
  public String getValue() {
    if (values != null) {
      StringBuilder sb = new StringBuilder();
      // Values are joined with a comma and a space; for example ["a", "b", "c"] gives "a, b, c".
      if (!values.isEmpty()) {
        sb.append(values.get(0));
        for (int i = 1; i < values.size(); i++) {
          sb.append(", ").append(values.get(i));
        }
      }
      
      return sb.toString();
    }
    
    return value;
  }
  
  /**
   * @return the values.
   */
  public List<String> getValues() {
    // A single-value parameter is wrapped in a new one-element list, which may hold null when the
    // value is null.
    if (values == null) {
      List<String> theValues = new ArrayList<>();
      theValues.add(value);
      return theValues;
    }
    
    return values;
  }
  
  /**
   * @return whether the value might possibly indicate a problem.
   */
  public boolean isPotentialProblem() {
    return potentialProblem;
  }
  
  /**
   * @return whether a description exists.
   */
  public boolean getDescriptionExists() {
    return (description != null);
  }

  /**
   * @return the description.
   */
  public String getDescription() {
    return description;
  }
  
  /**
   * @return the escaped tooltip description.
   */
  public String getTooltipDescription() {
    String result = null;
    if (description != null) {
      // The description is escaped before newlines become HTML breaks, so the inserted tags are
      // not escaped.
      result = StringUtils.escapeTooltipValue(description).replaceAll("\n", "<br>");
    }
    
    return result;
  }
}
