package com.zaltadex.iwc.data.currentdefs.domain;

import java.io.Serializable;
import java.util.Objects;

/**
 * Domain object for the fragmentation of an index.
 *
 */
public class IndexFragmentation implements Serializable {

    /** Serial Version UID. */
    private static final long serialVersionUID = 8579679011047633857L;

    /** Name of the index. */
    private final String indexName;

    /** Index fragmentation. */
    private final Double fragmentation;

    /**
     * Creates the domain object {@link IndexFragmentation}.
     *
     * @param indexName       the index name
     * @param fragmentation   the index fragmentation
     */
    public IndexFragmentation(final String indexName, final Double fragmentation) {
        this.indexName = indexName;
        this.fragmentation = fragmentation;
    }

    /**
     * @return the index name.
     */
    public String getIndexName() {
        return indexName;
    }

    /**
     * @return the index fragmentation.
     */
    public Double getFragmentation() {
        return fragmentation;
    }

    /**
     * Uses instanceof, so a subclass may compare equal to this class, unlike the getClass check in
     * the sibling domain classes.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IndexFragmentation)) {
            return false;
        }
        final IndexFragmentation that = (IndexFragmentation) o;
        // Objects.equals lets a null name or null fragmentation compare equal to another null.
        return Objects.equals(indexName, that.indexName) && Objects.equals(fragmentation, that.fragmentation);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals, so equal objects share a hash.
        return Objects.hash(indexName, fragmentation);
    }

    @Override
    public String toString() {
        return "IndexFragmentation{" +
                "indexName='" + indexName + '\'' +
                ", fragmentation=" + fragmentation +
                '}';
    }
}
