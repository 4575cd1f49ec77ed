/*
 * Bundles every change requested for one custom property: its id, a possibly new name and
 * description, value texts to create, existing value ids mapped to their new text, and value ids
 * to delete. The constructor copies each collection into its own field, and the getters hand those
 * owned collections back, so a caller always gets a non-null, possibly empty collection.
 */
package com.zaltadex.iwc.database.properties.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents all possible modifications to a given custom property in one
 * structure.
 */
public class UpdateDatabaseCustomProperty implements Serializable {

  private static final long serialVersionUID = 5641486827501614343L;

  private final long id;
  private final String name;
  private final String description;
  private final List<String> valuesToAdd = new ArrayList<> ();
  private final Map<Long, String> valuesToUpdate = new HashMap<> ();
  private final Set<Long> valuesToRemove = new HashSet<> ();

  public UpdateDatabaseCustomProperty (final long id, final String name, final String description,
                                       final List<String> valuesToAdd, final Map<Long, String> valuesToUpdate,
                                       final Set<Long> valuesToRemove) {

    this.id = id;
    this.name = name;
    this.description = description;

    // Each of the three collections is copied only when non-null and non-empty; otherwise the
    // field's empty collection stays, e.g. passing null for valuesToRemove yields an empty set
    // from getValuesToRemove.
    if (null != valuesToAdd && !valuesToAdd.isEmpty ()) {

      this.valuesToAdd.addAll (valuesToAdd);
    }

    if (null != valuesToUpdate && !valuesToUpdate.isEmpty ()) {

      this.valuesToUpdate.putAll (valuesToUpdate);
    }

    if (null != valuesToRemove && !valuesToRemove.isEmpty ()) {

      this.valuesToRemove.addAll (valuesToRemove);
    }
  }

  /**
   * Exposes the serialization id through a static accessor.
   */
  public static long getSerialVersionUID () {

    return serialVersionUID;
  }

  public long getId () {

    return this.id;
  }

  public String getName () {

    return this.name;
  }

  public String getDescription () {

    return this.description;
  }

  public List<String> getValuesToAdd () {

    return this.valuesToAdd;
  }

  public Map<Long, String> getValuesToUpdate () {

    return this.valuesToUpdate;
  }

  public Set<Long> getValuesToRemove () {

    return this.valuesToRemove;
  }

  @Override
  public String toString () {

    return "UpdateDatabaseCustomProperty{" +
      "id=" + id +
      ", name='" + name + '\'' +
      ", description='" + description + '\'' +
      ", valuesToAdd=" + valuesToAdd +
      ", valuesToUpdate=" + valuesToUpdate +
      ", valuesToRemove=" + valuesToRemove +
      '}';
  }
}
