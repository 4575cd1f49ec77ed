/*
 * Holds a primary key's name and its columns in key order; contains and removeColumn find a column
 * by name, ignoring case, through one private search, while addColumn appends without any check.
 */
package com.zaltadex.idc.repo.migration.xml.domain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A primary key: its constraint name (null when unnamed) and its columns in key order. Columns are
 * matched by name, case ignored.
 */
public class PrimaryKeyConstraint {
    private String name;
    private final List<Column> columns = new ArrayList<>();

    public PrimaryKeyConstraint() {
    }

    public PrimaryKeyConstraint(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Adding a column whose name is already present lists it twice, and removeColumn then drops
     * only the first match.
     */
    public void addColumn(Column column) {
        columns.add(column);
    }

    public boolean contains(Column column) {
        return indexOf(column) >= 0;
    }

    public void removeColumn(Column column) {
        int index = indexOf(column);
        if (index >= 0) {
            columns.remove(index);
        }
    }

    public int size() {
        return columns.size();
    }

    /**
     * The column names in key order separated by commas, e.g. "ID,D".
     */
    public String getColumnNames() {
        StringBuilder names = new StringBuilder();
        for (Iterator<Column> i = columns.iterator(); i.hasNext();) {
            names.append(i.next().getName());
            // The comma goes only between names, so a single column "ID" gives "ID" and a key
            // without columns gives an empty string.
            if (i.hasNext()) {
                names.append(',');
            }
        }
        return names.toString();
    }

    private int indexOf(Column column) {
        // A null column, or one without a name, matches nothing, so contains returns false and
        // removeColumn does nothing.
        if (column != null && column.getName() != null) {
            for (int i = 0; i < columns.size(); i++) {
                if (column.getName().equalsIgnoreCase(columns.get(i).getName())) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return "PrimaryKeyConstraint [name=" + name + ", columns=" + getColumnNames() + "]";
    }
}
