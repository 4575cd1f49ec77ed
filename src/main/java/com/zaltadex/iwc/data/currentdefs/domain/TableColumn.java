/*
 * Immutable, serializable description of one table column: name and type, size, scale and size
 * unit, nullability, default value, and an optional count of distinct values. The shorter
 * constructor delegates to the full one with no distinct-value count. Equality and hashing use all
 * eight fields, so a column carrying a statistic never equals the same column without one.
 */
package com.zaltadex.iwc.data.currentdefs.domain;

import com.zaltadex.ignite.common.database.ColumnType;
import com.zaltadex.ignite.common.database.SizeUnit;

import java.io.Serializable;
import java.util.Objects;

/**
 * Represents a column of a table.
 *
 */
public class TableColumn implements Serializable {

    /** Serial Version UID. */
    private static final long serialVersionUID = -3646118345685116525L;

    /** Name of the column. */
    private final String name;

    /** Type of the column. */
    private final ColumnType type;

    /** Size of the column. */
    private final Integer size;

    /** Scale of the column. */
    private final Integer scale;

    /** Size unit of the column. */
    private final SizeUnit sizeUnit;

    /** Whether the column allows {@code null} values or not. */
    private final boolean nullable;

    /** Default value of the column. */
    private final String defaultValue;

    /** Statistic how many distinct values exist. */
    private final Long distinctValues;

    public TableColumn(final String name, final ColumnType type, final Integer size, final Integer scale,
            final SizeUnit sizeUnit, final boolean nullable, final String defaultValue) {
        // Leaves distinctValues null, meaning no statistic is known, as distinct from a known
        // count of zero.
        this(name, type, size, scale, sizeUnit, nullable, defaultValue, null);
    }

    public TableColumn(final String name, final ColumnType type, final Integer size, final Integer scale,
            final SizeUnit sizeUnit, final boolean nullable, final String defaultValue, final Long distinctValues) {
        this.name = name;
        this.type = type;
        this.size = size;
        this.scale = scale;
        this.sizeUnit = sizeUnit;
        this.nullable = nullable;
        this.defaultValue = defaultValue;
        this.distinctValues = distinctValues;
    }

    public String getName() {
        return name;
    }

    public ColumnType getType() {
        return type;
    }

    public boolean isNullable() {
        return nullable;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public Integer getSize() {
        return size;
    }

    public Integer getScale() {
        return scale;
    }

    public SizeUnit getSizeUnit() {
        return sizeUnit;
    }

    public Long getDistinctValues() {
        return distinctValues;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final TableColumn that = (TableColumn) o;
        // nullable is compared as a primitive and sizeUnit with ==; every other field uses
        // Objects.equals, so two null default values or two null distinct counts count as equal.
        return nullable == that.nullable && Objects.equals(name, that.name) && Objects.equals(type, that.type) &&
               Objects.equals(size, that.size) && sizeUnit == that.sizeUnit && Objects.equals(scale, that.scale) &&
               Objects.equals(defaultValue, that.defaultValue) && Objects.equals(distinctValues, that.distinctValues);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares; keep both lists in step when adding a
        // field.
        return Objects.hash(name, type, size, scale, sizeUnit, nullable, defaultValue, distinctValues);
    }

    @Override
    public String toString() {
        // The default value is wrapped in quotes, so an empty default prints as '' while a missing
        // one prints as 'null'.
        return "TableColumn{" +
            "name='" + name + '\'' +
            ", type=" + type +
            ", size=" + size +
            ", scale=" + scale +
            ", sizeUnit=" + sizeUnit +
            ", nullable=" + nullable +
            ", defaultValue='" + defaultValue + '\'' +
            ", distinctValues=" + distinctValues +
        '}';
    }
}
