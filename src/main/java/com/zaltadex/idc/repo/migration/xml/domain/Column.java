package com.zaltadex.idc.repo.migration.xml.domain;

/**
 * A column of a migration change, as read from the patch XML: name, type (translated per
 * repository type), size (0 for none), default value, whether it allows nulls, whether it is part
 * of the primary key, and the prefix length to use when it is indexed (0 for the whole column).
 */
public class Column {
    /**
     * Plain bean filled from the XML. Setters do no checks, so a negative size or a null name is
     * kept as given.
     */
    private String name;
    private String type;
    private int size;
    private String defaultValue;
    /**
     * Columns allow nulls unless the XML says otherwise.
     */
    private boolean nullable = true;
    /**
     * Not kept in step with any PrimaryKeyConstraint: setting it does not add the column to one.
     */
    private boolean primaryKey;
    private int indexColumnSize;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    public int getIndexColumnSize() {
        return indexColumnSize;
    }

    public void setIndexColumnSize(int indexColumnSize) {
        this.indexColumnSize = indexColumnSize;
    }

    @Override
    public String toString() {
        return "Column [name=" + name + ", type=" + type + ", size=" + size + ", defaultValue=" + defaultValue
                + ", nullable=" + nullable + ", primaryKey=" + primaryKey + ", indexColumnSize=" + indexColumnSize + "]";
    }
}
