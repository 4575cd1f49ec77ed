package com.zaltadex.ignite.vsphere.domain.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base implementation of VSphereEntityConfiguration.
 */
public abstract class AbstractVSphereEntityConfiguration implements VSphereEntityConfiguration {
  
  /** 
   * The list of all categories (for maintaining a desired order). 
   */
  private List<VSphereConfigurationCategory> categoryList;
  
  /**
   * The map mapping from a category to its particular parameters. 
   */
  private Map<VSphereConfigurationCategory, List<VSphereEntityConfigurationParameter>> paramListsByCategory;
  
  /**
   * Constructor.
   */
  protected AbstractVSphereEntityConfiguration() {
    // The list fixes category order by first insertion, while the map holds each category's
    // parameters, since HashMap iteration order is undefined.
    categoryList = new ArrayList<>();
    paramListsByCategory = new HashMap<>();
  }

  /**
   * @return the parameters for the specified category (including both required and optional parameters).
   */
  @Override
  public List<VSphereEntityConfigurationParameter> getParameters(VSphereConfigurationCategory category) {
    // A category never given a parameter has no entry, so this returns an empty list rather than
    // null.
    List<VSphereEntityConfigurationParameter> parameters = paramListsByCategory.get(category);
    return parameters != null ? Collections.unmodifiableList(parameters) : Collections.emptyList();
  }
  
  /**
   * @return the parameter map.
   */
  public Map<VSphereConfigurationCategory, List<VSphereEntityConfigurationParameter>> getParameterMap() {
    // The map is read-only, but the per-category lists inside it are the live internal lists and
    // can still be changed through it.
    return Collections.unmodifiableMap(paramListsByCategory);
  }
  
  /**
   * Adds the specified parameter.
   * 
   * @param category   the category.
   * @param name       the parameter name.
   * @param values     the parameter values.
   */
  public void addParameter(VSphereConfigurationCategory category, String name, List<String> values) {
    addParameter(category, name, values, false, null);
  }
  
  /**
   * Adds the specified parameter.
   * 
   * @param category          the category.
   * @param name              the parameter name.
   * @param values            the parameter values.
   * @param potentialProblem  whether the parameter could be a problem
   * @param description       the parameter description (or null)
   */
  public void addParameter(VSphereConfigurationCategory category, String name, List<String> values, 
                           boolean potentialProblem, String description) {
    // A category is recorded only once, at its first parameter, so getCategories keeps
    // first-insertion order and holds no duplicates.
    if (!categoryList.contains(category)) {
      categoryList.add(category);
    }
    
    // The list is created lazily on the first parameter of a category, so every category in
    // categoryList has a non-empty list.
    List<VSphereEntityConfigurationParameter> paramList = paramListsByCategory.get(category);
    if (paramList == null) {
      paramList = new ArrayList<>();
      paramListsByCategory.put(category, paramList);
    }
    VSphereEntityConfigurationParameter param = 
        new VSphereEntityConfigurationParameter(name, values, potentialProblem, description);
    // Parameters are kept in insertion order, and a repeated name is added again rather than
    // replacing the earlier one.
    paramList.add(param);
  }
  
  /**
   * Adds the specified parameter.
   * 
   * @param category the category.
   * @param name     the parameter name.
   * @param value    the parameter value.
   */
  public void addParameter(VSphereConfigurationCategory category, String name, String value) {
    addParameter(category, name, value, false, null);
  }
  
  /**
   * Adds the specified parameter.
   * 
   * @param category          the category.
   * @param name              the parameter name.
   * @param value             the parameter value.
   * @param potentialProblem  whether the parameter could be a problem
   * @param description       the parameter description (or null)
   */
  public void addParameter(VSphereConfigurationCategory category, String name, String value, 
                           boolean potentialProblem, String description) {
    // Same bookkeeping as the multi-value overload; the two must stay in step so categoryList and
    // the map agree.
    if (!categoryList.contains(category)) {
      categoryList.add(category);
    }
    
    List<VSphereEntityConfigurationParameter> paramList = paramListsByCategory.get(category);
    if (paramList == null) {
      paramList = new ArrayList<>();
      paramListsByCategory.put(category, paramList);
    }
    VSphereEntityConfigurationParameter param = 
        new VSphereEntityConfigurationParameter(name, value, potentialProblem, description);
    paramList.add(param);
  }

  /**
   * @return the categories.
   */
  @Override
  public List<VSphereConfigurationCategory> getCategories() {
    return Collections.unmodifiableList(categoryList);
  }

  /**
   * @return all parameters (both required and optional).
   */
  @Override
  public List<VSphereEntityConfigurationParameter> getAllParameters() {
    // Parameters are gathered category by category in first-insertion order. For example, GENERAL
    // added before CPU yields all GENERAL parameters first.
    List<VSphereEntityConfigurationParameter> parameters = new ArrayList<>();
    List<VSphereConfigurationCategory> theCategories = getCategories();
    for (int i = 0; i < theCategories.size(); i++) {
      parameters.addAll(getParameters(theCategories.get(i)));
    }
    
    return Collections.unmodifiableList(parameters);
  }
}
