package com.zaltadex.iwc.core.dao;

/**
 * DAO for generating keys.
 */
public interface KeyGeneratorDao extends RepositoryAccessingDao {

    /**
     * Generate a new key.
     *
     * @param targetTable         The table for which to generate a new key; it also names the key.
     * @param targetTableIdColumn The ID column of the table, whose max value seeds a new key, or null.
     * @return A generated key.
     */
    long generateKey(String targetTable, String targetTableIdColumn);

    /**
     * Generate a new key for the given table.
     *
     * @param targetTable The table for which to generate a new key; it also names the key.
     * @return A generated key.
     */
    long generateKey(String targetTable);

    /**
     * Generate a new key for the given table in the database.
     *
     * @param dbId        The ID of the database for which to generate a new key.
     * @param targetTable The table for which to generate a new key; it also names the key.
     * @return A generated key.
     */
    long generateKey(int dbId, String targetTable);

    /**
     * Generate a new key for the given table and the specified ID column in the database.
     *
     * @param dbId                The ID of the database for which to generate a new key.
     * @param targetTable         The table for which to generate a new key; it also names the key.
     * @param targetTableIdColumn The ID column of the table, whose max value seeds a new key.
     * @return A generated key.
     */
    long generateKey(int dbId, String targetTable, String targetTableIdColumn);
}
