/*
 * Credentials store for monitored databases that passes COND to the AbstractCredentialsDao
 * constructor and adds a Spring cache keyed by database id. Reads and writes delegate to the
 * superclass, each write evicts the id's cached entry, and the JDBC template comes from an
 * injected AbstractDaoJdbc. The security annotations name the COND table, its PASSWORD column and
 * the password property of the credentials argument.
 */
package com.telletix.dpa.credentials.dao;

import com.zaltadex.idc.core.advisors.annotations.SecurityRead;
import com.zaltadex.idc.core.advisors.annotations.SecurityResource;
import com.zaltadex.idc.core.advisors.annotations.SecurityWrite;
import com.zaltadex.idc.database.dao.jdbc.AbstractDaoJdbc;
import com.telletix.dpa.credentials.domain.Credentials;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.jdbc.core.JdbcTemplate;

@SecurityResource
public class MonitoredDatabaseCredentialsDaoCache extends AbstractCredentialsDao
{
    private static final Logger LOGGER = LoggerFactory.getLogger(MonitoredDatabaseCredentialsDaoCache.class);

    @Autowired
    private AbstractDaoJdbc abstractDaoJdbc;

    public MonitoredDatabaseCredentialsDaoCache()
    {
        super("COND");
    }

    /**
     * Returns the injected AbstractDaoJdbc's template, so it can only be used after field
     * injection has completed.
     */
    protected JdbcTemplate getJdbcTemplate()
    {
        return abstractDaoJdbc.getJdbcTemplate();
    }

    /**
     * Null results are not cached, so a database with no credentials is looked up again on every
     * call; the SecurityRead attributes take argument 0 as the row id.
     */
    @Override
    @SecurityRead(type = 2, update = true, updateColumn = "PASSWORD", tableName = "COND", idArgumentIndex = 0)
    @Cacheable(cacheNames = "condCredentialsCache", key = "#p0", unless = "#result == null")
    public Credentials getCredentials( long databaseId )
    {
        LOGGER.trace("getCredentials(entityId=[{}])", databaseId);
        return super.getCredentials( databaseId );
    }

    /**
     * Evicts the id's entry after the superclass write, so the next getCredentials reloads from
     * the table; SecurityWrite targets argument 1 and its password property.
     */
    @Override
    @SecurityWrite(argIndex = 1, properties = {"password"})
    @CacheEvict(cacheNames = "condCredentialsCache", key = "#p0")
    public void setCredentials( long databaseId, @NotNull Credentials credentials )
    {
        LOGGER.trace("setCredentials(entityId=[{}], credentials=[{}])", databaseId, credentials);
        super.setCredentials( databaseId, credentials );
    }

    /**
     * Evicts the cached credentials for the id; the body itself only logs a trace message.
     */
    @Override
    @CacheEvict(cacheNames = "condCredentialsCache", key = "#p0")
    public void removeCredentials( long entityId )
    {
        LOGGER.trace("removeCredentials(entityId=[{}])", entityId);
    }
}
