/*
 * Stores each named value as one row of a name/value table. Reads load the whole table into a new
 * map, writes replace a single row, and deleteAll empties the table.
 */
package com.telletix.dpa.plugin.platformconnect.dao;

import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * JDBC implementation of {@link PlatformConnectDao} over CON_PLATFORM_CONNECT (NAME, VALUE).
 */
public class PlatformConnectDaoImpl extends AbstractRepositoryDao implements PlatformConnectDao {

    private static final String SQL_GET_VALUES = "select NAME, VALUE from CON_PLATFORM_CONNECT";
    private static final String SQL_DELETE_VALUE = "delete from CON_PLATFORM_CONNECT where NAME = ?";
    private static final String SQL_INSERT_VALUE = "insert into CON_PLATFORM_CONNECT (NAME, VALUE) values (?, ?)";
    private static final String SQL_DELETE_ALL = "delete from CON_PLATFORM_CONNECT";

    @NotNull
    @Override
    public Map<String, String> getValues() {
        Map<String, String> values = new HashMap<>();
        // Each row's NAME and VALUE go into the map; if two rows share a NAME, the one read later
        // wins.
        getJdbcTemplate().query(SQL_GET_VALUES, rs -> {
            values.put(rs.getString("NAME"), rs.getString("VALUE"));
        });
        return values;
    }

    @Override
    public void setValue(@NotNull String name, @Nullable String value) {
        // Deleting and then inserting replaces a value without an update statement, and the delete
        // on its own handles null.
        getJdbcTemplate().update(SQL_DELETE_VALUE, name);
        if (value != null) {
            // Only non-null values get a row, so in getValues null means absent.
            getJdbcTemplate().update(SQL_INSERT_VALUE, name, value);
        }
    }

    @Override
    public void deleteAll() {
        getJdbcTemplate().update(SQL_DELETE_ALL);
    }
}
