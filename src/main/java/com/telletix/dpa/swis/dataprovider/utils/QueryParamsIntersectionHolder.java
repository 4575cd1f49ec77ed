package com.telletix.dpa.swis.dataprovider.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Container for single query params, which can hold set of specified elements that are relevant for all query params conditions
 * @param <E> - set item type
 */
public class QueryParamsIntersectionHolder<E> {

  private Set<E> items;

  public Set<E> getItems() {
    // Returns an immutable copy; an empty set here can mean either that nothing was added yet or
    // that the intersection is empty.
    return items == null ? Set.of() : Set.copyOf(items);
  }

  public boolean addItem(E item) {
    return item != null && addItems(Set.of(item));
  }

  /**
   * The first collection seeds the set, and each later one narrows it to the intersection; null is
   * ignored and returns false.
   */
  public boolean addItems(Collection<E> items) {
    if (items == null) {
      return false;
    }
    if (this.items == null) {
      this.items = new HashSet<>(items);
    } else {
      Set<E> newSet;
      if (items instanceof Set) {
        newSet = (Set<E>) items;
      } else {
        newSet = Set.copyOf(items);
      }
      this.items.retainAll(newSet);
    }
    return true;
  }
}
