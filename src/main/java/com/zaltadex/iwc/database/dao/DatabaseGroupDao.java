package com.zaltadex.iwc.database.dao;

import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;
import com.zaltadex.iwc.database.groups.DatabaseGroupType;

import java.util.List;

/**
 * Reads and writes database groups and the group each monitored database belongs to.
 */
public interface DatabaseGroupDao extends RepositoryAccessingDao {
    /**
     * Saves (creates if necessary) a database group
     * @param id the id of the group, null if it does not already exist
     * @param name the name of the group
     * @param groupType the type of group
     * @param dbIds a list of ids of databases to add to the group
     * @return the database group id
     */
    public int saveDatabaseGroup(Integer id, String name, DatabaseGroupType groupType, List<Integer> dbIds);
    /**
     * Inserts using the id given by the caller rather than one that is generated.
     */
    public void saveDatabaseGroupWithIdentification(long id, String name, DatabaseGroupType groupType, String signature);
    /**
     * Returns the lowest matching CDB group id for the signature.
     */
    public long getCDBDatabaseGroupBySignature(String signature);
    public void addDatabasesToGroup(List<Integer> dbIds, long grpId);
    public String getDatabaseGroupName(long grpId);

    void deleteDatabaseGroup(int id);
    boolean getGroupNameExists(String grpName, Integer grpId);
    void ungroupDatabase(String dbId);
    long getCdbGroupByDbId(String dbId);
    String getCdbGroupSignatureByDbId(String dbId);
    boolean isExistingDatabaseGroup(int groupId);
    int getDatabaseGroupId(String databaseGroupName);
}
