/*
 * Immutable, serializable description of one column inside an index: its name and type, its size,
 * scale and size unit, nullability, sort direction, whether it is an included column, and the
 * bytes it occupies. The shorter constructor delegates to the full one, leaving the
 * included-column flag unset. Equality and hashing cover all nine fields, so two columns match
 * only when every attribute matches, which lets them serve as keys in sets and maps.
 */
package com.zaltadex.iwc.data.currentdefs.domain;

import com.zaltadex.ignite.common.database.ColumnType;
import com.zaltadex.ignite.common.database.SizeUnit;

import java.io.Serializable;
import java.util.Objects;

/**
 * Represents a column of an index.
 *
 */
public class IndexColumn implements Serializable {

    /** Serial Version UID */
    private static final long serialVersionUID = -2731614249022577928L;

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

    /** Sorting direction used in the index. */
    private final Boolean ascendingSort;

    /** Flag that specifies if it is included column in index or not. */
    private final Boolean includedColumn;

    /** Storage occupied by index column */
    private final int storageBytes;

    public IndexColumn(final String name, final ColumnType type, final Integer size, final Integer scale,
            final SizeUnit sizeUnit, final boolean nullable, final Boolean ascendingSort, final int storageBytes) {
        // Passes null for includedColumn, so isIncludedColumn returns null (unknown) rather than
        // false, and equals treats such a column as different from one built with an explicit
        // false.
        this(name, type, size, scale, sizeUnit, nullable, ascendingSort, null, storageBytes);
    }

    public IndexColumn(final String name, final ColumnType type, final Integer size, final Integer scale,
            final SizeUnit sizeUnit, final boolean nullable, final Boolean ascendingSort, final Boolean includedColumn,
            final int storageBytes) {
        this.name = name;
        this.type = type;
        this.size = size;
        this.scale = scale;
        this.sizeUnit = sizeUnit;
        this.nullable = nullable;
        this.ascendingSort = ascendingSort;
        this.includedColumn = includedColumn;
        this.storageBytes = storageBytes;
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

    /**
     * Tri-state: true means ascending, false descending, null means no direction was supplied.
     */
    public Boolean isAscendingSort() {
        return ascendingSort;
    }

    /**
     * Turns the tri-state sort flag into display text: true gives "ASC", false gives "DESC", and
     * null gives an empty string, so callers can append the result without their own null check.
     */
    public String getOrdering() {
        // The null test must come first, because the ternary below unboxes the Boolean and would
        // throw a NullPointerException on null.
        if (isAscendingSort() != null) {
            return (isAscendingSort() ? "ASC" : "DESC");
        }
        return "";
    }

    public Boolean isIncludedColumn() {
        return includedColumn;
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

    public int getStorageBytes() {
        return storageBytes;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final IndexColumn that = (IndexColumn) o;
        // The primitives nullable and storageBytes are compared directly, and sizeUnit with ==;
        // the boxed and object fields go through Objects.equals, which treats two nulls as equal
        // and one null as unequal.
        return nullable == that.nullable && Objects.equals(size, that.size) && Objects.equals(scale, that.scale) &&
                sizeUnit == that.sizeUnit && storageBytes == that.storageBytes &&
                Objects.equals(ascendingSort, that.ascendingSort) && Objects.equals(name, that.name) &&
                Objects.equals(type, that.type) && Objects.equals(includedColumn, that.includedColumn);
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares, which keeps the equals/hashCode
        // contract; a field added to one must be added to the other.
        return Objects.hash(name, type, size, scale, sizeUnit, storageBytes, nullable, ascendingSort, includedColumn);
    }

    @Override
    public String toString() {
        return "IndexColumn{" +
            "name='" + name + '\'' +
            ", type=" + type +
            ", size=" + size +
            ", scale=" + scale +
            ", sizeUnit=" + sizeUnit +
            ", storageBytes=" + storageBytes +
            ", nullable=" + nullable +
            ", ascendingSort=" + ascendingSort +
            ", includedColumn=" + includedColumn +
        '}';
    }
}
