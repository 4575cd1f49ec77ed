/*
 * Holds a list of DataResult groups and turns them into a new DataResults of another point type.
 * toResult calls toResultList, which collects toResultStream, which runs each group's own
 * DataResult.toResult with the same mapper. Each new group keeps its original metadata, and the
 * groups stay in their original order.
 */
package com.zaltadex.iwc.data.services;

import com.zaltadex.iwc.data.services.metadata.Metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DataResults<I extends Serializable> implements Serializable {

    private static final long serialVersionUID = 3323145516274396241L;

    /**
     * The constructor stores this list as given, so addResult changes the caller's list too.
     */
    private final List<DataResult<I>> results;

    public DataResults() {
        this(new ArrayList<>());
    }

    public DataResults(final List<DataResult<I>> results) {
        this.results = results;
    }

    public void addResult(final DataResult<I> result) {
        this.results.add(result);
    }

    /**
     * Wraps the immutable Collections.emptyList, so calling addResult on the returned object
     * throws UnsupportedOperationException.
     */
    public static DataResults emptyResults() {
        return new DataResults(Collections.emptyList());
    }

    private <O extends Serializable> Stream<DataResult<O>> toResultStream(final BiFunction<Metadata, I, Optional<O>>
                                                                                   mapper) {
        return this.results.stream().map(result -> result.toResult(mapper));
    }

    private <O extends Serializable> List<DataResult<O>> toResultList(final BiFunction<Metadata, I, Optional<O>>
                                                                              mapper) {
        return toResultStream(mapper).collect(Collectors.toList());
    }

    /**
     * Groups are never removed, even when every point in a group is filtered out. For example,
     * groups of 3 and 2 points, with the mapper returning empty for one point of the first group,
     * give groups of 2 and 2.
     */
    public <O extends Serializable> DataResults<O> toResult(final BiFunction<Metadata, I, Optional<O>> mapper) {
        return new DataResults<O>(toResultList(mapper));
    }

    /**
     * Checks if is empty.
     *
     * @return true, if is empty
     */
    public boolean isEmpty() {
        // Null is only possible when the list constructor was given null.
        return results == null || results.isEmpty();
    }

    /**
     * Gets the result sets.
     *
     * @return the result sets
     */
    public List<DataResult<I>> getResults() {
        return results;
    }

}
