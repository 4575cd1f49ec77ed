/*
 * Declares storage operations for availability group data, mostly scoped by an Integer database
 * id. It covers reading summaries, replica rows and a combined holder; deleting status summary,
 * database and replica rows; inserting a holder; and resolving group ids to Long keys or primary
 * links.
 */
package com.zaltadex.idc.database.dao;

import com.zaltadex.idc.database.ag.domain.AgDataHolder;
import com.zaltadex.idc.database.ag.domain.AgPrimaryLink;
import com.zaltadex.idc.database.ag.domain.AgReplicaDetail;
import com.zaltadex.idc.database.ag.domain.AgSummaryDetail;
import com.zaltadex.iwc.ag.AgHealthStatus;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface AvailabilityGroupsRepoDao {
    List<AgSummaryDetail> getAgSummaryDetail(Integer databaseId);

    List<AgReplicaDetail> getAgReplicaDetail(Integer databaseId, String agGroupId);

    AgDataHolder getAgDataHolder(Integer databaseId);

    /**
     * Status summary, database and replica rows each have their own delete, and all three are
     * scoped by the same database id.
     */
    void deleteAgStatusSummaryForDatabase(Integer databaseId);

    void deleteAgDatabaseForDatabase(Integer databaseId);

    void deleteAgReplicaForDatabase(Integer databaseId);

    int insertAgData(AgDataHolder agData);

    Long getAgIdByGroupId(Integer databaseId, String agGroupId);

    Long lookupAgGroupId(Integer databaseId, String agGroupId, String replicaName);

    Map<String, AgPrimaryLink> getAgPrimaries(Integer entityId, Set<String> agGroupIds, String replicaName);

    /**
     * Unlike the other reads, this takes no argument and groups health statuses under Integer
     * keys.
     */
    Map<Integer, List<AgHealthStatus>> getAgStatusInfo();

    String getAgNameForAgGroup(Integer clusterId, String agGroupId);
}
