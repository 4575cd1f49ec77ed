/*
 * Summarizes one AG replica from a list of per-database detail records. The builder collects the
 * replica's identifying fields and the raw records, and construction derives four values from the
 * records that belong to this replica: a sync status, the worst recovery time, the worst data loss
 * and a failover-readiness label. These derived values are computed once in the constructor and
 * only read afterwards, while the description getters turn stored numeric codes into text through
 * AgUtils lookups. Instances come only from AgReplicaDetailBuilder, and createBuilderForObject
 * returns a builder seeded with an instance's inputs, so a changed copy can be built and
 * re-derived.
 */
package com.zaltadex.idc.database.ag.domain;

import com.zaltadex.idc.database.ag.AgUtils;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.ag.AgHealthStatus;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * No setters exist, so the non-final fields are assigned only inside initializeDatabaseValues
 * during construction.
 */
public class AgReplicaDetail {

    private final Integer databaseId;
    private final String groupId;
    private final AgHealthStatus synchronizationHealth;
    private final Integer replicaRole;
    private final Integer connectedState;
    private final String replicaName;
    private final Integer replicaAvailabilityMode;
    private final Integer replicaFailoverMode;
    /**
     * Holds only the records whose replica name matches replicaName. It is an immutable empty list
     * when the input was null or empty, and null when groupId or synchronizationHealth was
     * missing.
     */
    private List<AgDatabaseDetail> agDatabaseDetailList;
    /**
     * These four derived values stay null unless a branch of initializeDatabaseValues sets them.
     * Once the empty-input branch or the full derivation has run, failoverReadiness is "Data loss"
     * or "No data loss".
     */
    private String syncStatusDescription;
    private Long estimatedRecoveryTime;
    private String failoverReadiness;
    private Long estimatedDataLoss;

    private AgReplicaDetail(AgReplicaDetailBuilder builder) {
        this.databaseId = builder.databaseId;
        this.groupId = builder.groupId;
        this.synchronizationHealth = builder.synchronizationHealth;
        this.replicaRole = builder.replicaRole;
        this.connectedState = builder.connectedState;
        this.replicaName = builder.replicaName;
        this.replicaAvailabilityMode = builder.replicaAvailabilityMode;
        this.replicaFailoverMode = builder.replicaFailoverMode;
        // This call reads groupId, synchronizationHealth and replicaName, so it must stay after
        // those assignments; moved earlier, it would see them as null and skip derivation.
        this.initializeDatabaseValues(builder.agDatabaseDetailList);
    }

