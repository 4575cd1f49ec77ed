package com.telletix.dpa.findsql.collector;

import java.io.IOException;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.queries.function.FunctionValues;
import org.apache.lucene.queries.function.ValueSource;

/**
 * Reads one field of each collected document and hands its value (null when the document has
 * none) to a consumer.
 *
 * @param <T> type of the field values
 */
public class DocValueFieldMapper<T> {

    private final ValueSource valueSource;
    private final Consumer<T> consumer;
    /**
     * Holds the values of the current segment; it is null until setNextReader is first called.
     */
    private FunctionValues values;

    public DocValueFieldMapper(ValueSource valueSource, Consumer<T> consumer) {
        this.valueSource = valueSource;
        this.consumer = consumer;
    }

    ValueSource getValueSource() {
        return valueSource;
    }

    /**
     * Must be called for each segment before map, because doc ids are relative to the segment.
     */
    void setNextReader(Map<Object, Object> context, LeafReaderContext leafContext) throws IOException {
        values = valueSource.getValues(context, leafContext);
    }

    @SuppressWarnings("unchecked")
    void map(int doc) throws IOException {
        // The cast to T is unchecked. A field of another type fails only where the consumer uses
        // the value.
        consumer.accept((T) values.objectVal(doc));
    }
}
