/*
 * Declares one operation that returns a Long key for a given key name.
 */
package com.zaltadex.idc.database.dao;

public interface KeyGeneratorDao {
    Long generateKey(String keyName);
}
