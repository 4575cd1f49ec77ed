/*
 * Reduces MariaDB SQL text to a SQL hash with the database's query fingerprinter and forwards the
 * hash, with the statement digest, to the digest service queue. Results are cached by SQL-text MD5
 * in a map bounded by capacity and time-out, both read from system properties at construction;
 * callers without an MD5 bypass the cache. Fingerprinter errors are handed to the error service.
 * init must run before normalize because it creates the fingerprinter for the monitored database.
 * The cache is cleared on init, on a STOP command and when the database is destroyed.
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
 * Normalizes MariaDB SQL text to SQL_HASH values, caches them by SQL text MD5 and queues the
 * digests for persistence.
 */
public class MariaDBFingerprintServiceImpl extends ServiceSupport implements DatabaseFingerprintService, ApplicationListener<DatabaseMonitorStateEvent>
{

    private Integer databaseID;

    private MySqlQueryFingerprinter fingerprinter;
    private SQLFingerprintErrorService sqlFingerprintErrorService;
    /**
     * Serializes the lookup-then-fill in normalizeAndSave with cacheForSqlText; getSqlhashHolder
     * and clearCache reach the map without it.
     */
    private ReentrantLock lock = new ReentrantLock();
    private Map<String, MySQLHashHolder> sqlMd5ToSqlHashMap;
    private DigestService digestService;

    public MariaDBFingerprintServiceImpl()
    {
        String propertyCacheTimeoutString = System.getProperty("com.zaltadex.idc.fingerprint.cache.timeout");
        String propertyCacheCapacityString = System.getProperty("com.zaltadex.idc.fingerprint.cache.capacity");
        // Defaults of 300000 for capacity and 250 for the time-out are used when the properties
        // are not given.
        long capacity = StringUtils.stringToLong(propertyCacheCapacityString, 300000);
        int timeOut = StringUtils.stringToInt(propertyCacheTimeoutString, 250);
        sqlMd5ToSqlHashMap = new BoundedTimeoutHashMap<String, MySQLHashHolder>(capacity, timeOut);
    }

    @Override
    public void init() throws Exception
    {
        databaseID = getMonitoredDatabaseProperties().getId();
        fingerprinter = MySQLUtils.getMySQLFingerPrinter(getMonitoredDatabaseProperties());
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


    @Override
    public String normalize(final String query)
    {
        // normalize the query via fingerprinter
        long start = TimingService.getStartTime();
        // The timing covers only the fingerprinter call; its errors are forwarded afterwards.
        final QueryFingerprinterResult result = fingerprinter.normalize(query);
        final String normalizedQuery = result.getNormalizedQuery();
        TimingService.end(TimingEvent.MYSQL_FINGER_PRINT, start, this.databaseID, 1L);

        logFingerprinterErrors(result.getErrorList());
        return normalizedQuery;
    }

    @Override
    public void normalizeAndSave(final String mySQLDigest, final String mySQLDigestText, final String md5)
    {
        boolean md5Exists = StringUtils.isNotEmpty(md5); // the md5 may be absent
        Long sqlHash = null;
        // Holding the lock across fingerprinting makes a second caller with the same md5 wait and
        // then find the cached holder instead of fingerprinting again.
        lock.lock();
        try
        {
            MySQLHashHolder holder = null;
            if(md5Exists)
            {
                holder = getSqlhashHolder(md5);
            }
            if(holder == null)
            {
                // Not cached, fingerprint the digest text
                String normalizedQuery = normalize(mySQLDigestText);
                sqlHash = SQLHashUtils.getSQLHashForMySQL(normalizedQuery);
                if(md5Exists)
                {
                    // Holders cached by this path carry false for both flags, unlike
                    // cacheForSqlText, which takes the flags from its caller.
                    sqlMd5ToSqlHashMap.put(md5, new MySQLHashHolder(sqlHash, false, false));
                }
            }
            else
            {
                sqlHash = holder.getSqlhash();
            }
        }
        finally
        {
            lock.unlock();
        }

        // The queue add happens after the lock is released, so the DAO cache check and any flush
        // it triggers do not hold the lock; a null digest is hashed and cached but never queued.
        if(sqlHash != null)
        {
            if(mySQLDigest != null)
            {
                // The third value is the digest's own hash, computed by MySQLUtils from the digest
                // string.
                digestService.addToQueue(sqlHash, mySQLDigest, MySQLUtils.getDigestHash(mySQLDigest));
            }
        }
    }

    private void logFingerprinterErrors(final List<QueryFingerprinterError> errorList)
    {
        for (QueryFingerprinterError entry : errorList)
        {
            sqlFingerprintErrorService.addError(entry);
        }
    }

    @Override
    public void cacheForSqlText(final Long sqlHash, final String sqlTextMd5Hash, boolean hashedForSqlText, boolean ignoreSql)
    {
        MySQLHashHolder mySQLHashHolder = new MySQLHashHolder(sqlHash, hashedForSqlText, ignoreSql);
        lock.lock();
        try
        {
            sqlMd5ToSqlHashMap.put(sqlTextMd5Hash, mySQLHashHolder);
        }
        finally
        {
            lock.unlock();
        }
    }


    @Override
    public MySQLHashHolder getSqlhashHolder(String sqlMd5)
    {
        // Only hits are counted; a miss records nothing.
        MySQLHashHolder sqlHashHolder = sqlMd5ToSqlHashMap.get(sqlMd5);
        if(sqlHashHolder != null)
        {
            TimingService.count(TimingEvent.MYSQL_FINGER_PRINT_CACHED, this.databaseID, 1L);
        }
        return sqlHashHolder;
    }

    @Override
    public void clearCache()
    {
        sqlMd5ToSqlHashMap.clear();
    }

    @Override
    public void onApplicationEvent(DatabaseMonitorStateEvent event)
    {
        // Clear the cache if the database is stopped with a STOP command or destroyed.
        boolean clearCache = false;
        if(event.isStopped())
        {
            // A stop that was not caused by a STOP command keeps the cache.
            if(event.getDatabaseCommand() == DatabaseCommand.STOP)
            {
                clearCache = true;
            }
        }
        else if(event.isDestroyed())
        {
            clearCache = true;
        }

        if(clearCache)
        {
            clearCache();
        }
    }

}
