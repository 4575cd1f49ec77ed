package com.zaltadex.iwc.data.currentdefs.domain;

import java.io.Serializable;

/**
 * Indicates whether there are any best practice violations with regard to the table represented by the current
 * definitions.
 *
 */
public class BestPractices implements Serializable {

    /** Serial Version UID */
    private static final long serialVersionUID = 326597635698746623L;

    /** Whether the table has a primary key defined. */
    private final Boolean primaryKeyDefined;

    /** Whether the table has indexes defined. */
    private final Boolean indexesDefined;

    /** Whether the foreign keys are indexed. */
    private final Boolean foreignKeysIndexed;

    /** Whether there are no overlapping indexes. */
    private final Boolean noOverlappingIndexes;

    /** Whether there is no wide index. */
    private final Boolean noWideIndex;

    /**
     * Each flag is a nullable Boolean and is stored as given, so null survives to the getters;
     * callers must treat null as distinct from true or false.
     */
    public BestPractices(final Boolean primaryKeyDefined, final Boolean indexesDefined,
                         final Boolean foreignKeysIndexed, final Boolean noOverlappingIndexes, final Boolean noWideIndex) {
        this.primaryKeyDefined = primaryKeyDefined;
        this.indexesDefined = indexesDefined;
        this.foreignKeysIndexed = foreignKeysIndexed;
        this.noOverlappingIndexes = noOverlappingIndexes;
        this.noWideIndex = noWideIndex;
    }

    /**
     * Returns the boxed value, so unboxing it in a condition throws when the flag was never set.
     */
    public Boolean getPrimaryKeyDefined() {
        return primaryKeyDefined;
    }

    public Boolean getIndexesDefined() {
        return indexesDefined;
    }

    public Boolean getForeignKeysIndexed() {
        return foreignKeysIndexed;
    }

    public Boolean getNoOverlappingIndexes() {
        return noOverlappingIndexes;
    }

    public Boolean getNoWideIndex() {
        return noWideIndex;
    }
}
