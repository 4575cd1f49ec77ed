/*
 * Turns MySQL statement text into a normalized fingerprint, hashes that to a long, and queues the
 * hash with the statement's digest on the digest service. A bounded, time-limited cache maps an
 * SQL md5 to a hash holder, so callers that supply an md5 skip normalization on a hit;
 * cacheForSqlText also fills this cache directly. A ReentrantLock serializes cache writes and
 * normalization, and queuing happens after the lock is released. Errors reported by the
 * fingerprinter go to the error service, and monitor stop or destroy events clear the cache. init
 * must run before normalize, since it creates the fingerprinter and records the database id used
 * for timing.
 */
package com.zaltadex.idc.database.service.digest;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.domain.DatabaseCommand;
import com.zaltadex.idc.database.domain.MySQLHashHolder;
import com.zaltadex.idc.database.events.DatabaseMonitorStateEvent;
import com.zaltadex.idc.database.service.support.ServiceSupport;
import com.zaltadex.idc.util.MySQLUtils;
import com.zaltadex.idc.util.SQLHashUtils;
import com.zaltadex.idc.util.sqlfingerprinter.MySqlQueryFingerprinter;
import com.zaltadex.idc.util.sqlfingerprinter.QueryFingerprinterError;
import com.zaltadex.idc.util.sqlfingerprinter.QueryFingerprinterResult;
import com.zaltadex.ignite.common.utils.BoundedTimeoutHashMap;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.context.ApplicationListener;

/**
 * MySQL implementation. performs normalization and populating the sql cache.
 */
public class MySQLFingerprintServiceImpl extends ServiceSupport implements DatabaseFingerprintService, ApplicationListener<DatabaseMonitorStateEvent>
{
    private DigestService digestService;
    private SQLFingerprintErrorService sqlFingerprintErrorService;

    private ReentrantLock lock = new ReentrantLock();
    /**
     * Keyed by SQL md5. Only normalizeAndSave and cacheForSqlText write to it, and both do so
     * under the lock.
     */
    private Map<String, MySQLHashHolder> sqlMd5ToSqlHashMap;

    private Integer databaseID;
    private MySqlQueryFingerprinter fingerprinter;

    public MySQLFingerprintServiceImpl()
    {
        String sqlCacheCapacity = System.getProperty("com.zaltadex.idc.fingerprint.cache.capacity");
        // The timeout is given a fallback of 300000 ms (five minutes) and the capacity a fallback
        // of 250 entries when the system properties are absent.
        long sqlCacheTimeout = StringUtils.stringToLong(System.getProperty("com.zaltadex.idc.fingerprint.cache.timeout"), 5 * 60 * 1000);
        int sqlCacheCapacityInt = StringUtils.stringToInt(sqlCacheCapacity, 250);
        sqlMd5ToSqlHashMap = new BoundedTimeoutHashMap<>(sqlCacheTimeout, sqlCacheCapacityInt);
    }

    @Override
    public void init() throws Exception
    {
        databaseID = getMonitoredDatabaseProperties().getId();
        fingerprinter = MySQLUtils.getMySQLFingerPrinter(getMonitoredDatabaseProperties());
        // Cached entries don't survive re-initialization; the cache is emptied before the
        // superclass init runs.
        sqlMd5ToSqlHashMap.clear();
        super.init();
    }

    public void setDigestService(DigestService digestService)
    {
        this.digestService = digestService;
    }

    public void setSQLFingerprintErrorLoggingService(SQLFingerprintErrorService sqlFingerprintErrorService)
    {
        this.sqlFingerprintErrorService = sqlFingerprintErrorService;
    }

    /**
     * Attempt normalization and SQL hash creation on the IDC for MySQL
     *
     * @param sqlText The SQL text to clean
     * @return The query fingerprint
     */
    @Override
    public String normalize(String sqlText)
    {
        String normalizedSql;

        long t1 = TimingService.getStartTime();
        // Each call is timed as one unit. Errors from the result are forwarded only after timing
        // ends, so their handling isn't included in the measurement.
        QueryFingerprinterResult queryFingerprinterResult = fingerprinter.normalize(sqlText);

        normalizedSql = queryFingerprinterResult.getNormalizedQuery();
        TimingService.end(TimingEvent.MYSQL_FINGER_PRINT, t1, databaseID, 1);

        // Log any errors that were encountered for this query.
        logFingerprinterErrors(queryFingerprinterResult.getErrorList());

        return normalizedSql;
    }

