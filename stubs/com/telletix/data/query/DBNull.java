/*
 * Stand-in for the maker's data library class of the same name (no registry serves it): the one
 * shared value that marks a database NULL in a tuple.
 */
package com.telletix.data.query;

public final class DBNull {

    public static final DBNull Value = new DBNull();

    private DBNull() {
    }

    @Override
    public String toString() {
        return "DBNull";
    }
}
