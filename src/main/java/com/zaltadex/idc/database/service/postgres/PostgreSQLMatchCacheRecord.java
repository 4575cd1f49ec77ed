/*
 * Holds a compact cache value for one earlier match result: the match type plus the String hash of
 * the matched text, so a later result can be compared without keeping the text. Equality and
 * hashing use both fields. A null text is stored as hash 0, the same value PostgreSQLMatchRecord
 * reports for a null normalized text.
 */
package com.zaltadex.idc.database.service.postgres;

import java.util.Objects;

/**
 * Stores the minimum possible information about a previously matched query as cache value. 
 */
public class PostgreSQLMatchCacheRecord {

    private final PostgreSQLMatchType matchType;
    private final int matchedSqlHash;

    public PostgreSQLMatchCacheRecord(final PostgreSQLMatchType matchType, final String normalizedSqlText) {
	this.matchType = matchType;

	if (normalizedSqlText == null) {
	    this.matchedSqlHash = 0;
	} else {
	    this.matchedSqlHash = normalizedSqlText.hashCode();
	}
    }

    public PostgreSQLMatchType getMatchType() {
        return matchType;
    }

    public int getMatchedSqlHash() {
        return matchedSqlHash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        PostgreSQLMatchCacheRecord postgreSQLMatchCacheRecord = (PostgreSQLMatchCacheRecord) o;
        return matchedSqlHash == postgreSQLMatchCacheRecord.matchedSqlHash
                && matchType == postgreSQLMatchCacheRecord.matchType;
    }

    @Override
    public int hashCode() {
	return Objects.hash(matchType, matchedSqlHash);
    }
}
