/*
 * Lists the properties of a detail data dimension query, each tied to its external name string. A
 * lookup map from name to constant is built once when the class loads and is used to resolve text
 * back to a constant.
 */
package com.telletix.dpa.swis.dataprovider.detaildatadimension;

import com.telletix.dpa.swis.dataprovider.SwisProperty;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public enum DetailDataDimensionQueryProperty implements SwisProperty {
  DATABASE_ID("DatabaseId"), DIMENSION_ID("DimensionId"), TOP_N("TopN"), INTERVAL_UNIT("IntervalUnit"), TIMESLICE_UNIT(
      "TimesliceUnit"), WAIT("Wait"), ADDITIONAL_VALUE("AdditionalValue"), TIME("Time"), INSTANCE_ID(
          "InstanceId"), INSTANCE_NAME("InstanceName"), INSTANCE_VALUE("InstanceValue"), EXECUTIONS(
              "Executions"), AVERAGE("Average"), MACHINE_IDENTIFIER("MachineIdentifier");

  /**
   * toUnmodifiableMap throws on duplicate keys, so two constants sharing a name would make class
   * initialisation fail.
   */
  private static final Map<String, DetailDataDimensionQueryProperty> map = Arrays.stream(values())
      .collect(Collectors.toUnmodifiableMap(DetailDataDimensionQueryProperty::getSwisName, p -> p));

  private final String swisName;

  private DetailDataDimensionQueryProperty(String swisName) {
    this.swisName = swisName;
  }

  @Override
  public String getSwisName() {
    return swisName;
  }

  /**
   * Exact, case-sensitive lookup; unknown text yields null.
   */
  public static DetailDataDimensionQueryProperty parse(String text) {
    return map.get(text);
  }

  public static Map<String, DetailDataDimensionQueryProperty> getMapping() {
    return map;
  }
}
