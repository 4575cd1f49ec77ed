/*
 * Checks that updating the latest detail dates for several vSphere entities evicts each entity's
 * cached timestamp, including the entity whose update changes no row. The data source is a chain
 * of proxies: the DataSource returns a Connection, which returns one shared PreparedStatement
 * whose executeUpdate count depends on the last id bound with setLong.
 */
package com.zaltadex.idc.vsphere.dao;

import static com.zaltadex.test.ProxyStubs.proxy;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.cache.Cache;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;

/**
 * With a JDBC stand-in in place of the repository, in which only entity 1 has a CONV_ENTITY_TIMES
 * row.
 */
class VSphereEntityTimesDaoImplTest {

    @Test
    void batchUpdateEvictsTheCachedDatesEvenWhenAnEntityHasNoRow() {
        ConcurrentMapCacheManager cacheManager = new ConcurrentMapCacheManager();
        Cache cache = cacheManager.getCache("entityTimes");
        // Both entities start with a cached timestamp, so an eviction can be seen for each of
        // them.
        cache.put(1L, new Timestamp(1000L));
        cache.put(2L, new Timestamp(1000L));
        VSphereEntityTimesDaoImpl dao = new VSphereEntityTimesDaoImpl();
        dao.setDataSource(dataSourceWithRowFor(1L));
        dao.setCacheManager(cacheManager);

        dao.updateLatestDetailDates(new Long[] {1L, 2L}, new Long[] {5000L, 5000L});

        assertNull(cache.get(1L));
        assertNull(cache.get(2L));
    }

    private static DataSource dataSourceWithRowFor(long entityId) {
        // Single-element arrays let the lambdas change state. The connection holder breaks the
        // cycle between statement and connection, which refer to each other.
        long[] boundId = new long[1];
        Connection[] connection = new Connection[1];
        PreparedStatement statement = proxy(PreparedStatement.class, (m, args) -> {
            if ("setLong".equals(m)) {
                // args[1] is the value in setLong(parameterIndex, value), so the last long bound
                // decides the next update count.
                boundId[0] = (Long) args[1];
            }
            if ("getConnection".equals(m)) {
                return connection[0];
            }
            // For ids 1 and 2 this gives 1 and 0 updated rows, so entity 2 takes the no-row path.
            return "executeUpdate".equals(m) ? (boundId[0] == entityId ? 1 : 0) : null;
        });
        // The statement returns this connection through the shared holder, which is filled only
        // here, after the statement exists.
        connection[0] = proxy(Connection.class, (m, args) -> "prepareStatement".equals(m) ? statement : null);
        return proxy(DataSource.class, (m, args) -> "getConnection".equals(m) ? connection[0] : null);
    }
}
