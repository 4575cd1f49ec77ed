/*
 * Maps the query-facing names Address, DatabaseId and Time to enum constants, through a lookup
 * built once from each constant's swisName.
 */
package com.telletix.dpa.swis.dataprovider.databaseclient;

import com.telletix.dpa.swis.dataprovider.SwisProperty;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Enumeration of properties that can be used in {@code WHERE} clause.
 */
public enum DatabaseClientQueryProperty implements SwisProperty {
  ADDRESS("Address"),
  DATABASE_ID("DatabaseId"),
  TIME("Time");

  /**
   * toUnmodifiableMap fails class initialisation if two constants share a name, and callers of
   * getMapping cannot change the map.
   */
  private static final Map<String, DatabaseClientQueryProperty> propertyMap = Arrays.stream(DatabaseClientQueryProperty.values())
      .collect(Collectors.toUnmodifiableMap(DatabaseClientQueryProperty::getSwisName, Function.identity()));
  private final String swisName;

  DatabaseClientQueryProperty(final String swisName) {
    this.swisName = swisName;
  }

  @Override
  public String getSwisName() {
    return swisName;
  }

  public static DatabaseClientQueryProperty parse(final String propertyName) {
    // Matching is exact and case-sensitive; an unknown name returns null.
    return propertyMap.get(propertyName);
  }

  public static Map<String, DatabaseClientQueryProperty> getMapping() {
    return propertyMap;
  }
}
