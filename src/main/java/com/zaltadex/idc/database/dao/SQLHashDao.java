package com.zaltadex.idc.database.dao;

import com.zaltadex.idc.database.domain.MySQLDigestInsertStats;
import com.zaltadex.idc.database.domain.SqlHashRow;

import java.util.List;

/**
 * Stores SQL hash rows and removes duplicate mappings.
 */
public interface SQLHashDao {
    List<SqlHashRow> getAllRows();

    void persist(List<SqlHashRow> rows);

    int getDuplicateCount();

    /**
     * Deletes duplicate SQL map rows last seen more than timeout milliseconds ago; returns an int count.
     */
    int dedupeSqlMap(long timeout);

    boolean hasHashInCache(SqlHashRow sqlHashRow);

    MySQLDigestInsertStats getMySQLDigestInsertStats();

}
