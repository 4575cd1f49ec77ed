/*
 * Lets through an index recommendation only the first time its DDL is seen by this instance,
 * treating two recommendations as duplicates when their DDL hash codes match.
 */
package com.zaltadex.iwc.data.indexanalysis.utils;

import com.zaltadex.iwc.data.indexanalysis.domain.IndexRecommendation;

import java.util.HashSet;
import java.util.Set;

public class IndexRecommendationDeduplicateFilter {

    private final Set<Integer> hashes = new HashSet<Integer>();

    /**
     * Returns true and records the hash on first sight; any later call with the same hash returns
     * false.
     */
    public boolean deduplicate(IndexRecommendation indexRecommendation) {

        int deduplicationHash = getDeduplicationHash(indexRecommendation);
        if (hashes.contains(deduplicationHash)) {
            return false;
        }
        hashes.add(deduplicationHash);
        return true;
    }

    private int getDeduplicationHash(IndexRecommendation indexRecommendation) {
        // A null DDL hashes to 0, so every recommendation without DDL after the first is rejected.
        return indexRecommendation.getDdl() == null ? 0 : indexRecommendation.getDdl().hashCode();
    }
}