    /**
     * Derives the values in a fixed order: filter to this replica, then sync status, recovery
     * time, data loss, and last readiness, which depends on the data loss result. Recovery time
     * ignores null entries and is null only when no record has one, whereas a single null data
     * loss entry makes the whole data loss null.
     */
    private void initializeDatabaseValues(List<AgDatabaseDetail> agDatabaseDetailList) {
        // On empty input, estimatedRecoveryTime and estimatedDataLoss are left null while the
        // status and readiness get fixed defaults.
        if (agDatabaseDetailList == null || agDatabaseDetailList.isEmpty()) {
            this.agDatabaseDetailList = Collections.emptyList();
            this.syncStatusDescription = "Unknown";
            this.failoverReadiness = "Data loss";
            return;
        }

        //If any of these details are missing then I am not initializing dependent values
        boolean requiresDetails = groupId != null && synchronizationHealth != null;
        // Returning here leaves the list, sync status and readiness all null, unlike the
        // empty-input case, so getSyncStatus, getFailoverReadiness and getAgDatabaseDetailList can
        // return null.
        if (!requiresDetails) {
            return;
        }

        //Filter out details by replica so we are only analyzing its related details, not every record
        this.agDatabaseDetailList = agDatabaseDetailList.stream()
                .filter(detail -> detail.getReplicaName().equals(replicaName))
                .collect(Collectors.toList());

        //Retrieve sync status description from the most conservative state value (the lowest one)
        String syncStatusDescription = "Unknown";
        // A null replicaName matches no record, because equals(null) is false, so the filtered
        // list is empty and later values keep their defaults. Records with a null state are
        // dropped before min so the comparator never sees null; for example, states 2, null and 1
        // pick the record with 1 and use its description. If no record has a state, the status
        // stays "Unknown".
        Optional<AgDatabaseDetail> agDatabaseDetail = this.agDatabaseDetailList.stream()
                .filter(detail -> detail.getSynchronizationState() != null)
                .min(Comparator.comparing(detail -> detail.getSynchronizationState()));
        if (agDatabaseDetail.isPresent()) {
            syncStatusDescription = agDatabaseDetail.get().getSynchronizationStateDescription();
        }
        this.syncStatusDescription = syncStatusDescription;

        //Get the max estimated recovery time for the replica
        this.estimatedRecoveryTime = this.agDatabaseDetailList.stream()
                .map(detail -> detail.getEstimatedRecoveryTime())
                .filter(rt -> rt != null)
                .max(Comparator.comparing(Function.identity()))
                .orElse(null);

        //Get the worst case (highest) data loss value for all of the most recent recorded data loss values for the replica's datbases
        for (AgDatabaseDetail detail : this.agDatabaseDetailList) {
            // Worst-case scan. Any record with null data loss resets the result to null and stops
            // the loop; otherwise the running value rises to the larger one. For example, 5, 12, 3
            // gives 12; 5, null, 8 gives null; an empty filtered list leaves it null.
            Integer detailDataLoss = detail.getEstimatedDataLoss();
            if (detailDataLoss == null) {
                this.estimatedDataLoss = null;
                break;
            } else if (this.estimatedDataLoss != null && this.estimatedDataLoss >= detailDataLoss) {
                continue;
            }
            // Widened to Long because the field is Long while each record reports an Integer.
            this.estimatedDataLoss = detailDataLoss.longValue();
        }

        //Use the data loss value we derived from the details first to determine if DL is possible.
        //If there isn't a data loss value for this AG depending on the condition of the detail values then a null value is returned for the AG
        //one last check to determine if data loss is possible is based on finding a detail record not marked as
        //failover ready, meaning data loss is possible for that AG replica
        boolean dataLossPossible = estimatedDataLoss == null || estimatedDataLoss > 0;
        // Only a value of zero or less reaches this check. Readiness then still becomes "Data
        // loss" if any filtered record is not failover ready; for example, data loss 0 with one
        // record not ready gives "Data loss".
        if (!dataLossPossible) {
            dataLossPossible = this.agDatabaseDetailList.stream().anyMatch(detail -> !detail.isFailoverReady());
        }

        if (dataLossPossible) {
            this.failoverReadiness = "Data loss";
        } else {
            this.failoverReadiness = "No data loss";
        }
    }

    public Integer getDatabaseId() {
        return databaseId;
    }

    public String getGroupId() {
        return groupId;
    }

    public AgHealthStatus getSynchronizationHealth() {
        return synchronizationHealth;
    }

    /**
     * Returns null instead of calling getDisplayValue on a missing status.
     */
    public String getSynchronizationHealthDescription() {
        if (synchronizationHealth == null) {
            return null;
        }
        return synchronizationHealth.getDisplayValue();
    }

    public String getReplicaName() {
        return replicaName;
    }

    public Integer getReplicaRole() {
        return replicaRole;
    }

    /**
     * The description getters convert the stored code through AgUtils on every call; nothing is
     * cached.
     */
    public String getReplicaRoleDescription() {
        return AgUtils.getReplicaRoleDescription(replicaRole);
    }

    public Integer getReplicaAvailabilityMode() {
        return replicaAvailabilityMode;
    }

    public String getReplicaAvailabilityModeDescription() {
        return AgUtils.getReplicaAvailabilityModeDescription(replicaAvailabilityMode);
    }

    public Integer getReplicaFailoverMode() {
        return replicaFailoverMode;
    }

    public String getReplicaFailoverModeDescription() {
        return AgUtils.getReplicaFailoverModeDescription(replicaFailoverMode);
    }

    public Integer getConnectedState() {
        return connectedState;
    }

    public String getConnectedStateDescription() {
        return AgUtils.getConnectedStateDescription(connectedState);
    }

    @JsonIgnore
    public List<AgDatabaseDetail> getAgDatabaseDetailList() {
        return agDatabaseDetailList;
    }

    /**
     * The getter name differs from the field name, so Jackson exposes this value as syncStatus.
     */
    public String getSyncStatus() {
        return syncStatusDescription;
    }

