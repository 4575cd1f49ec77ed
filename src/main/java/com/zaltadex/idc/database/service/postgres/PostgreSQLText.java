/*
 * Pairs a query text used for hashing and matching with a display form of the same query; the
 * one-argument constructor uses one string for both. Equality and hash code depend only on the
 * hashing form, so two instances that differ only in display text are equal and collapse to one
 * entry in sets and map keys.
 */
package com.zaltadex.idc.database.service.postgres;

import java.io.Serializable;
import java.util.Objects;

public class PostgreSQLText implements Serializable {

    private final String sqlTextForSqlHash;
    private final String sqlTextUserFriendly;

    public PostgreSQLText(String sqlTextForSqlHash, String sqlTextUserFriendly) {
        this.sqlTextForSqlHash = sqlTextForSqlHash;
        this.sqlTextUserFriendly = sqlTextUserFriendly;
    }

    public PostgreSQLText(String sqlText) {
        this(sqlText, sqlText);
    }

    public String getSqlTextForSqlHash() {
        return sqlTextForSqlHash;
    }

    public String getSqlTextUserFriendly() {
        return sqlTextUserFriendly;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        PostgreSQLText that = (PostgreSQLText) o;
        return Objects.equals(sqlTextForSqlHash, that.sqlTextForSqlHash); // Do not change!!!!
    }

    @Override
    public int hashCode() {
        // It's a cache key, sqlTextUserFriendly must not be part of it! Otherwise semantics diverge
        return Objects.hash(sqlTextForSqlHash);
    }
}
