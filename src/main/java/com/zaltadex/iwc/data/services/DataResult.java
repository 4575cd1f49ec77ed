package com.zaltadex.iwc.data.services;

import com.zaltadex.iwc.data.services.metadata.Metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * A dataset together with optional metadata describing it.
 *
 * @param <T> the type of the dataset elements
 */
public class DataResult<T extends Serializable> implements Serializable {

    private static final long serialVersionUID = -424303675393293681L;
    private final Metadata metadata;
    /**
     * Not final, so setDataset can replace the list after construction; it may be null, which
     * isEmpty and size accept but the mapping methods do not.
     */
    private List<T> dataset;

    /**
     * Instantiates a new data result.
     *
     * @param metadata the metadata
     * @param dataset  the dataset
     */
    public DataResult(final Metadata metadata, final List<T> dataset) {
        // The list is kept as given, not copied, so later changes by the caller show through this
        // result.
        this.metadata = metadata;
        this.dataset = dataset;
    }

    /**
     * Instantiates a new data result with empty meta data information
     *
     * @param dataset the dataset
     */
    public DataResult(final List<T> dataset) {
        // Metadata is null here, so getMetadata and every mapper must cope with a null first
        // argument.
        this(null, dataset);
    }

    /**
     * Instantiates a new empty data result.
     */
    public DataResult() {
        this(new ArrayList<>());
    }

    /**
     * Translate each result point to a different result point type.
     *
     * @param <O>    the generic type of the new result object
     * @param mapper the mapper Function to use to translate each point
     * @return the result
     */
    public <O extends Serializable> DataResult<O> toResult(final BiFunction<Metadata, T, Optional<O>> mapper) {
        // Points whose mapper returns an empty Optional are dropped, so the new result can be
        // shorter than this one; metadata carries over unchanged.
        return new DataResult<>(this.metadata,
                dataset.stream().map(result -> mapper.apply(metadata, result))
                        .filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList()));
    }

    /**
     * Translate each result point to a different dataset point type.
     *
     * @param <O>    the generic type of the new dataset object
     * @param mapper the mapper that does the translating
     * @return the list
     */
    public <O> List<O> toDataSet(final BiFunction<Metadata, T, Optional<O>> mapper) {
        // Same filtering as toResult, but the metadata is discarded and only the mapped points are
        // returned.
        return dataset.stream().map(result -> mapper.apply(metadata, result))
                .filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());
    }

    /**
     * Splits the dataset into groups by the classifier; each group gets fresh metadata from the supplier
     * and is then passed through the result mapper.
     */
    public <K> DataResults<T> groupBy(final Function<T, K> classifier, final Supplier<Metadata> metadataSupplier,
                                      final BiFunction<K, DataResult<T>, DataResult<T>> resultMapper) {
        // groupingBy throws if the classifier returns null for any point.
        final Map<K, List<T>> group = this.dataset.stream().collect(Collectors.groupingBy(classifier));

        // Group order follows the HashMap produced by groupingBy, so the order of the returned
        // results is not fixed. metadataSupplier is called once per group, and the mapper's return
        // value, not the grouped result, is what gets stored.
        return new DataResults<T>(group.entrySet().stream().map(entry ->
                resultMapper.apply(entry.getKey(),
                        new DataResult<T>(
                                metadataSupplier.get(), entry.getValue())))
                .collect(Collectors.toList()));

    }

    /**
     * Gets the metadata.
     *
     * @return the metadata
     */
    public Metadata getMetadata() {
        return metadata;
    }

    /**
     * Gets the dataset.
     *
     * @return the dataset
     */
    public List<T> getDataset() {
        return dataset;
    }

    /**
     * Returns this so calls can chain; the previous list is replaced, not merged.
     */
    public DataResult<T> setDataset(List<T> dataset) {
        this.dataset = dataset;
        return this;
    }

    /**
     * Checks if is empty.
     *
     * @return true, if is empty
     */
    public boolean isEmpty() {
        // Null and an empty list both count as empty.
        return dataset == null || dataset.isEmpty();
    }

    /**
     * Size of this result set.
     *
     * @return the int
     */
    public int size() {
        return dataset == null ? 0 : dataset.size();
    }
}
