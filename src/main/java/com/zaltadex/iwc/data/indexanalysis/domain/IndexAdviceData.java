/*
 * Immutable fact backing a table advice, built only through four static factories, each fixing the
 * Type and the count; only the occurrences factory also sets a duration.
 */
package com.zaltadex.iwc.data.indexanalysis.domain;

import java.util.Objects;

public final class IndexAdviceData {

    /**
     * Each kind carries a fixed number from 1 to 4, which getTypeValue exposes instead of the enum
     * itself.
     */
    public enum Type {
        INEFFICIENT_QUERY(1),
        INDEX_RECOMMENDATIONS(2),
        OCCURRENCES(3),
        INEFFICIENT_STEP(4);

        private final int typeValue;

        Type(final int typeValue) {
            this.typeValue = typeValue;
        }

        public int getTypeValue() {
            return typeValue;
        }
    }

    private final Type adviceType;
    private int count;
    /**
     * Left at 0 by every factory except createOccurrencesData.
     */
    private int duration;

    /**
     * Private, so the factories are the only way to build one; fields are set right after
     * construction and, with no setters, never change afterwards.
     */
    private IndexAdviceData(final Type adviceType) {
        this.adviceType = adviceType;
    }

    public static IndexAdviceData createIndexRecommendationsData(final int count) {
        final IndexAdviceData indexAdviceData = new IndexAdviceData(Type.INDEX_RECOMMENDATIONS);
        indexAdviceData.count = count;
        return indexAdviceData;
    }

    public static IndexAdviceData createInefficientQueryData(final int count) {
        final IndexAdviceData indexAdviceData = new IndexAdviceData(Type.INEFFICIENT_QUERY);
        indexAdviceData.count = count;
        return indexAdviceData;
    }

    /**
     * For example, createOccurrencesData(5, 120) gives type value 3, count 5 and duration 120.
     */
    public static IndexAdviceData createOccurrencesData(final int count, final int duration) {
        final IndexAdviceData indexAdviceData = new IndexAdviceData(Type.OCCURRENCES);
        indexAdviceData.count = count;
        indexAdviceData.duration = duration;
        return indexAdviceData;
    }

    public static IndexAdviceData createInefficientStepsData(final int count) {
        final IndexAdviceData indexAdviceData = new IndexAdviceData(Type.INEFFICIENT_STEP);
        indexAdviceData.count = count;
        return indexAdviceData;
    }

    public int getCount() {
        return count;
    }

    public int getDuration() {
        return duration;
    }

    public int getTypeValue() {
        return adviceType.getTypeValue();
    }

    /**
     * Equality compares type, count and duration, so two INEFFICIENT_QUERY entries with count 4
     * are equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final IndexAdviceData that = (IndexAdviceData) o;
        return count == that.count && duration == that.duration && adviceType == that.adviceType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(adviceType, count, duration);
    }

}
