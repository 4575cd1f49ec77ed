package com.telletix.dpa.findsql.collector;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.queries.function.FunctionValues;
import org.apache.lucene.queries.function.ValueSource;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.SimpleCollector;

/**
 * Hands the key and the value of every matching document, read from two value sources, to a
 * consumer. Documents without a key are skipped; without a value source the value is null.
 *
 * @param <K> type of the key values
 */
public class ValuesSourcesCollector<K> extends SimpleCollector {

    private final ValueSource keySource;
    private final ValueSource valueSource;
    private final BiConsumer<K, Object> consumer;
    /**
     * Holds the weights the value sources created, and is passed back to them for every segment.
     */
    private final Map<Object, Object> context;

    private FunctionValues keyValues;
    private FunctionValues values;

    /**
     * @param valueSource may be null, then the consumer gets null values
     */
    public <V> ValuesSourcesCollector(ValueSource keySource, ValueSource valueSource, BiConsumer<K, V> consumer) {
        // This constructor creates no weights, so it suits only sources that need none.
        // Query-based sources go through forSearcher.
        this(keySource, valueSource, consumer, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    private <V> ValuesSourcesCollector(ValueSource keySource, ValueSource valueSource, BiConsumer<K, V> consumer,
            Map<Object, Object> context) {
        this.keySource = keySource;
        this.valueSource = valueSource;
        // The value type is erased, so a value of another type reaches the consumer unchecked.
        this.consumer = (BiConsumer<K, Object>) consumer;
        this.context = context;
    }

    /**
     * A collector whose value sources are prepared for the searcher, as query based sources need.
     */
    private static <K, V> ValuesSourcesCollector<K> forSearcher(IndexSearcher searcher, ValueSource keySource,
            ValueSource valueSource, BiConsumer<K, V> consumer) throws IOException {
        @SuppressWarnings("unchecked")
        Map<Object, Object> context = ValueSource.newContext(searcher);
        keySource.createWeight(context, searcher);
        // Without a value source only the key source needs a weight.
        if (valueSource != null) {
            valueSource.createWeight(context, searcher);
        }
        return new ValuesSourcesCollector<>(keySource, valueSource, consumer, context);
    }

    @Override
    protected void doSetNextReader(LeafReaderContext leafContext) throws IOException {
        keyValues = keySource.getValues(context, leafContext);
        // A null value source leaves values null, and collect then hands null as the value.
        values = valueSource != null ? valueSource.getValues(context, leafContext) : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void collect(int doc) throws IOException {
        Object key = keyValues.objectVal(doc);
        // Documents with no key value are skipped, so they are never counted or grouped.
        if (key != null) {
            consumer.accept((K) key, values != null ? values.objectVal(doc) : null);
        }
    }

    @Override
    public ScoreMode scoreMode() {
        return ScoreMode.COMPLETE_NO_SCORES;
    }

    /**
     * Resolves a key met twice: gets the key, the value collected before and the new one, and
     * returns the value to keep.
     */
    @FunctionalInterface
    public interface DuplicateKeyResolver<K, V> {
        V resolve(K key, V previousValue, V newValue);
    }

    /**
     * @return the value of each key among the matching documents
     */
    public static <K, V> Map<K, V> groupByKeyAndCollectComputedValues(IndexSearcher searcher, Query query,
            ValueSource keySource, ValueSource valueSource, DuplicateKeyResolver<K, V> duplicateKeyResolver)
            throws IOException {
        // A HashMap, so the result has no order.
        Map<K, V> result = new HashMap<>();
        searcher.search(query, forSearcher(searcher, keySource, valueSource, (K key, V value) -> {
            // containsKey also tells apart a key already stored with a null value. With no value
            // source, the second document of a key therefore reaches the resolver with two nulls.
            if (result.containsKey(key)) {
                // If the resolver returns null, the key stays in the map with a null value.
                result.put(key, duplicateKeyResolver.resolve(key, result.get(key), value));
            } else {
                result.put(key, value);
            }
        }));
        return result;
    }

    /**
     * @return one group per key among the matching documents, made by the factory and fed with the
     * value of each document of the key
     */
    public static <K, V, G> Map<K, G> groupByKeyAndCollectComputeGroups(IndexSearcher searcher, Query query,
            ValueSource keySource, ValueSource valueSource, Function<K, G> groupFactory, BiConsumer<G, V> accumulator)
            throws IOException {
        Map<K, G> result = new HashMap<>();
        // A group is created when the first document of its key is met. The accumulator then gets
        // every value of the key, including null values.
        searcher.search(query, forSearcher(searcher, keySource, valueSource,
            (K key, V value) -> accumulator.accept(result.computeIfAbsent(key, groupFactory), value)));
        return result;
    }

    /**
     * @return the distinct values of the source among the matching documents
     */
    public static Set<Object> collectUnique(IndexSearcher searcher, Query query, ValueSource valueSource)
            throws IOException {
        Set<Object> result = new HashSet<>();
        // The source is used as the key source, so documents without a value are skipped and each
        // distinct value is added once.
        searcher.search(query, forSearcher(searcher, valueSource, null, (Object key, Object value) -> result.add(key)));
        return result;
    }
}
