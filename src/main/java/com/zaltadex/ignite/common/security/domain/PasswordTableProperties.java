package com.zaltadex.ignite.common.security.domain;

import com.zaltadex.ignite.common.database.ColumnDataType;

import java.util.Objects;

/**
 * A repository table column holding encrypted secrets: the table, its id column and id type, the
 * secret column, and which argument of the annotated read method holds the id (-1 for none).
 * Equal when table, columns and id type are equal.
 */
public class PasswordTableProperties
{
    private final String tableName;
    private final String idColumn;
    private final ColumnDataType idColumnType;
    private final String passwordColumn;
    private final int idArgumentIndex;

    public PasswordTableProperties(String tableName, String idColumn, ColumnDataType idColumnType, String passwordColumn,
        int idArgumentIndex)
    {
        this.tableName = tableName;
        this.idColumn = idColumn;
        this.idColumnType = idColumnType;
        this.passwordColumn = passwordColumn;
        this.idArgumentIndex = idArgumentIndex;
    }

    public String getTableName()
    {
        return tableName;
    }

    public String getIdColumn()
    {
        return idColumn;
    }

    public ColumnDataType getIdColumnType()
    {
        return idColumnType;
    }

    public String getPasswordColumn()
    {
        return passwordColumn;
    }

    public int getIdArgumentIndex()
    {
        return idArgumentIndex;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof PasswordTableProperties))
        {
            return false;
        }
        PasswordTableProperties other = (PasswordTableProperties) obj;
        // idArgumentIndex is left out of equals, so two entries for the same column with different
        // argument indexes count as one in a set or as a map key.
        return Objects.equals(tableName, other.tableName) && Objects.equals(idColumn, other.idColumn)
            && idColumnType == other.idColumnType && Objects.equals(passwordColumn, other.passwordColumn);
    }

    @Override
    public int hashCode()
    {
        // Hashes exactly the fields equals compares, keeping the two consistent.
        return Objects.hash(tableName, idColumn, idColumnType, passwordColumn);
    }

    @Override
    public String toString()
    {
        return tableName + "." + passwordColumn + " (id " + idColumn + ")";
    }
}
