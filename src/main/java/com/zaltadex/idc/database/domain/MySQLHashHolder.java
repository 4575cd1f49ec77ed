/*
 * Immutable holder, filled only by its constructor, for a nullable sqlhash and the
 * hashedForSqlText and ignoreSql flags; the getters return the values exactly as given.
 */
package com.zaltadex.idc.database.domain;

public class MySQLHashHolder {
    private Long sqlhash;
    private boolean hashedForSqlText;
    private boolean ignoreSql;

    public MySQLHashHolder(Long sqlhash, boolean hashedForSqlText, boolean ignoreSql) {
        this.sqlhash = sqlhash;
        this.hashedForSqlText = hashedForSqlText;
        this.ignoreSql = ignoreSql;
    }

    public Long getSqlhash() {
        return sqlhash;
    }
    public boolean isHashedForSqlText() {
        return hashedForSqlText;
    }

    public boolean getIgnoreSql() {
        return ignoreSql;
    }
}
