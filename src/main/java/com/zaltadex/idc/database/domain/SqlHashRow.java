/*
 * Holds one pairing of a SQL hash with a database SQL id and that id's hash. Identity rests on the
 * two hash values only. equals, hashCode and getKey all ignore the dbSqlId text, so two rows that
 * differ only in dbSqlId compare equal and share a key.
 */
package com.zaltadex.idc.database.domain;

import java.io.Serializable;

public class SqlHashRow implements Serializable {
    private static final long serialVersionUID = -1195701921011118431L;
    private Long sqlHash;
    private Long dbSqlIdHash;
    private String dbSqlId;

    /**
     * Arguments come as sqlHash, dbSqlId, dbSqlIdHash, which is not field order; swapping the two
     * Long arguments still compiles but changes equality and the key.
     */
    public SqlHashRow(Long sqlHash, String dbSqlId, Long dbSqlIdHash) {
        this.sqlHash = sqlHash;
        this.dbSqlIdHash = dbSqlIdHash;
        this.dbSqlId = dbSqlId;
    }

    public Long getSqlHash() {
        return sqlHash;
    }

    public void setSqlHash(Long sqlHash) {
        this.sqlHash = sqlHash;
    }

    public Long getDbSqlIdHash() {
        return dbSqlIdHash;
    }

    public void setDbSqlIdHash(Long dbSqlIdHash) {
        this.dbSqlIdHash = dbSqlIdHash;
    }

    public String getDbSqlId() {
        return dbSqlId;
    }

    public void setDbSqlId(String dbSqlId) {
        this.dbSqlId = dbSqlId;
    }

    /**
     * Builds dbSqlIdHash, a tilde, then sqlHash as one String, so hashes 7 and 42 give "7~42"; a
     * null hash appears as the text "null".
     */
    public Serializable getKey() {
        StringBuilder b = new StringBuilder();
        b.append(dbSqlIdHash).append("~").append(sqlHash);
        return b.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null hash counts as 0 here, consistent with equals, which treats two nulls as equal.
        result = prime * result + ((dbSqlIdHash == null) ? 0 : dbSqlIdHash.hashCode());
        result = prime * result + ((sqlHash == null) ? 0 : sqlHash.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SqlHashRow other = (SqlHashRow) obj;
        if (dbSqlIdHash == null) {
            if (other.dbSqlIdHash != null) {
                return false;
            }
        } else if (!dbSqlIdHash.equals(other.dbSqlIdHash)) {
            return false;
        }
        if (sqlHash == null) {
            if (other.sqlHash != null) {
                return false;
            }
        } else if (!sqlHash.equals(other.sqlHash)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("SqlHashRow [sqlHash=");
        b.append(sqlHash);
        b.append(", dbSqlIdHash=");
        b.append(dbSqlIdHash);
        b.append(", dbSqlId=");
        b.append(dbSqlId);
        b.append("]");

        return b.toString();
    }
}
