/*
 * Pairs a SQL string with its placeholder values; both are fixed at construction, and the getter
 * returns the stored array itself rather than a copy.
 */
package com.zaltadex.idc.database.util.sqlquery;

import java.util.Arrays;

/**
 * SQL text together with the values of its '?' placeholders, in placeholder order.
 */
public class SqlQuery {

    private final String query;
    private final Object[] parameters;

    public SqlQuery(String query, Object... parameters) {
        this.query = query;
        // A null array becomes an empty one, so getParameters never returns null.
        this.parameters = parameters != null ? parameters : new Object[0];
    }

    public String getQuery() {
        return query;
    }

    public Object[] getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return "SqlQuery{query='" + query + "', parameters=" + Arrays.toString(parameters) + '}';
    }
}
