/*
 * Stream collector that gathers SqlQuery objects into a list and, in the finisher, joins their
 * texts with the delimiter and appends their parameters in the same order, so each placeholder
 * keeps its value after joining.
 */
package com.zaltadex.idc.database.util.sqlquery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

/**
 * Joins queries with a delimiter such as " union all ", concatenating their parameters in the same
 * order. Null queries are skipped; the result is empty when no query is left.
 */
public class SqlQueryJoiningCollector implements Collector<SqlQuery, List<SqlQuery>, Optional<SqlQuery>> {

    private final String delimiter;

    public SqlQueryJoiningCollector(String delimiter) {
        this.delimiter = delimiter;
    }

    @Override
    public Supplier<List<SqlQuery>> supplier() {
        return ArrayList::new;
    }

    @Override
    public BiConsumer<List<SqlQuery>, SqlQuery> accumulator() {
        return (queries, query) -> {
            // Nulls are dropped here, so the finisher never meets one.
            if (query != null) {
                queries.add(query);
            }
        };
    }

    @Override
    public BinaryOperator<List<SqlQuery>> combiner() {
        return (left, right) -> {
            // Appending right after left keeps encounter order when a parallel stream is combined,
            // and the parameter order depends on it.
            left.addAll(right);
            return left;
        };
    }

    @Override
    public Function<List<SqlQuery>, Optional<SqlQuery>> finisher() {
        return queries -> {
            if (queries.isEmpty()) {
                return Optional.empty();
            }
            StringBuilder query = new StringBuilder();
            List<Object> parameters = new ArrayList<>();
            for (SqlQuery sqlQuery : queries) {
                // The delimiter goes only between texts, e.g. "a" and "b" joined with " union all
                // " give "a union all b"; after an empty first text no delimiter is added.
                if (query.length() > 0) {
                    query.append(delimiter);
                }
                query.append(sqlQuery.getQuery());
                Collections.addAll(parameters, sqlQuery.getParameters());
            }
            return Optional.of(new SqlQuery(query.toString(), parameters.toArray()));
        };
    }

    @Override
    public Set<Characteristics> characteristics() {
        // No characteristics: the finisher does real work and order matters, so neither
        // IDENTITY_FINISH nor UNORDERED applies.
        return Collections.emptySet();
    }
}
