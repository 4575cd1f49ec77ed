package com.zaltadex.idc.database.util.sqlquery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Builds an insert or update of one table from the columns given a value; a column whose value is
 * null is left out, so an update keeps its stored value. Nothing is built when no column is left.
 */
public class OptionalQueryBuilder {

    private final String tableName;
    private final List<String> columns = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    public OptionalQueryBuilder(String tableName) {
        this.tableName = tableName;
    }

    public static OptionalQueryBuilder forTable(String tableName) {
        return new OptionalQueryBuilder(tableName);
    }

    /**
     * A null value drops the column together with its value, so columns and values stay the same
     * length and in step. Adding the same column twice is not checked and lists it twice.
     */
    public OptionalQueryBuilder addColumn(String column, Object value) {
        if (value != null) {
            columns.add(column);
            values.add(value);
        }
        return this;
    }

    /**
     * {@code insert into T (A, B) values (?, ?)}
     */
    public Optional<SqlQuery> buildInsert() {
        if (columns.isEmpty()) {
            return Optional.empty();
        }
        String query = "insert into " + tableName + " (" + String.join(", ", columns) + ") values ("
                + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
        return Optional.of(new SqlQuery(query, values.toArray()));
    }

    /**
     * {@code update T set A = ?, B = ? <whereClause>}, the where clause's values following the
     * column values.
     */
    public Optional<SqlQuery> buildUpdate(String whereClause, Object... whereParameters) {
        if (columns.isEmpty()) {
            return Optional.empty();
        }
        // String.join puts " = ?, " only between columns, so the last one's " = ? " is added here.
        // For columns A and B this gives "update T set A = ?, B = ? " followed by the where clause
        // exactly as given, so the clause carries its own keyword.
        String query = "update " + tableName + " set " + String.join(" = ?, ", columns) + " = ? " + whereClause;
        List<Object> parameters = new ArrayList<>(values);
        // Column values come first because their placeholders come first in the text.
        if (whereParameters != null) {
            Collections.addAll(parameters, whereParameters);
        }
        return Optional.of(new SqlQuery(query, parameters.toArray()));
    }
}