    /**
     * Null when no record had a recovery time; the raw number stays available from
     * getEstimatedRecoveryTime.
     */
    public String getEstimatedRecoveryTimeDisplay() {
        if (estimatedRecoveryTime != null) {
            return DateTimeUtils.formatTime(estimatedRecoveryTime, DateTimeUtils.Format.SECOND_FORMAT);
        }
        return null;
    }

    public Long getEstimatedRecoveryTime() {
        return estimatedRecoveryTime;
    }

    public String getFailoverReadiness() {
        return failoverReadiness;
    }

    public Long getEstimatedDataLoss() {
        return estimatedDataLoss;
    }

    /**
     * Null whenever estimatedDataLoss is null, which includes the case where any matching record
     * lacked a value.
     */
    public String getEstimatedDataLossDisplay() {
        if (estimatedDataLoss != null) {
            return DateTimeUtils.formatTime(estimatedDataLoss, DateTimeUtils.Format.SECOND_FORMAT);
        }
        return null;
    }

    @Override
    public String toString() {
        // Prints descriptions instead of raw codes and leaves out the record list.
        return "AgReplicaDetail [databaseId=" + this.getDatabaseId() + ", groupId=" + this.getGroupId()
                + ", synchronizationHealth=" + this.getSynchronizationHealthDescription() 
                + ", replicaRole=" + this.getReplicaRoleDescription() + ", connectedState=" + this.getConnectedStateDescription()
                + ", replicaName=" + this.getReplicaName() + ", replicaAvailabilityMode=" + this.getReplicaAvailabilityModeDescription()
                + ", replicaFailoverMode=" + this.getReplicaFailoverModeDescription() + ", syncStatusDescription=" + this.getSyncStatus()
                + ", estimatedRecoveryTime=" + this.getEstimatedRecoveryTime() + ", failoverReadiness=" + this.getFailoverReadiness()
                + ", estimatedDataLoss=" + this.getEstimatedDataLoss() + "]";
    }

    /**
     * Mixes in all thirteen fields, including the derived ones and the filtered list, which are
     * the same fields equals compares.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((agDatabaseDetailList == null) ? 0 : agDatabaseDetailList.hashCode());
        result = prime * result + ((connectedState == null) ? 0 : connectedState.hashCode());
        result = prime * result + ((estimatedDataLoss == null) ? 0 : estimatedDataLoss.hashCode());
        result = prime * result + ((estimatedRecoveryTime == null) ? 0 : estimatedRecoveryTime.hashCode());
        result = prime * result + ((failoverReadiness == null) ? 0 : failoverReadiness.hashCode());
        result = prime * result + ((databaseId == null) ? 0 : databaseId.hashCode());
        result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
        result = prime * result + ((replicaAvailabilityMode == null) ? 0 : replicaAvailabilityMode.hashCode());
        result = prime * result + ((replicaFailoverMode == null) ? 0 : replicaFailoverMode.hashCode());
        result = prime * result + ((replicaName == null) ? 0 : replicaName.hashCode());
        result = prime * result + ((replicaRole == null) ? 0 : replicaRole.hashCode());
        result = prime * result + ((syncStatusDescription == null) ? 0 : syncStatusDescription.hashCode());
        result = prime * result + ((synchronizationHealth == null) ? 0 : synchronizationHealth.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AgReplicaDetail other = (AgReplicaDetail) obj;
        // The record lists are compared through AgUtils.listsAreEqual rather than List.equals. The
        // remaining checks are null-aware field comparisons in which two nulls match.
        if (!AgUtils.listsAreEqual(this.agDatabaseDetailList, other.agDatabaseDetailList)) {
            return false;
        }
        if (this.connectedState == null) {
            if (other.connectedState != null)
                return false;
        } else if (!this.connectedState.equals(other.connectedState))
            return false;
        if (this.estimatedDataLoss == null) {
            if (other.estimatedDataLoss != null)
                return false;
        } else if (!this.estimatedDataLoss.equals(other.estimatedDataLoss))
            return false;
        if (this.estimatedRecoveryTime == null) {
            if (other.estimatedRecoveryTime != null)
                return false;
        } else if (!this.estimatedRecoveryTime.equals(other.estimatedRecoveryTime))
            return false;
        if (this.failoverReadiness == null) {
            if (other.failoverReadiness != null)
                return false;
        } else if (!this.failoverReadiness.equals(other.failoverReadiness))
            return false;
        if (this.databaseId == null) {
            if (other.databaseId != null)
                return false;
        } else if (!this.databaseId.equals(other.databaseId))
            return false;
        if (this.groupId == null) {
            if (other.groupId != null)
                return false;
        } else if (!this.groupId.equals(other.groupId))
            return false;
        if (this.replicaAvailabilityMode == null) {
            if (other.replicaAvailabilityMode != null)
                return false;
        } else if (!this.replicaAvailabilityMode.equals(other.replicaAvailabilityMode))
            return false;
        if (this.replicaFailoverMode == null) {
            if (other.replicaFailoverMode != null)
                return false;
        } else if (!this.replicaFailoverMode.equals(other.replicaFailoverMode))
            return false;
        if (this.replicaName == null) {
            if (other.replicaName != null)
                return false;
        } else if (!this.replicaName.equals(other.replicaName))
            return false;
        if (this.replicaRole == null) {
            if (other.replicaRole != null)
                return false;
        } else if (!this.replicaRole.equals(other.replicaRole))
            return false;
        if (this.syncStatusDescription == null) {
            if (other.syncStatusDescription != null)
                return false;
        } else if (!this.syncStatusDescription.equals(other.syncStatusDescription))
            return false;
        if (this.synchronizationHealth == null) {
            if (other.synchronizationHealth != null)
                return false;
        } else if (!this.synchronizationHealth.equals(other.synchronizationHealth))
            return false;
        return true;
    }

    @JsonIgnore
    public AgReplicaDetailBuilder createBuilderForObject() {
        // Copies only the inputs, and build recomputes the derived values. The list passed on is
        // already filtered, so filtering again by the same replicaName keeps it unchanged. If this
        // instance skipped derivation, its list is null, so the copy takes the empty-input branch
        // and gets "Unknown" and "Data loss" instead of null.
        return new AgReplicaDetailBuilder()
                .databaseId(this.databaseId)
                .groupId(this.groupId)
                .synchronizationHealth(this.synchronizationHealth)
                .replicaRole(this.replicaRole)
                .connectedState(this.connectedState)
                .replicaName(this.replicaName)
                .replicaAvailabilityMode(this.replicaAvailabilityMode)
                .replicaFailoverMode(this.replicaFailoverMode)
                .agDatabaseDetailList(this.agDatabaseDetailList);
    }

    /**
     * Mutable and unvalidated: every field starts null, and each setter returns the builder for
     * chaining. A builder can be built repeatedly, and each build creates a separate instance with
     * its own derived values.
     */
    public static class AgReplicaDetailBuilder {

