/*
 * Wraps a list as an Iterable that visits it from last to first: each iterator drives a
 * ListIterator backward, so for-each loops run in reverse and remove deletes the element just
 * returned from the list.
 */
package com.zaltadex.ignite.common.utils;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Walks a list from its last element to its first, without copying it.
 */
public class ReversedListIterator<T> implements Iterable<T> {
    private final List<T> list;

    private ReversedListIterator(List<T> list) {
        this.list = list;
    }

    public static <T> ReversedListIterator<T> reversed(List<T> list) {
        return new ReversedListIterator<>(list);
    }

    @Override
    public Iterator<T> iterator() {
        // Index size places the cursor after the last element, so an empty list ends at once.
        final ListIterator<T> listIterator = list.listIterator(list.size());
        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                return listIterator.hasPrevious();
            }

            @Override
            public T next() {
                return listIterator.previous();
            }

            @Override
            public void remove() {
                listIterator.remove();
            }
        };
    }
}
