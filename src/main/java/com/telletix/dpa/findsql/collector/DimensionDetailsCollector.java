/*
 * Runs a Lucene query and, for each matching document, has every given mapper read its field and
 * pass the value to its consumer. The static entry point builds one value-source context, creates
 * each mapper's weight in it before searching, then per segment each mapper fetches its values
 * from that context, and per hit the mappers run in the order given.
 */
package com.telletix.dpa.findsql.collector;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.queries.function.ValueSource;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.SimpleCollector;

/**
 * Feeds the dimension fields of every matching document of the dimension index to their mappers.
 */
public final class DimensionDetailsCollector extends SimpleCollector {

    private final Map<Object, Object> context;
    private final List<DocValueFieldMapper<Long>> mappers;

    private DimensionDetailsCollector(Map<Object, Object> context, List<DocValueFieldMapper<Long>> mappers) {
        this.context = context;
        this.mappers = mappers;
    }

    /**
     * Collects nothing when there is no searcher (no index yet).
     */
    @SafeVarargs
    public static void collectComputeGroups(IndexSearcher searcher, Query query, DocValueFieldMapper<Long>... mappers)
            throws IOException {
        if (searcher == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        Map<Object, Object> context = ValueSource.newContext(searcher);
        // Weights are created on the same context before any getValues call, since a value source
        // may look up in the context what it stored here.
        for (DocValueFieldMapper<Long> mapper : mappers) {
            mapper.getValueSource().createWeight(context, searcher);
        }
        // List.of copies the varargs array and rejects a null mapper.
        searcher.search(query, new DimensionDetailsCollector(context, List.of(mappers)));
    }

    @Override
    protected void doSetNextReader(LeafReaderContext leafContext) throws IOException {
        for (DocValueFieldMapper<Long> mapper : mappers) {
            mapper.setNextReader(context, leafContext);
        }
    }

    @Override
    public void collect(int doc) throws IOException {
        for (DocValueFieldMapper<Long> mapper : mappers) {
            mapper.map(doc);
        }
    }

    @Override
    public ScoreMode scoreMode() {
        // No scores are needed, so Lucene can skip computing them.
        return ScoreMode.COMPLETE_NO_SCORES;
    }
}
