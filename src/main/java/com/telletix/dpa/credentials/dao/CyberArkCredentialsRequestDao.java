/*
 * Stores one serialized query string per entity in the CON_CRED_CYBERARK table, keyed by the
 * entity type's character and the entity id. Reads go through a Spring cache keyed by both
 * arguments, and each write or delete evicts that same key, so the next read reloads from the
 * table. A write first counts rows for the pair, then updates or inserts accordingly.
 */
package com.telletix.dpa.credentials.dao;

import com.zaltadex.idc.database.dao.jdbc.AbstractDaoJdbc;
import com.telletix.dpa.credentials.domain.CredentialsType;

import org.intellij.lang.annotations.Language;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;

public class CyberArkCredentialsRequestDao extends AbstractDaoJdbc
{

    @Language("SQL")
    private static final String SELECT_REQUEST = "select QUERY from CON_CRED_CYBERARK where ENTITY_TYPE = ? and ENTITY_ID = ?";

    @Language("SQL")
    private static final String INSERT_REQUEST =
        "insert into CON_CRED_CYBERARK (ENTITY_TYPE, ENTITY_ID, QUERY) values (?,?,?)";

    @Language("SQL")
    private static final String UPDATE_REQUEST =
        "update CON_CRED_CYBERARK set QUERY = ? where ENTITY_TYPE = ? and ENTITY_ID = ?";

    @Language("SQL")
    private static final String DELETE_REQUEST =
        "delete from CON_CRED_CYBERARK where ENTITY_TYPE = ? and ENTITY_ID = ?";

    @Language("SQL")
    private static final String EXISTS_REQUEST =
        "select count(*) from CON_CRED_CYBERARK where ENTITY_TYPE = ? and ENTITY_ID = ?";


    public CyberArkCredentialsRequestDao()
    {
    }


    /**
     * Null results are not cached. With a required type, queryForObject throws
     * EmptyResultDataAccessException when no row matches, so an unknown entity surfaces as an
     * exception rather than null.
     */
    @Cacheable(cacheNames = "cyberArkQueryCache", key = "{#p0, #p1}", unless = "#result == null")
    public String getRequest( CredentialsType entityType, long entityId )
    {
        logger.trace( "getRequest(entityType=[{}], entityId=[{}])", entityType, entityId );

        // The type is bound as its single character converted to a String, the same form every
        // statement here uses for ENTITY_TYPE.
        return getJdbcTemplate().queryForObject( SELECT_REQUEST, String.class,
            new Object[] { Character.toString( entityType.getType() ), entityId } );
    }


    /**
     * The cache key is evicted after the method returns normally; if the write throws, the cached
     * query stays in place.
     */
    @CacheEvict(cacheNames = "cyberArkQueryCache", key = "{#p0, #p1}")
    public void setRequest( CredentialsType entityType, long entityId, String serializedRequest )
    {
        logger.trace( "setRequest(entityType=[{}], entityId=[{}], request=[{}])", entityType, entityId,
            serializedRequest );

        // insert / update request into the table
        if( getJdbcTemplate().queryForObject( EXISTS_REQUEST, Integer.class,
            new Object[] { Character.toString( entityType.getType() ), entityId } ).intValue() > 0 )
        {
            getJdbcTemplate().update( UPDATE_REQUEST,
                new Object[] { serializedRequest, Character.toString( entityType.getType() ), entityId } );
        }
        else
        {
            getJdbcTemplate().update( INSERT_REQUEST,
                new Object[] { Character.toString( entityType.getType() ), entityId, serializedRequest } );
        }
    }


    /**
     * Deletes the row for the pair and evicts the same cache key; deleting a pair that has no row
     * changes nothing in the table.
     */
    @CacheEvict(cacheNames = "cyberArkQueryCache", key = "{#p0, #p1}")
    public void removeRequest( CredentialsType entityType, long entityId )
    {
        logger.trace( "removeRequest(entityType=[{}], entityId=[{}])", entityType, entityId );

        getJdbcTemplate().update( DELETE_REQUEST,
            new Object[] { Character.toString( entityType.getType() ), entityId } );
    }

}
