/*
 * Reads the availability-group summary rows for one monitored database from the repository and
 * turns each row into an AgSummaryDetail through its builder. The single static method joins
 * CON_AG_STATUS_SUMMARY with a per-database CONAG_ table. The same id picks that table's name and
 * is bound as the DB_ID filter. The caller supplies the JdbcTemplate, and the class holds no
 * state.
 */
package com.zaltadex.idc.database.dao.jdbc;

import com.zaltadex.idc.database.ag.domain.AgSummaryDetail;
import com.zaltadex.iwc.ag.AgHealthStatus;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

public class AvailabilityGroupsRepoDaoHelper {

    /**
     * The private constructor blocks instantiation, since the class has only a static method.
     */
    private AvailabilityGroupsRepoDaoHelper() {
    }

    public static List<AgSummaryDetail> getAgSummaryDetail(JdbcTemplate jdbcTemplate, Integer databaseId) {
        // With databaseId 5, the join targets CONAG_5 and the bound DB_ID parameter is also 5.
        String query = "SELECT AG.GROUP_ID, AG.AG_NAME, HEALTH_STATUS, REPLICA_ROLE, PRIMARY_REPLICA, PRIMARY_REPLICA_FAILOVER_MODE, REPLICA_COUNT, DATABASE_COUNT, INSTANCE_NAME FROM CON_AG_STATUS_SUMMARY S JOIN CONAG_" + databaseId + " AG ON AG.ID = S.AG_ID WHERE DB_ID = ?";
        return jdbcTemplate.query(
                query,
                new Object[]{databaseId},
                (rs, rowNum) ->
                {
                    String agGroupId = rs.getString("GROUP_ID");
                    String agName = rs.getString("AG_NAME");
                    // The integer health code is converted through AgHealthStatus.fromInt. Under
                    // JDBC, getInt returns 0 for SQL NULL, so a null status reaches fromInt as 0.
                    AgHealthStatus agStatus = AgHealthStatus.fromInt(rs.getInt("HEALTH_STATUS"));
                    String agReplicaRole = rs.getString("REPLICA_ROLE");
                    String primaryReplica = rs.getString("PRIMARY_REPLICA");
                    int failoverMode = rs.getInt("PRIMARY_REPLICA_FAILOVER_MODE");
                    int AGReplicaCount = rs.getInt("REPLICA_COUNT");
                    int agDBCount = rs.getInt("DATABASE_COUNT");
                    String agInstance = rs.getString("INSTANCE_NAME");

                    // The database id comes from the method argument rather than from the row.
                    return new AgSummaryDetail.AgSummaryStatusBuilder()
                            .databaseId(databaseId)
                            .groupId(agGroupId)
                            .agStatus(agStatus)
                            .agName(agName)
                            .instanceName(agInstance)
                            .agReplicaRole(agReplicaRole)
                            .primaryReplica(primaryReplica)
                            .replicaCount(AGReplicaCount)
                            .databaseCount(agDBCount)
                            .failoverMode(failoverMode)
                            .build();
                });
    }
}
