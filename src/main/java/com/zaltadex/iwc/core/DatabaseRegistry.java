/*
 * Holds a repository's managed databases, indexed by id and by upper-cased name, plus the database
 * groups that are rebuilt on every configuration update. One read/write lock guards all three
 * maps. The update methods take the write lock, and every getter takes the read lock. A config
 * update first syncs the databases against the new property list and then rebuilds the groups from
 * the resulting database set, so group membership always reflects the synced databases. Failures
 * during updates are logged and swallowed instead of being thrown to the caller.
 */
package com.zaltadex.iwc.core;

import com.zaltadex.iwc.core.properties.DatabaseGroupProperties;
import com.zaltadex.iwc.core.properties.DatabaseProperties;
import com.zaltadex.iwc.database.monitoring.MonitorStatus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DatabaseRegistry
{
    private static final Logger LOGGER = LoggerFactory.getLogger( DatabaseRegistry.class );
    /**
     * Keys are upper-cased names, so name lookups ignore case; values are keys into dbMap, so both
     * maps must be changed together.
     */
    private Map<String, Integer> idsByName = new HashMap<>();
    private Map<Integer, ManagedDatabase> dbMap = new HashMap<>();
    /**
     * Keyed by group id and cleared on each rebuild; after any successful rebuild it holds the
     * ungrouped group plus one group per group config.
     */
    private Map<String, ManagedDatabaseGroup> groups = new HashMap<>();
    private ManagedRepository repository;
    private DatabaseFactory factory;

    /**
     * Non-fair lock shared by all maps; writers exclude readers and each other.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock( false );

    DatabaseRegistry( ManagedRepository managedRepository, DatabaseFactory factory )
    {
        this.repository = managedRepository;
        this.factory = factory;
    }

    void updateMonitorStatus( Map<String, MonitorStatus> statusByInstanceName )
    {
        lock.writeLock().lock();
        try
        {
            // Keys are already upper case, and the status map is looked up with that same
            // upper-cased name; a database with no entry in it is marked STOPPED.
            for ( String databaseName : idsByName.keySet() )
            {
                String dbNameUpperCase = databaseName.toUpperCase();
                Integer id = idsByName.get( dbNameUpperCase );

                if ( id != null )
                {
                    ManagedDatabase db = dbMap.get( id );
                    if ( db != null )
                    {
                        MonitorStatus monitorStatus = statusByInstanceName.get( dbNameUpperCase );

                        if ( monitorStatus == null )
                        {
                            monitorStatus = MonitorStatus.STOPPED;
                        }

                        db.setMonitorStatus( monitorStatus );
                    }
                }
            }
        }
        catch ( Exception e )
        {
            // The loop is not undone on failure, so databases visited before the exception keep
            // their new status.
            LOGGER.warn( "Error updating monitoring status", e );
        }
        finally
        {
            lock.writeLock().unlock();
        }
    }

    // Returns true if the set of databases has changed
    boolean updateDatabasesAndGroups( List<DatabaseProperties> databaseConfigs, List<DatabaseGroupProperties> groupConfigs )
    {
        boolean changed = false;

        lock.writeLock().lock();
        try
        {
            // Databases are synced before groups because the rebuild assigns membership from
            // dbMap; if syncing throws, changed stays false and the groups are not rebuilt.
            changed = syncDatabases( databaseConfigs );
            rebuildGroups( groupConfigs );
        }
        catch ( Exception e )
        {
            LOGGER.error( "Error updating database/group list [repo={}]", repository.getName(), e );
        }
        finally
        {
            lock.writeLock().unlock();
        }

        return changed;
    }

    /**
     * Matches configs to live databases by DatabaseProperties equality and consumes matched
     * entries from the caller's list. Only removals and additions set the result; a property
     * update does not. Example: live {A, B} with configs {B, C} removes A, updates B, creates C,
     * and returns true.
     */
    private boolean syncDatabases( List<DatabaseProperties> configs )
    {
        boolean changed = false;

        // Remove databases that are not in the new database set
        for ( Iterator<Integer> iterator = dbMap.keySet().iterator(); iterator.hasNext(); )
        {
            Integer id = iterator.next();
            ManagedDatabase database = dbMap.get( id );

            // Iterator.remove is used so entries can be dropped while iterating the key set.
            if ( !configs.contains( database.getProperties() ) )
            {
                iterator.remove();
                idsByName.remove( database.getName().toUpperCase() );
                changed = true;
            }
        }

        // Update live databases with new properties
        for ( Integer id : dbMap.keySet() )
        {
            ManagedDatabase database = dbMap.get( id );

            int index = configs.indexOf( database.getProperties() );
            if ( index > -1 )
            {
                // The name key is removed before the properties are replaced and re-added
                // afterwards, because the new properties may carry a different name.
                idsByName.remove( database.getName().toUpperCase() );
                database.setProperties( configs.get( index ) );
                // Removes by index, leaving only unmatched configs for the creation loop below.
                configs.remove( index );
                idsByName.put( database.getName().toUpperCase(), database.getId() );
            }
        }

        // Add remaining databases
        for ( DatabaseProperties properties : configs )
        {
            // Every config still in the list is treated as new and gets a fresh database from the
            // factory.
            ManagedDatabase database = factory.createManagedDatabase( repository, properties );
            dbMap.put( database.getId(), database );
            idsByName.put( database.getName().toUpperCase(), database.getId() );
            changed = true;
        }

        return changed;
    }

    private void rebuildGroups( List<DatabaseGroupProperties> groupConfigs )
    {
        groups.clear();

        ManagedDatabaseGroup ungroupedDatabaseGroup = new ManagedDatabaseGroup();
        String ungroupedDatabasesId = ungroupedDatabaseGroup.getId();
        groups.put( ungroupedDatabasesId, ungroupedDatabaseGroup );

        for ( DatabaseGroupProperties groupProps : groupConfigs )
        {
            ManagedDatabaseGroup group = new ManagedDatabaseGroup( groupProps );
            groups.put( group.getId(), group );
        }

        // Assign databases to groups
        for ( ManagedDatabase database : dbMap.values() )
        {
            String groupId = database.getGroupId();
            ManagedDatabaseGroup group;
            // A null or unknown group id sends the database to the ungrouped group, and its stored
            // group id is cleared.
            if ( groupId != null && groups.containsKey( groupId ) )
                group = groups.get( groupId );
            else
            {
                database.clearGroupId();
                group = groups.get( ungroupedDatabasesId );
            }
            group.addDatabase( database );
        }
    }

    ManagedDatabase getDatabaseByName( String name )
    {
        lock.readLock().lock();
        try
        {
            // A null name throws NullPointerException; an unknown name yields a null id, for which
            // HashMap.get returns null.
            Integer id = idsByName.get( name.toUpperCase() );
            return dbMap.get( id );
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    ManagedDatabase getDatabaseById( Integer id )
    {
        lock.readLock().lock();
        try
        {
            return dbMap.get( id );
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    boolean containsDatabase( Integer id )
    {
        lock.readLock().lock();
        try
        {
            return dbMap.containsKey( id );
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    ManagedDatabase[] getDatabases()
    {
        lock.readLock().lock();
        try
        {
            // The array is built under the read lock, so its size matches the values it holds; it
            // contains the registry's own database objects.
            return dbMap.values().toArray( new ManagedDatabase[dbMap.size()] );
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    ManagedDatabaseGroup[] getGroups()
    {
        lock.readLock().lock();
        try
        {
            ManagedDatabaseGroup[] results = new ManagedDatabaseGroup[groups.size()];
            results = groups.values().toArray( results );
            return results;
        }
        finally
        {
            lock.readLock().unlock();
        }
    }

    ManagedDatabaseGroup getGroup( String id )
    {
        lock.readLock().lock();
        try
        {
            return groups.get( id );
        }
        finally
        {
            lock.readLock().unlock();
        }
    }
}
