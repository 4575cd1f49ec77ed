/*
 * Collects ManagedDatabase instances under a DatabaseGroupProperties record and exposes the
 * group's name, type, id and signature from those properties. Equality and hash depend on the id
 * alone. Databases are kept in insertion order without duplicates. createGroup copies the
 * properties into a DatabaseGroup for a given repository.
 */
package com.zaltadex.iwc.core;

import com.zaltadex.iwc.core.properties.DatabaseGroupProperties;
import com.zaltadex.iwc.database.groups.DatabaseGroup;
import com.zaltadex.iwc.database.groups.DatabaseGroupType;
import com.zaltadex.iwc.repository.Repository;

import java.util.ArrayList;
import java.util.List;

public class ManagedDatabaseGroup {
    private final DatabaseGroupProperties properties;

    private final List<ManagedDatabase> databases = new ArrayList<ManagedDatabase>();

    ManagedDatabaseGroup() {
        this(new DatabaseGroupProperties(true));
    }

    ManagedDatabaseGroup(DatabaseGroupProperties properties) {
        this.properties = properties;
    }

    public String getName() {
        return properties.getName();
    }

    public DatabaseGroupType getType() {
        return properties.getType();
    }

    public String getId() {
        return properties.getId();
    }

    public String getSignature() {
        return properties.getSignature();
    }

    DatabaseGroup createGroup(Repository repo) {
        DatabaseGroup group = new DatabaseGroup(repo, getId(), getName(), getType(), getSignature());
        return group;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ManagedDatabaseGroup) {
            // Groups are equal when their ids are equal; a null id on this group throws
            // NullPointerException here, whereas hashCode tolerates it.
            return getId().equals(((ManagedDatabaseGroup) obj).getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A null id gives 31, otherwise 31 plus the id's hash, so equal ids always give equal
        // hashes.
        int result = 31;

        if (properties != null && properties.getId() != null) {
            result = result + properties.getId().hashCode();
        }
        return result;
    }

    void addDatabase(final ManagedDatabase database) {
        // contains relies on ManagedDatabase.equals, so a database equal to one already held is
        // ignored; the check scans the whole list.
        if (!databases.contains(database)) {
            databases.add(database);
        }
    }

    ManagedDatabase[] getDatabases() {
        // Returns a new array on each call, so callers cannot change the group's list through it.
        return databases.toArray(new ManagedDatabase[databases.size()]);
    }
}