    /**
     * Look up or normalize the SQL, adding it to the digest queue
     *
     * @param digestMd5 the MySQL digest value
     * @param sql_text the SQL statement text
     * @param sql_md5 Original SQL MD5 hash (if applicable)
     */
    @Override
    public void normalizeAndSave(String digestMd5, String sql_text, String sql_md5)
    {
        Long sqlHashValue = null;

        // A null or empty md5 turns off both the cache lookup and the cache put, so every such
        // call normalizes.
        boolean useSqlMd5 = StringUtils.isNotEmpty(sql_md5);

        // Holding the lock across the lookup, normalization and put means two callers with the
        // same md5 can't both miss and normalize it at the same time. As a result, all
        // normalization runs one call at a time.
        lock.lock();
        try
        {
            MySQLHashHolder sqlHashHolder = null;
            if (useSqlMd5)
                sqlHashHolder = getSqlhashHolder(sql_md5);

            if (sqlHashHolder != null)
            {
                // On a hit only the stored hash is used; the holder's hashedForSqlText and
                // ignoreSql flags are not consulted here.
                sqlHashValue = sqlHashHolder.getSqlhash();
            }
            else
            {
                // Transform the sql text into a normalized sql statement
                String normalizedSql = normalize(sql_text);

                // Shorten sql statement to a long
                Long sqlHash = SQLHashUtils.getSQLHashForMySQL(normalizedSql);
                sqlHashValue = sqlHash;

                // Add to cache
                if (useSqlMd5)
                    sqlMd5ToSqlHashMap.put(sql_md5, new MySQLHashHolder(sqlHash, false, false));
            }
        }
        finally
        {
            lock.unlock();
        }

        // Add to digest queue
        if (sqlHashValue != null && digestMd5 != null)
        {
            // Enqueuing happens outside the lock and only when both the hash and the digest exist.
            // A null digest still leaves a new md5 entry in the cache.
            Long digestHash = MySQLUtils.getDigestHash(digestMd5);
            digestService.addToQueue(sqlHashValue, digestMd5, digestHash);
        }
    }

    private void logFingerprinterErrors(List<QueryFingerprinterError> errors)
    {
        for (QueryFingerprinterError error : errors)
        {
            sqlFingerprintErrorService.addError(error);
        }
    }

    @Override
    public void cacheForSqlText(Long sqlhash, String sqlMd5, boolean hashedForSqlText, boolean ignoreSql)
    {
        // Lets other code seed the cache with a hash and flags for an md5; any existing entry for
        // that md5 is replaced.
        MySQLHashHolder sqlHashHolder = new MySQLHashHolder(sqlhash, hashedForSqlText, ignoreSql);

        lock.lock();
        try
        {
            sqlMd5ToSqlHashMap.put(sqlMd5, sqlHashHolder);
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public MySQLHashHolder getSqlhashHolder(String sqlText_md5)
    {
        // Cache hits are counted under the MYSQL_FINGER_PRINT_CACHED timing event; misses are not
        // counted here.
        MySQLHashHolder rv = sqlMd5ToSqlHashMap.get(sqlText_md5);
        if (rv != null)
        {
            TimingService.count(TimingEvent.MYSQL_FINGER_PRINT_CACHED, databaseID, 1);
        }
        return rv;
    }

    @Override
    public void clearCache()
    {
        sqlMd5ToSqlHashMap.clear();
    }

    @Override
    public void onApplicationEvent(DatabaseMonitorStateEvent event)
    {
        boolean clearCache = false;
        if (event.isStopped())
        {
            // Only a stop carrying the STOP command clears the cache; a stop with any other
            // command keeps it.
            if (event.getDatabaseCommand() == DatabaseCommand.STOP)
                clearCache = true;
        }
        else if (event.isDestroyed())
        {
            clearCache = true;
        }

        if (clearCache)
            clearCache();
    }
}
