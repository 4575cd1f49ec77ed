/*
 * Contract for reducing SQL text to a normalized form and SQL hash values, backed by a cache keyed
 * by SQL-text MD5 that callers can fill, read and clear.
 */
package com.zaltadex.idc.database.service.digest;

import com.zaltadex.idc.database.domain.MySQLHashHolder;

public interface DatabaseFingerprintService
{
    String normalize(String query);

    void normalizeAndSave(String digest, String sql, String sqlMd5);

    void cacheForSqlText(Long sqlhash, String md5sql, boolean hashedForSqlText, boolean ignoreSql);

    MySQLHashHolder getSqlhashHolder(String sqlMd5);

    void clearCache();
}
