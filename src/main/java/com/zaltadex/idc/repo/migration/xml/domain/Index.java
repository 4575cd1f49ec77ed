/*
 * Mutable holder for one index entry: a name, a column name, a uniqueness flag and a prefix
 * length, with setters that return the instance so calls can be chained.
 */
package com.zaltadex.idc.repo.migration.xml.domain;

public class Index {
    private String indexName;
    private String columnName;
    private boolean nonUnique;
    private int indexPrefix;

    public Index() {}

    /**
     * Copies every field of the given index, so the two instances can then be changed
     * independently; passing null throws NullPointerException.
     */
    public Index(Index index) {
        indexName = index.indexName;
        columnName = index.columnName;
        nonUnique = index.nonUnique;
        indexPrefix = index.indexPrefix;
    }

    public String getIndexName() {
        return indexName;
    }

    public Index setIndexName(String indexName) {
        this.indexName = indexName;
        return this;
    }

    public String getColumName() {
        return columnName;
    }

    public Index setColumName(String columnName) {
        this.columnName = columnName;
        return this;
    }

    /**
     * The flag is stored inverted, so a new instance has nonUnique false and reports unique until
     * setNonUnique(true) is called.
     */
    public boolean isUnique() {
        return !nonUnique;
    }

    public Index setNonUnique(boolean nonUnique) {
        this.nonUnique = nonUnique;
        return this;
    }

    public int getIndexPrefix() {
        return indexPrefix;
    }

    public Index setIndexPrefix(int indexPrefix) {
        this.indexPrefix = indexPrefix;
        return this;
    }
}
