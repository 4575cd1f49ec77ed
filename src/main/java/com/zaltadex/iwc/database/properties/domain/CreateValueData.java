package com.zaltadex.iwc.database.properties.domain;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A new value to create for a custom property, with the databases it is to be assigned to.
 */
public class CreateValueData {

  private final long propertyId;
  private final String value;
  private final Set<Integer> dbAssignments;

  /**
   * A null set of databases means the value is assigned to none.
   */
  public CreateValueData (final long propertyId, final String value, final Set<Integer> dbAssignments) {
    this.propertyId = propertyId;
    this.value = value;
    // A null set becomes a new empty HashSet, so getDbAssignments never returns null. A given set
    // is kept as is, not copied, so later changes to it show here.
    this.dbAssignments = Objects.requireNonNullElseGet (dbAssignments, HashSet::new);
  }

  public long getPropertyId () {
    return propertyId;
  }

  public String getValue () {
    return value;
  }

  public Set<Integer> getDbAssignments () {
    return dbAssignments;
  }

  @Override
  public String toString () {
    return "CreateValueData{propertyId=" + propertyId + ", value='" + value + "', dbAssignments=" + dbAssignments + '}';
  }
}
