package com.zaltadex.iwc.database.properties.domain;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Container that allows the AssignmentData readable from the underlying database tables to be uniformly handled as Java objects.
 */
public class AssignmentData {

  /**
   * Each key is a property id and value id pair, and the set holds the integer ids of entities
   * that have that assignment.
   */
  private final Map<AssignmentDataKey, Set<Integer>> assignmentDataKeySetMap;

  /**
   * Construct an empty AssignmentData object to collect a series of individual additions.
   */
  public AssignmentData () {

    assignmentDataKeySetMap = new HashMap<> ();
  }

  /**
   * Construct an AssignmentData object based upon an underlying Map object,
   * or an empty AssignmentData object if the parameter isn't populated.
   *
   * @param assignments  The Map defining the assignment keys and corresponding value sets.
   */
  public AssignmentData (final Map<AssignmentDataKey, Set<Integer>> assignments) {

    // A non-null map is used directly rather than copied, so later changes through this object
    // also change the caller's map.
    assignmentDataKeySetMap = Objects.requireNonNullElseGet (assignments, HashMap::new);
  }

  /**
   * Construct an AssignmentData object based upon a list of custom properties.  This list honors
   * the distinction between property, value, and assignment data, collapsing them into a simple
   * grouping indexable by property and value ids.
   *
   * @param propertiesWithValues The list of custom properties, which may be null.
   */
  public AssignmentData (final List<DatabaseCustomProperty> propertiesWithValues) {

    if (null == propertiesWithValues) {

      this.assignmentDataKeySetMap = new HashMap<> ();
    }
    else {

      // AssignmentData only cares about what value is mapped to a property, and
      // the entities which have that assignment.

      this.assignmentDataKeySetMap = propertiesWithValues.stream()
        .flatMap (property -> property.getValues ().stream ()
          .map (value -> new AbstractMap.SimpleEntry<> (new AssignmentDataKey (property.getId (), value.getId ()),
                                                        value.getAssignment ())))
        .collect (Collectors.toMap (Map.Entry::getKey, Map.Entry::getValue));
    }
  }

  /**
   * Create a new AssignmentData object, by removing the parameter assignments from this object's
   * assignments. Keys left without any assignments are dropped from the newly created object.
   *
   * @param assignmentsToRemove {@link AssignmentData} assignments to be removed
   * @return new {@link AssignmentData} object with removed assignments
   */
  public AssignmentData getDifference (final AssignmentData assignmentsToRemove) {

    if (null == assignmentsToRemove) {

      // With nothing to remove, the result is still a deep copy, so the caller never shares sets
      // with this object.
      return new AssignmentData (getDeepCopyOfAssignmentMap ());
    }

    // The copy is deep so that removeAll below cannot alter the sets held by this object.
    final Map<AssignmentDataKey, Set<Integer>> copyOfAssignmentDataKeySetMap = getDeepCopyOfAssignmentMap ();

    assignmentsToRemove.getAssignmentMap ().forEach ((key, removingAssignments) -> {

      // Keys found only in the removal set are ignored; nothing is added to the result.
      if (copyOfAssignmentDataKeySetMap.containsKey (key)) {
        copyOfAssignmentDataKeySetMap.get (key).removeAll (removingAssignments);
      }
    });

    // For example, {(1,2)=[5]} minus {(1,2)=[5]} leaves an empty set, and that key is dropped
    // here.
    copyOfAssignmentDataKeySetMap.entrySet ()
      .removeIf (entry -> entry.getValue () == null || entry.getValue ().isEmpty ());

    return new AssignmentData (copyOfAssignmentDataKeySetMap);
  }

  /**
   * Create a deep copy of current {@code assignmentDataKeySetMap}
   *
   * @return new copy of {@code assignmentDataKeySetMap}
   */
  private Map<AssignmentDataKey, Set<Integer>> getDeepCopyOfAssignmentMap () {

    final Map<AssignmentDataKey, Set<Integer>> copyOfAssignmentDataKeySetMap = new HashMap<> ();

    this.assignmentDataKeySetMap.forEach ((key, integers) -> {

      final Set<Integer> copyOfIntegers = new HashSet<> (integers);

      copyOfAssignmentDataKeySetMap.put (new AssignmentDataKey (key.getPropertyId (), key.getValueId ()), copyOfIntegers);
    });

    return copyOfAssignmentDataKeySetMap;
  }

  /**
   * Returns the live map, so callers can change this object's contents through it.
   */
  public Map<AssignmentDataKey, Set<Integer>> getAssignmentMap () {

    return assignmentDataKeySetMap;
  }

  public void put (final long propertyId, final long valueId, final Set<Integer> assignmentData) {

    final AssignmentDataKey assignmentDataKey = new AssignmentDataKey (propertyId, valueId);
    // An existing key is merged, not replaced. Adding [3] to a key holding [1] gives [1,3].
    final Set<Integer> currentAssignmentData = assignmentDataKeySetMap.computeIfAbsent (assignmentDataKey, (k) -> new HashSet<> ());

    currentAssignmentData.addAll (assignmentData);
  }

  public Iterator<Map.Entry<AssignmentDataKey, Set<Integer>>> iterator () {

    return assignmentDataKeySetMap.entrySet ().iterator ();
  }

  public void addAssignmentsForNewlyCreatedValues (final AssignmentData assignmentDataForNewValues) {

    // Unlike put, this replaces the whole set for any key present in both objects.
    assignmentDataKeySetMap.putAll (assignmentDataForNewValues.assignmentDataKeySetMap);
  }

  /**
   * Several value keys can share one property id, so this may return fewer ids than there are
   * keys.
   */
  public Set<Long> getDistinctPropertyIds () {

    return assignmentDataKeySetMap.keySet ().stream ()
      .map (AssignmentDataKey::getPropertyId)
      .collect (Collectors.toSet ());
  }

  public boolean isEmpty () {

    return assignmentDataKeySetMap.isEmpty ();
  }

  @Override
  public boolean equals (final Object o) {

    if (this == o) return true;
    if (null == o || getClass () != o.getClass ()) return false;

    final AssignmentData that = (AssignmentData) o;

    return Objects.equals (assignmentDataKeySetMap, that.assignmentDataKeySetMap);
  }

  @Override
  public int hashCode () {

    return Objects.hash (assignmentDataKeySetMap);
  }

  @Override
  public String toString () {

    return "AssignmentData{" +
      "assignmentDataKeySetMap=" + assignmentDataKeySetMap +
      '}';
  }
}