        private Integer databaseId;
        private String groupId;
        private AgHealthStatus synchronizationHealth;
        private Integer replicaRole;
        private Integer connectedState;
        private String replicaName;
        private Integer replicaAvailabilityMode;
        private Integer replicaFailoverMode;
        /**
         * Kept by reference until build. The constructor reads it but stores a new filtered list,
         * except on the empty-input branch.
         */
        private List<AgDatabaseDetail> agDatabaseDetailList;

        public AgReplicaDetailBuilder databaseId(Integer databaseId) {
            this.databaseId = databaseId;
            return this;
        }

        public AgReplicaDetailBuilder groupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        public AgReplicaDetailBuilder synchronizationHealth(AgHealthStatus synchronizationHealth) {
            this.synchronizationHealth = synchronizationHealth;
            return this;
        }

        public AgReplicaDetailBuilder replicaRole(Integer replicaRole) {
            this.replicaRole = replicaRole;
            return this;
        }

        public AgReplicaDetailBuilder connectedState(Integer connectedState) {
            this.connectedState = connectedState;
            return this;
        }

        public AgReplicaDetailBuilder replicaName(String replicaName) {
            this.replicaName = replicaName;
            return this;
        }

        public AgReplicaDetailBuilder replicaAvailabilityMode(Integer replicaAvailabilityMode) {
            this.replicaAvailabilityMode = replicaAvailabilityMode;
            return this;
        }

        public AgReplicaDetailBuilder replicaFailoverMode(Integer replicaFailoverMode) {
            this.replicaFailoverMode = replicaFailoverMode;
            return this;
        }

        public AgReplicaDetailBuilder agDatabaseDetailList(List<AgDatabaseDetail> agDatabaseDetailList) {
            this.agDatabaseDetailList = agDatabaseDetailList;
            return this;
        }

        public AgReplicaDetail build() {
            return new AgReplicaDetail(this);
        }
    }
}
