package com.zaltadex.idc.database.dao.jdbc;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.dao.KeyGeneratorDao;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.dao.DaoUtils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.utils.SQLExceptionUtils;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.util.Assert;

/**
 * Base for JDBC DAOs. Holds the repository type and version, cache manager and key generator that
 * subclasses read; each property stays null until its setter is called.
 */
public abstract class AbstractDaoJdbc extends JdbcDaoSupport implements DisposableBean {

    protected final Logger logger = LoggerFactory.getLogger(getClass());
    
    private KeyGeneratorDao keyGeneratorDao;
    private Integer databaseId;
    private DatabaseType repositoryDatabaseType;
    private DatabaseVersion repositoryDatabaseVersion;
    private CacheManager cacheManager;
    protected MonitoredDatabaseProperties monitoredDatabaseProperties;
    protected IgniteParameterService parameterService;

    public Integer getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(Integer databaseId) {
        this.databaseId = databaseId;
    }

    public DatabaseType getRepositoryDatabaseType() {
        return repositoryDatabaseType;
    }

    public void setRepositoryDatabaseType(DatabaseType repositoryDatabaseType) {
        this.repositoryDatabaseType = repositoryDatabaseType;
    }
    
    public void setRepositoryDatabaseVersion(DatabaseVersion repositoryDatabaseVersion) {
        this.repositoryDatabaseVersion = repositoryDatabaseVersion;
    }
    
    public DatabaseVersion getRepositoryDatabaseVersion() {
        return this.repositoryDatabaseVersion;
    }
    
    public CacheManager getCacheManager() {
        return cacheManager;
    }

    public void setCacheManager(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    /**
     * Returns null when the cache itself is null, when the key is absent, or when the key is
     * cached with a null value. Callers cannot tell these three cases apart.
     */
    Object getFromCache(Cache cache, Object key) {
        if(cache != null) {
            Cache.ValueWrapper valueWrapper = cache.get(key);
            return (valueWrapper == null) ? null : valueWrapper.get();
        }
        else {
            return null;
        }
    }

    public KeyGeneratorDao getKeyGeneratorDao() {
        return keyGeneratorDao;
    }

    public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao) {
        this.keyGeneratorDao = keyGeneratorDao;
    }

    public MonitoredDatabaseProperties getMonitoredDatabaseProperties() {
        return monitoredDatabaseProperties;
    }

    public void setMonitoredDatabaseProperties(MonitoredDatabaseProperties monitoredDatabaseProperties) {
        this.monitoredDatabaseProperties = monitoredDatabaseProperties;
    }

    public IgniteParameterService getParameterService() {
        return parameterService;
    }

    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    @Override
    public void destroy() throws Exception {
        // On bean shutdown, subclasses get a chance to empty their caches through flushCache.
        flushCache();
    }
    
    /**
     * No-op. Subclasses can override to provide cache flush support
     */
    protected void flushCache() {
    }
    
    /**
     * Clears the caches with the provided cache names. The cache manager must be set before
     * this method can be called
     * @param caches The name of the caches to clear
     * @throws IllegalArgumentException if cacheManager is null
     */
    protected void clearCache(String...caches) {
        // Fails fast with IllegalArgumentException rather than a NullPointerException partway
        // through the loop.
        Assert.notNull(cacheManager, "To clear cache the 'cacheManager' property must be set!");
        
        for(String name : caches) {
            Cache cache = cacheManager.getCache(name);
            // An unknown cache name is only traced and skipped, so a misspelled name never raises
            // an error.
            if(cache != null) {
                logger.trace("Clearing cache {}", name);
                cache.clear();
            }
            else {
                logger.trace("Cache {} not found", name);
            }
        }
    }
    
    /**
     * Calculates the total number of rows impacted from the array returned from a batch insert. This returns a count
     * of the total number of rows inserted, or throws an exception if the result array is != expectedUpdatedRowCount.
     * @param results the array of insert counts returned for each batch
     * @param expectedUpdatedRowCount the expected number of rows updated 
     * @return the number of rows updated this batch
     */
    protected int verifyBatchInsertResults(int[] results, int expectedUpdatedRowCount) {
        return DaoUtils.verifyBatchInsertResults(results, expectedUpdatedRowCount);
    }
    
    /**
     * Checks if the repository instance is Oracle 8
     * @return true if the repository database type is Oracle and the version # is prior to 9
     */
    protected boolean isOracle8Repository() {
        // Any non-Oracle repository returns false, whatever its version.
        boolean oracle8 = false;
        if(repositoryDatabaseType == DatabaseType.ORACLE) {
            // A missing version counts as Oracle 8, so an Oracle repository with no version set
            // gets the oldest behaviour. For example, major version 8 gives true and 9 gives
            // false.
            oracle8 = (repositoryDatabaseVersion == null) || (repositoryDatabaseVersion.getMajorVersionNumber() < 9);
        }
        
        return oracle8;
    }
    
    /**
     * Converts the set into a List
     * @param set set to convert
     * @return a List containing the same elements as the Set
     */
    protected <T> List<T> toList(Set<T> set) {
        // The list order follows the set's iteration order. A null set throws
        // NullPointerException.
        return new ArrayList<T>(set);
    }

    /* Returns true if table is accessible for use with a valid select query. */
    protected boolean isTableAccessible(String table) {
        try {
            // The predicate 1 != 1 returns no rows, so only parse, permission and existence errors
            // are tested. The table name is concatenated directly into the SQL, so it must be a
            // plain identifier.
            SpringJdbcUtils.queryForInt(getJdbcTemplate(), "SELECT COUNT(1) FROM " + table + " WHERE 1 != 1");
            return true;
        } catch (DataAccessException e) { 
            // Any DataAccessException counts as "not accessible". The cause, such as a missing
            // table or a missing grant, is discarded.
            return false; 
        }
    }
    
    /**
     * Sets a long value in a prepared statement, handling the case of a null wrapper to setNull() instead.
     * @param pst The prepared statement
     * @param column the column number
     * @param value the long value
     * @throws SQLException sql exception
     */
    protected void setLong(PreparedStatement pst, int column, Long value) throws SQLException {
        if(value != null) {
            pst.setLong(column, value);
        }
        else {
            // Binds SQL NULL typed as BIGINT. Unboxing a null Long in setLong would throw instead.
            pst.setNull(column, Types.BIGINT);
        }
    }
    
    /**
     * Checks DataIntegrityVioloationException for duplicate row error for database type
     * @param e DataIntegrityViolationException exception with nested SQlException
     * @param databaseType type of database
     * @return true if SQLException is a duplicate row error
     */
    protected boolean isDupKeyError(DataIntegrityViolationException e, DatabaseType databaseType) {
        return SQLExceptionUtils.isDupKeyError(e, databaseType);
    }
   
    /* Creates an AbstractDaoJdbc for one-off purposes, such as processors or jobs. */
    public static AbstractDaoJdbc createInstance() {
        // An anonymous subclass, used because the class is abstract. It has no data source until
        // one is set, so getJdbcTemplate returns null until then.
        return new AbstractDaoJdbc() { };
    }
}
