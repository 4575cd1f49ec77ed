package com.zaltadex.iwc.data.currentdefs.domain;

import java.io.Serializable;

/**
 * Contains information about whether a table column is a key column (primary or foreign key column).
 *
 */
public class TableColumnKeyInfo implements Serializable {

    /** Serial Version UID. */
    private static final long serialVersionUID = -8523904312038778764L;

    /** Whether the column is part of a primary key. */
    private final boolean primaryKey;

    /** Whether the column is part of a foreign key. */
    private final boolean foreignKey;

    /**
     * A column may be both primary and foreign key at once; the two flags are independent.
     */
    public TableColumnKeyInfo(final boolean primaryKey, final boolean foreignKey) {
        this.primaryKey = primaryKey;
        this.foreignKey = foreignKey;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public boolean isForeignKey() {
        return foreignKey;
    }
}
