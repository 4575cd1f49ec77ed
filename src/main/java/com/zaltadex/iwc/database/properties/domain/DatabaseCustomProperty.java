/*
 * Holds one custom property read from the database: its id, name, optional description and a list
 * of values, each carrying its own set of assigned integer ids. Every constructor funnels into the
 * four-argument one, and the value list is an owned, non-null list that starts empty.
 * AssignmentData's list constructor walks getValues and keys each value's assignment set by this
 * id plus the value id.
 */
package com.zaltadex.iwc.database.properties.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A database custom property describing the data being persisted.
 */
public final class DatabaseCustomProperty implements Serializable {

  private static final long serialVersionUID = 6581824223148705775L;

  private final long id;
  private final String name;
  private final String description;
  private final List<DatabaseCustomPropertyValue> values = new ArrayList<> ();

  public DatabaseCustomProperty (final long propertyId, final String propertyName) {

    this (propertyId, propertyName, null, null);
  }

  public DatabaseCustomProperty (final long propertyId, final String propertyName, final List<DatabaseCustomPropertyValue> customPropertyValues) {

    this (propertyId, propertyName, null, customPropertyValues);
  }

  public DatabaseCustomProperty (final long id, final String name, final String description) {

    this (id, name, description, null);
  }

  public DatabaseCustomProperty (final long id, final String name, final String description, final List<DatabaseCustomPropertyValue> values) {

    this.id = id;
    this.name = name;
    this.description = description;

    // Values are copied into the owned list, so a null or empty argument simply leaves it empty.
    if (null != values && !values.isEmpty ()) {

      this.values.addAll (values);
    }
  }

  public long getId () {

    return this.id;
  }

  public String getName() {

    return this.name;
  }

  public String getDescription () {

    return this.description;
  }

  public DatabaseCustomProperty setValues (final List<DatabaseCustomPropertyValue> values) {

    // A null or empty list is ignored and keeps the current values rather than clearing them.
    if (null != values && !values.isEmpty ()) {

      this.values.clear ();
      this.values.addAll (values);
    }

    return this;
  }

  /**
   * Returns the owned list itself, so additions through it or through addValue show up in equals
   * and hashCode.
   */
  public List<DatabaseCustomPropertyValue> getValues () {

    return this.values;
  }

  public void addValue (final DatabaseCustomPropertyValue customPropertyValue) {

    values.add (customPropertyValue);
  }

  @Override
  public boolean equals (final Object o) {

    if (this == o) return true;
    if (null == o || getClass () != o.getClass ()) return false;

    final DatabaseCustomProperty that = (DatabaseCustomProperty) o;

    return (this.id == that.id)
      && name.equals (that.name)
      && Objects.equals (description, that.description)
      && Objects.equals (values, that.values);
  }

  @Override
  public int hashCode () {

    return Objects.hash (this.id, name, description, values);
  }
}
