/*
 * Value object for one database's availability-group replica state, created only through the
 * nested builder because the constructor is private. Callers set fields on the builder in any
 * order and call build(), which hands the builder to the constructor to copy every field.
 * createBuilderForObject goes the other way, turning an existing instance back into a builder so a
 * modified copy can be built. The constructor truncates the hardened time to whole seconds, so
 * equals and hashCode, which both cover all thirteen fields, treat times differing only below a
 * second as the same. The display getters turn raw codes and numbers into text and return null or
 * an empty string when the source value is missing.
 */
package com.zaltadex.idc.database.ag.domain;

import com.zaltadex.idc.database.ag.AgUtils;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.ag.AgHealthStatus;
import com.zaltadex.iwc.utils.DateFormatFactory;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.temporal.ChronoUnit;
import java.util.Date;

public class AgDatabaseDetail {

    private final Integer databaseId;

    private final String groupId;

    private final AgHealthStatus synchronizationHealth;

    private final String databaseName;

    private final String replicaName;

    private final Integer replicaAvailabilityMode;

    private final Integer synchronizationState;

    private final Boolean isFailoverReady;

    private final Long estimatedRecoveryTime;

    private final Integer estimatedDataLoss;

    private final String lastHardenedLsn;

    /**
     * Not final because the constructor assigns it only when the builder holds a time; with no
     * time it stays null.
     */
    private Date lastHardenedTime;

    private final Integer replicaRole;

