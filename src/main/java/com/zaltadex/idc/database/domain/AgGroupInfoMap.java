package com.zaltadex.idc.database.domain;

import java.util.HashMap;
import java.util.Map;

/**
 * POJO class for storing AvailabilityGroup information 
 * for an individual monitored database 
 *
 */

public class AgGroupInfoMap {
    
    /**
     * Several databases may map to the same AgGroupInfo instance, which is the one stored under
     * its groupId.
     */
    private Map<String, AgGroupInfo> groupInfoByDbMap = new HashMap<String, AgGroupInfo>();
    private Map<String, AgGroupInfo> groupInfoByGroupIdMap = new HashMap<String, AgGroupInfo>();

    /**
     * Constructor.
     *
     */
    public AgGroupInfoMap() {
    }

    /**
     * Adds the AgGroupInfo of a database, reusing an already known one with the same groupId.
     * 
     * @param dbName the database name
     * @param agGroupInfo the AgGroupInfo
     */
    public void addAgGroupInfo(String dbName, AgGroupInfo agGroupInfo) {
        // The first info registered for a groupId wins. A later info with the same groupId is
        // dropped, even if its id or name differ.
        AgGroupInfo agGrpInfoFromGroupId = groupInfoByGroupIdMap.get(agGroupInfo.getGroupId());
        if (agGrpInfoFromGroupId != null) {
            //keep and use from Map
            agGroupInfo = agGrpInfoFromGroupId;
        } else {
            groupInfoByGroupIdMap.put(agGroupInfo.getGroupId(), agGroupInfo);
        }
        // Re-adding a dbName replaces its previous mapping, but the old entry stays in the groupId
        // map.
        groupInfoByDbMap.put(dbName, agGroupInfo);
    }
    
    /**
     * Gets AgGroupInfo from groupId.
     * 
     * @param groupId the groupId
     * 
     * @return the AgGroupInfo, or null if not found
     */
    public AgGroupInfo getAgGroupInfoByGroupId(String groupId) {
        return groupInfoByGroupIdMap.get(groupId);
    }
    
    
    /**
     * Gets AgGroupInfo from dbName.
     * 
     * @param dbName the dbName
     * 
     * @return the AgGroupInfo, or null if not found
     */
    public AgGroupInfo getAgGroupInfoByDbName(String dbName) {
        return groupInfoByDbMap.get(dbName);
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Prints only the by-database map.
        return "AgGroupInfoMap [groupInfoMap=" + groupInfoByDbMap + "]";
    }
    

}
