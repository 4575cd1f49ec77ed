package com.zaltadex.idc.database.util.sqlquery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Builds a {@link SqlQuery} from fragments, collecting the placeholder values in the order the
 * fragments are appended.
 */
public class SqlQueryBuilder {

    private final StringBuilder query = new StringBuilder();
    private final List<Object> parameters = new ArrayList<>();

    /**
     * Appends text only. Any '?' in it gets no value here, so its values have to be added through
     * the other overload or the placeholder and value counts go out of step.
     */
    public SqlQueryBuilder appendQuery(String fragment) {
        query.append(fragment);
        return this;
    }

    /**
     * Appends the prefix (e.g. a separator such as " or ") and then the fragment, whose
     * placeholder values are given in order.
     */
    public SqlQueryBuilder appendQuery(String fragment, String prefix, Collection<?> fragmentParameters) {
        // A null prefix or null parameter collection is skipped, so the first fragment can be
        // appended with no separator.
        if (prefix != null) {
            query.append(prefix);
        }
        query.append(fragment);
        if (fragmentParameters != null) {
            parameters.addAll(fragmentParameters);
        }
        return this;
    }

    /**
     * Empty when nothing was appended.
     */
    public Optional<SqlQuery> build() {
        // Only appended text counts; parameters alone never make a query.
        if (query.length() == 0) {
            return Optional.empty();
        }
        return Optional.of(new SqlQuery(query.toString(), parameters.toArray()));
    }
}