    /**
     * Copies each builder field as is, except the hardened time, which is truncated.
     */
    private AgDatabaseDetail(final AgDatabaseDetailBuilder builder) {
        this.databaseId = builder.databaseId;
        this.groupId = builder.groupId;
        this.synchronizationHealth = builder.synchronizationHealth;
        this.databaseName = builder.databaseName;
        this.replicaName = builder.replicaName;
        this.replicaAvailabilityMode = builder.replicaAvailabilityMode;
        this.synchronizationState = builder.synchronizationState;
        this.isFailoverReady = builder.isFailoverReady;
        this.estimatedRecoveryTime = builder.estimatedRecoveryTime;
        this.estimatedDataLoss = builder.estimatedDataLoss;
        this.lastHardenedLsn = builder.lastHardenedLsn;
        if (builder.lastHardenedTime != null) {
        	// Date.from builds a new Date from the truncated instant, so later changes to the
        	// builder's Date do not reach this object; for example 10:15:07.842 is stored as
        	// 10:15:07.000.
        	this.lastHardenedTime = Date.from(builder.lastHardenedTime.toInstant().truncatedTo(ChronoUnit.SECONDS));
        }
        this.replicaRole = builder.replicaRole;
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
     * Returns null when no health status is set, otherwise the status's own display text.
     */
    public String getSynchronizationHealthDescription() {
    	if (synchronizationHealth == null) {
    		return null; 
    	}
    	return synchronizationHealth.getDisplayValue(); 
    }
    
    public String getDatabaseName() {
        return databaseName;
    }

    public String getReplicaName() {
        return replicaName;
    }

    public Integer getReplicaAvailabilityMode() {
        return replicaAvailabilityMode;
    }

    public Integer getSynchronizationState() {
        return synchronizationState;
    }

    /**
     * Passes the raw state code to AgUtils, including a null code, and returns whatever text
     * AgUtils maps it to.
     */
    public String getSynchronizationStateDescription() {
        return AgUtils.getSynchronizationStateDescription(synchronizationState);
    }

    /**
     * A null flag counts as not ready, so callers cannot tell an unknown readiness from a negative
     * one.
     */
    public boolean isFailoverReady() {
        if (isFailoverReady != null) {
            return isFailoverReady.booleanValue();
        }
        return false;
    }

    /**
     * Returns null when unset; otherwise the raw value goes to DateTimeUtils.formatTime with the
     * SECOND_FORMAT option.
     */
    public String getEstimatedRecoveryTimeDisplay() {
		if (estimatedRecoveryTime != null) {
			return DateTimeUtils.formatTime(estimatedRecoveryTime.longValue(), DateTimeUtils.Format.SECOND_FORMAT);
		}
		return null; 
	}
    
    public Long getEstimatedRecoveryTime() {
        return estimatedRecoveryTime;
    }

    public Integer getEstimatedDataLoss() {
        return estimatedDataLoss;
    }
    
    /**
     * Same formatting as the recovery time; the Integer is widened to long before it is formatted,
     * and the result is null when unset.
     */
    public String getEstimatedDataLossDisplay() {
		if (estimatedDataLoss != null) {
			return DateTimeUtils.formatTime(estimatedDataLoss.longValue(), DateTimeUtils.Format.SECOND_FORMAT);
		}
		return null; 
	}
    
    public String getLastHardenedLsn() {
        return lastHardenedLsn;
    }
    
    /**
     * Unlike getLastHardenedLsn, returns an empty string rather than null, so views can print it
     * directly.
     */
    public String getLastHardenedLsnDisplay() {
    	return getLastHardenedLsn() == null ? "" : lastHardenedLsn.toString();    	    	
    }
    
    public String getLastHardenedLsnPadded() {
    	// Missing LSNs become an empty string; otherwise the LSN text goes to StringUtils.leftPad
    	// with a width of 25 and "0" as the padding character.
    	return getLastHardenedLsn() == null ? "" : StringUtils.leftPad(lastHardenedLsn.toString(), 25, "0");    	    	
    }
    
    public Date getLastHardenedTime() {
        return lastHardenedTime;
    }
    
    public String getLastHardenedTimeDisplay() {
    	// Empty string when no time is set; otherwise the time is formatted with the short
    	// day-time format from DateFormatFactory.
    	return getLastHardenedTime() != null ? DateFormatFactory.getShortDayTimeFormat().format(getLastHardenedTime()) : "";
    }

    public Integer getReplicaRole() {
        return replicaRole;
    }
    
    public String getReplicaRoleDescription() {
    	return AgUtils.getReplicaRoleDescription(replicaRole);
    }

    @Override
    public String toString() {
        // Health, state and role are printed as descriptions rather than raw codes, and the
        // readiness flag goes through isFailoverReady, so a null flag prints as false.
        final String echoFormat = "AgDatabaseDetail [databaseId=%s, groupId=%s, synchronizationHealth=%s, databaseName=%s, replicaName=%s, "
                + "replicaAvailabilityMode=%s, synchronizationState=%s, isFailoverReady=%s, estimatedRecoveryTime=%s, "
                + "estimatedDataLoss=%s, lastHardenedLsn=%s, lastHardenedTime=%s, role=%s]";
        return String.format(echoFormat, getDatabaseId(), getGroupId(), getSynchronizationHealthDescription(), getDatabaseName(), getReplicaName(),
                getReplicaAvailabilityMode(), getSynchronizationStateDescription(), isFailoverReady(), getEstimatedRecoveryTime(),
                getEstimatedDataLoss(), getLastHardenedLsn(), getLastHardenedTime(), getReplicaRoleDescription());
    }

    @Override
    public int hashCode() {
        // Folds all thirteen fields with the usual multiply-by-31 scheme, counting a null field as
        // 0, so objects that equals accepts as equal get the same hash.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((databaseName == null) ? 0 : databaseName.hashCode());
        result = prime * result + ((estimatedDataLoss == null) ? 0 : estimatedDataLoss.hashCode());
        result = prime * result + ((estimatedRecoveryTime == null) ? 0 : estimatedRecoveryTime.hashCode());
        result = prime * result + ((databaseId == null) ? 0 : databaseId.hashCode());
        result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
        result = prime * result + ((isFailoverReady == null) ? 0 : isFailoverReady.hashCode());
        result = prime * result + ((lastHardenedLsn == null) ? 0 : lastHardenedLsn.hashCode());
        result = prime * result + ((lastHardenedTime == null) ? 0 : lastHardenedTime.hashCode());
        result = prime * result + ((replicaAvailabilityMode == null) ? 0 : replicaAvailabilityMode.hashCode());
        result = prime * result + ((replicaName == null) ? 0 : replicaName.hashCode());
        result = prime * result + ((replicaRole == null) ? 0 : replicaRole.hashCode());
        result = prime * result + ((synchronizationHealth == null) ? 0 : synchronizationHealth.hashCode());
        result = prime * result + ((synchronizationState == null) ? 0 : synchronizationState.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires an exact class match rather than instanceof.
        if (getClass() != obj.getClass()) {
            return false;
        }
        // Each block below accepts the field only when both sides are null or both hold equal
        // values, and returns false at the first mismatch.
        AgDatabaseDetail other = (AgDatabaseDetail) obj;
        if (lastHardenedLsn == null) {
            if (other.lastHardenedLsn != null) {
                return false;
            }
        }
        else if (!lastHardenedLsn.equals(other.lastHardenedLsn)) {
            return false;
        }
        if (lastHardenedTime == null) {
            if (other.lastHardenedTime != null) {
                return false;
            }
        }
        else if (!lastHardenedTime.equals(other.lastHardenedTime)) {
            return false;
        }
        if (databaseName == null) {
            if (other.databaseName != null) {
                return false;
            }
        }
        else if (!databaseName.equals(other.databaseName)) {
            return false;
        }
        if (estimatedDataLoss == null) {
            if (other.estimatedDataLoss != null) {
                return false;
            }
        }
        else if (!estimatedDataLoss.equals(other.estimatedDataLoss)) {
            return false;
        }
        if (estimatedRecoveryTime == null) {
            if (other.estimatedRecoveryTime != null) {
                return false;
            }
        }
        else if (!estimatedRecoveryTime.equals(other.estimatedRecoveryTime)) {
            return false;
        }
        if (databaseId == null) {
            if (other.databaseId != null) {
                return false;
            }
        }
        else if (!databaseId.equals(other.databaseId)) {
            return false;
        }
        if (groupId == null) {
            if (other.groupId != null) {
                return false;
            }
        }
        else if (!groupId.equals(other.groupId)) {
            return false;
        }
        if (isFailoverReady == null) {
            if (other.isFailoverReady != null) {
                return false;
            }
        }
        else if (!isFailoverReady.equals(other.isFailoverReady)) {
            return false;
        }
        if (replicaAvailabilityMode == null) {
            if (other.replicaAvailabilityMode != null) {
                return false;
            }
        }
        else if (!replicaAvailabilityMode.equals(other.replicaAvailabilityMode)) {
            return false;
        }
        if (replicaName == null) {
            if (other.replicaName != null) {
                return false;
            }
        }
        else if (!replicaName.equals(other.replicaName)) {
            return false;
        }
        if (replicaRole == null) {
        	if (other.replicaRole != null) {
        		return false;
        	}
        }
        else if (!replicaRole.equals(other.replicaRole)) {
        	return false;
        }
        if (synchronizationHealth == null) {
            if (other.synchronizationHealth != null) {
                return false;
            }
        }
        else if (synchronizationHealth != other.synchronizationHealth) {
            return false;
        }
        if (synchronizationState == null) {
            if (other.synchronizationState != null) {
                return false;
            }
        }
        else if (!synchronizationState.equals(other.synchronizationState)) {
            return false;
        }
        return true;
    }

    /**
     * The new builder receives the already truncated time, so building it without changes gives an
     * object equal to this one.
     */
    @JsonIgnore
    public AgDatabaseDetailBuilder createBuilderForObject() {
        return new AgDatabaseDetailBuilder()
        	.databaseId(databaseId)
        	.groupId(groupId)
            .synchronizationHealth(synchronizationHealth)
            .databaseName(databaseName)
            .replicaName(replicaName)
            .replicaAvailabilityMode(replicaAvailabilityMode)
            .synchronizationState(synchronizationState)
            .isFailoverReady(isFailoverReady)
            .estimatedRecoveryTime(estimatedRecoveryTime)
            .estimatedDataLoss(estimatedDataLoss)
            .lastHardenedLsn(lastHardenedLsn)
            .lastHardenedTime(lastHardenedTime)
            .replicaRole(replicaRole);
    }

    /**
     * Mutable builder with no validation: any field left unset stays null in the built object, and
     * build() may be called more than once to get separate objects that share the same field
     * values.
     */
    public static class AgDatabaseDetailBuilder {

        private Integer databaseId;

        private String groupId;
        
        private AgHealthStatus synchronizationHealth;

        private String databaseName;

        private String replicaName;

        private Integer replicaAvailabilityMode;

        private Integer synchronizationState;

        private Boolean isFailoverReady;

        private Long estimatedRecoveryTime;

        private Integer estimatedDataLoss;

        private String lastHardenedLsn;
        
        private Date lastHardenedTime;
        
        private Integer replicaRole;
 
        public AgDatabaseDetailBuilder databaseId(final Integer databaseId) {
            this.databaseId = databaseId;
            return this;
        }
        
        public AgDatabaseDetailBuilder groupId(final String groupId) {
        	this.groupId = groupId;
        	return this;
        }
        
        public AgDatabaseDetailBuilder synchronizationHealth(final AgHealthStatus synchronizationHealth) {
            this.synchronizationHealth = synchronizationHealth;
            return this;
        }

        public AgDatabaseDetailBuilder databaseName(final String databaseName) {
            this.databaseName = databaseName;
            return this;
        }

        public AgDatabaseDetailBuilder replicaName(final String replicaName) {
            this.replicaName = replicaName;
            return this;
        }

        public AgDatabaseDetailBuilder replicaAvailabilityMode(final Integer replicaAvailabilityMode) {
            this.replicaAvailabilityMode = replicaAvailabilityMode;
            return this;
        }

        public AgDatabaseDetailBuilder synchronizationState(final Integer synchronizationState) {
            this.synchronizationState = synchronizationState;
            return this;
        }

        public AgDatabaseDetailBuilder isFailoverReady(final Boolean isFailoverReady) {
            this.isFailoverReady = isFailoverReady;
            return this;
        }

        public AgDatabaseDetailBuilder estimatedRecoveryTime(final Long estimatedRecoveryTime) {
            this.estimatedRecoveryTime = estimatedRecoveryTime;
            return this;
        }

        public AgDatabaseDetailBuilder estimatedDataLoss(final Integer estimatedDataLoss) {
            this.estimatedDataLoss = estimatedDataLoss;
            return this;
        }

        public AgDatabaseDetailBuilder lastHardenedLsn(final String lastHardenedLsn) {
            this.lastHardenedLsn = lastHardenedLsn;
            return this;
        }
        
        /**
         * The Date is held by reference until build(), where the constructor replaces it with a
         * truncated copy.
         */
        public AgDatabaseDetailBuilder lastHardenedTime(final Date lastHardenedTime) {
            this.lastHardenedTime = lastHardenedTime;
            return this;
        }
        
        public AgDatabaseDetailBuilder replicaRole(final Integer replicaRole) {
        	this.replicaRole = replicaRole;
        	return this;
        }
        
        /**
         * Performs no checks, so an object with every field null is possible.
         */
        public AgDatabaseDetail build() {
            return new AgDatabaseDetail(this);
        }
    }
}
