/*
 * Holds one value of a custom property, its id and text, together with the set of integer ids
 * assigned that value; AssignmentData pairs this id with the owning property's id as the key for
 * that set.
 */
package com.zaltadex.iwc.database.properties.domain;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Information providing a value for a database custom property.
 */
public class DatabaseCustomPropertyValue implements Serializable {

  private static final long serialVersionUID = 9081190913575289717L;

  private final long id;
  private final String name;
  private final Set<Integer> assignment = new HashSet<> ();

  public DatabaseCustomPropertyValue (final long valueId, final String value) {

    this (valueId, value, null);
  }

  public DatabaseCustomPropertyValue (final long id, final String name, final Set<Integer> assignment) {

    this.id = id;
    this.name = name;

    // The set is copied, so later changes to the caller's set do not reach this value; null gives
    // an empty set.
    if (null != assignment && !assignment.isEmpty ()) {

      this.assignment.addAll (assignment);
    }
  }

  public long getId () {

    return this.id;
  }

  /**
   * Returns the name field, which is the value's text.
   */
  public String getValue () {

    return this.name;
  }

  /**
   * Returns the owned set itself, which equals and hashCode also read.
   */
  public Set<Integer> getAssignment () {

    return this.assignment;
  }

  @Override
  public boolean equals (final Object o) {

    if (this == o) return true;
    if (null == o || getClass () != o.getClass ()) return false;

    final DatabaseCustomPropertyValue that = (DatabaseCustomPropertyValue) o;

    return (this.id == that.id)
      && name.equals (that.name)
      && Objects.equals (assignment, that.assignment);
  }

  @Override
  public int hashCode () {

    return Objects.hash (this.id, name, assignment);
  }
}
