/*
 * Credentials store for vSphere entries that passes CONV to the AbstractCredentialsDao constructor
 * and layers a Spring cache keyed by vSphere id over the superclass reads. Writes delegate to the
 * superclass and evict the matching key, and JDBC access goes through an injected AbstractDaoJdbc.
 * The security annotations point at the CONV table, its PASSWORD column and the credentials'
 * password property.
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
public class VsphereCredentialsDaoCache extends AbstractCredentialsDao
{

    private static final Logger LOGGER = LoggerFactory.getLogger(VsphereCredentialsDaoCache.class);

    @Autowired
    private AbstractDaoJdbc abstractDaoJdbc;

    public VsphereCredentialsDaoCache()
    {
        super("CONV");
    }

    /**
     * Hands out the injected AbstractDaoJdbc's template; a call made before injection has run has
     * no template to return.
     */
    protected JdbcTemplate getJdbcTemplate()
    {
        return abstractDaoJdbc.getJdbcTemplate();
    }

    /**
     * Results are cached under the vSphere id unless null; the SecurityRead attributes use
     * argument 0 as the CONV row id.
     */
    @Override
    @SecurityRead(type = 2, update = true, updateColumn = "PASSWORD", tableName = "CONV", idArgumentIndex = 0)
    @Cacheable(cacheNames = "convCredentialsCache", key = "#p0", unless = "#result == null")
    public Credentials getCredentials( long vsphereId )
    {
        LOGGER.trace("getCredentials(vsphereId=[{}])", vsphereId);
        return super.getCredentials( vsphereId );
    }

    /**
     * After the superclass stores the credentials, the id's cached entry is evicted so the next
     * read fetches the new values; SecurityWrite inspects argument 1's password.
     */
    @Override
    @SecurityWrite(argIndex = 1, properties = {"password"})
    @CacheEvict(cacheNames = "convCredentialsCache", key = "#p0")
    public void setCredentials( long vsphereId, @NotNull Credentials credentials )
    {
        LOGGER.trace("setCredentials(vsphereId=[{}], credentials=[{}])", vsphereId, credentials);
        super.setCredentials( vsphereId, credentials );
    }

    /**
     * Drops the cached entry for the vSphere id; apart from that the method only writes a trace
     * log line.
     */
    @Override
    @CacheEvict(cacheNames = "convCredentialsCache", key = "#p0")
    public void removeCredentials( long vsphereId )
    {
        LOGGER.trace("removeCredentials(vsphereId=[{}])", vsphereId);
    }



}
