package com.zaltadex.iwc.core.dao;

/**
 * DAO for generating keys.
 */
public interface KeyGeneratorDao extends RepositoryAccessingDao {

    /**
     * Generate a new key.
     *
     * @param keyName The key name.
     * @param dbId    The ID of the database for which to generate a new key.
     * @return A generated key.
     */
    long generateKey(String keyName, String dbId);

    /**
     * Generate a new key for the given database.
     *
     * @param dbId The ID of the database for which to generate a new key.
     * @return A generated key.
     */
    long generateKey(String dbId);

    /**
     * Generate a new key for the given name in the database.
     *
     * @param dbId    The ID of the database for which to generate a new key.
     * @param keyName The key name.
     * @return A generated key.
     */
    long generateKey(int dbId, String keyName);

    /**
     * Generate a new key for the given name and the specified suffix in the database.
     *
     * @param dbId    The ID of the database for which to generate a new key.
     * @param keyName The key name.
     * @param suffix  The suffix for the key name.
     * @return A generated key.
     */
    long generateKey(int dbId, String keyName, String suffix);
}
