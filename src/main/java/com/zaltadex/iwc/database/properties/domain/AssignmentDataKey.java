/*
 * Pairs a custom property id with one of its value ids as an immutable key. Equality and hash both
 * use the two ids, so two keys built from the same pair find the same entry in a hash-based map or
 * set.
 */
package com.zaltadex.iwc.database.properties.domain;

import java.util.Objects;

/**
 * Key of an assignment: a custom property and one of its values.
 */
public class AssignmentDataKey {

  private final long propertyId;
  private final long valueId;

  public AssignmentDataKey (final long propertyId, final long valueId) {
    this.propertyId = propertyId;
    this.valueId = valueId;
  }

  public long getPropertyId () {
    return propertyId;
  }

  public long getValueId () {
    return valueId;
  }

  /**
   * Only the exact AssignmentDataKey class can match, because getClass is compared rather than
   * instanceof, so a subclass instance never equals a plain key.
   */
  @Override
  public boolean equals (final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass () != o.getClass ()) {
      return false;
    }
    final AssignmentDataKey that = (AssignmentDataKey) o;
    return propertyId == that.propertyId && valueId == that.valueId;
  }

  @Override
  public int hashCode () {
    return Objects.hash (propertyId, valueId);
  }

  @Override
  public String toString () {
    return "AssignmentDataKey{propertyId=" + propertyId + ", valueId=" + valueId + '}';
  }
}
