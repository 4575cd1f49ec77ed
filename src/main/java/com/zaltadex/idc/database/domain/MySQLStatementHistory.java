/*
 * Mutable bean pairing a statement digest with its SQL text; both stay null until set, and with no
 * equals or hashCode, instances compare by identity.
 */
package com.zaltadex.idc.database.domain;

public class MySQLStatementHistory {
    private String statementDigest;
    private String statementSql;

    public String getStatementDigest() {
        return statementDigest;
    }

    public void setStatementDigest(String statementDigest) {
        this.statementDigest = statementDigest;
    }

    public String getStatementSql() {
        return statementSql;
    }

    public void setStatementSql(String statementSql) {
        this.statementSql = statementSql;
    }
}
