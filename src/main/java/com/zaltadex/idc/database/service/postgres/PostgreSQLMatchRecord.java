/*
 * Carries a full match result, the matched PostgreSQLText and its match type, from the matcher to
 * the statistics collector and the match cache. Equality uses the text's own equality, which looks
 * only at its hash form.
 */
package com.zaltadex.idc.database.service.postgres;

import java.util.Objects;

/**
 * Stores a complete information about the matched query.
 */
public final class PostgreSQLMatchRecord {
    private final PostgreSQLText normalizedSqlText;
    private final PostgreSQLMatchType matchType;

    public PostgreSQLMatchRecord(PostgreSQLText normalizedSqlText, PostgreSQLMatchType matchType) {
        this.normalizedSqlText = normalizedSqlText;
        this.matchType = matchType;
    }

    public PostgreSQLText getNormalizedSqlText() {
        return normalizedSqlText;
    }

    public PostgreSQLMatchType getMatchType() {
        return matchType;
    }

    /**
     * Hashes the hash-form text with String.hashCode, the same way PostgreSQLMatchCacheRecord
     * hashes the text it is given, so the two values can be compared; a null text gives 0 on both
     * sides.
     */
    public int getSqlTextHash() {
        if (normalizedSqlText == null) {
            return 0;
        }

        return normalizedSqlText.getSqlTextForSqlHash().hashCode();
    }

    /**
     * Builds a new record around the same text object and match type; the text instance is shared
     * between both records.
     */
    public static PostgreSQLMatchRecord copy(final PostgreSQLMatchRecord matchRecord) {
        return new PostgreSQLMatchRecord(matchRecord.getNormalizedSqlText(), matchRecord.getMatchType());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        PostgreSQLMatchRecord that = (PostgreSQLMatchRecord) o;
        return Objects.equals(normalizedSqlText, that.normalizedSqlText) && matchType == that.matchType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(normalizedSqlText, matchType);
    }

    @Override
    public String toString() {
        return "PostgreSQLMatchRecord{" + "normalizedSqlText='" + normalizedSqlText + '\'' + ", matchType=" + matchType + '}';
    }
}
