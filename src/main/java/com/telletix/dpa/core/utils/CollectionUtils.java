/*
 * Holds a static helper that cuts a list into consecutive chunks of a fixed size.
 */
package com.telletix.dpa.core.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static <T> List<List<T>> splitListIntoSublists(final List<T> listToSplit, final int bucketSize) {
        if (listToSplit == null) {
            return null;
        }

        // A non-positive bucket size or empty input gives one sublist copying the whole list.
        if (bucketSize <= 0 || listToSplit.isEmpty()) {
            return List.of(List.copyOf(listToSplit));
        }

        // Index i lands in group i / bucketSize, so five items with size 2 form groups of 2, 2 and
        // 1.
        return new ArrayList<>(IntStream.range(0, listToSplit.size())
            .boxed()
            .collect(
                Collectors.groupingBy(
                    i -> i / bucketSize,
                    Collectors.mapping(listToSplit::get, Collectors.toList())
                )
            ).values());
    }
}
