package com.zaltadex.iwc.services;

import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.groups.DatabaseGroup;
import com.zaltadex.iwc.database.groups.DatabaseGroupType;

import java.util.List;

import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;

/**
 * <p>
 * Interface to model and persist database grouping.
 * </p>
 */
public interface DatabaseGroupsService {

    /**
     * <p>
     * Adds a database to a group.
     * </p>
     *
     * @param group group to add the database to
     * @param databaseID database to add to the group
     */
    void assignDatabaseToGroup(DatabaseGroup group, MonitoredDatabase databaseID);

    /**
     * <p>
     * Removes a database from its group.
     * </p>
     *
     * @param databaseID database to remove from its group
     */
    void removeDatabaseFromGroup(int databaseID);

    /**
     * <p>
     * Creates a new Database Group or updates an existing Database Group.
     * </p>
     *
     * @param databaseGroupId (optional) existing database group ID, or <code>null</code> if creating a new group
     * @param databaseGroupName group name (must be unique)
     * @param databaseGroupType a database type
     * @param databaseIds database IDs to include in the group
     *
     * @return An ID of a database group that was created or updated
     */
    int saveDatabaseGroup(@Nullable Integer databaseGroupId, @NonNull String databaseGroupName,
            @NonNull DatabaseGroupType databaseGroupType, @NonNull List<Integer> databaseIds);

    /**
     * <p>
     * Deletes an existing Database Group. If there is a report associated with it, the reference to this group will be deleted.
     * </p>
     *
     * @param databaseGroupId the ID of Database Group to delete
     */
    void deleteDatabaseGroup(int databaseGroupId);
}
