/*
 * Holds one row of an AG summary: identifying names, a health status, a replica role code, a
 * failover mode, two counts and a primary link. AgSummaryStatusBuilder fixes every field except
 * replicaCount, databaseCount and agPrimaryLink, which setters can change afterwards.
 * agPrimaryLink can only be set that way, because the builder has no slot for it. Getters ending
 * in Desc or Description turn the stored codes into display text.
 */
package com.zaltadex.idc.database.ag.domain;

import com.zaltadex.idc.database.ag.AgUtils;
import com.zaltadex.iwc.ag.AgHealthStatus;

public class AgSummaryDetail {

    private final Integer databaseId;
    private final String groupId;
    private final AgHealthStatus agStatus;
    private final String agName;
    private final String agReplicaRole;
    private final String instanceName;
    private final String primaryReplica;
    private final Integer failoverMode;
    /**
     * replicaCount and databaseCount take part in hashCode and equals, so setting them after an
     * instance is placed in a hash-based collection changes its hash.
     */
    private Integer replicaCount;
    private Integer databaseCount;
    /**
     * Null after build until setAgPrimaryLink assigns it; it is left out of toString, hashCode and
     * equals.
     */
    private AgPrimaryLink agPrimaryLink;

    private AgSummaryDetail(AgSummaryStatusBuilder builder) {
        this.databaseId = builder.databaseId;
        this.groupId = builder.groupId;
        this.agStatus = builder.agStatus;
        this.agName = builder.agName;
        this.agReplicaRole = builder.agReplicaRole;
        this.instanceName = builder.instanceName;
        this.primaryReplica = builder.primaryReplica;
        this.failoverMode = builder.failoverMode;
        this.replicaCount = builder.replicaCount;
        this.databaseCount = builder.databaseCount;
    }

    public Integer getDatabaseId() {
        return databaseId;
    }

    public String getGroupId() {
        return groupId;
    }

    public AgHealthStatus getAgStatus() {
        return agStatus;
    }

    /**
     * Returns null rather than text when no status was given.
     */
    public String getAgStatusDescription() {
        if (agStatus == null) {
            return null;
        }
        return agStatus.getDisplayValue();
    }

    public String getAgName() {
        return agName;
    }

    public String getAgRole() {
        return agReplicaRole;
    }

    public String getInstanceName() {
        return instanceName;
    }

    /**
     * The null check must come before the switch, because switching on a null String throws
     * NullPointerException. Matching is exact and case-sensitive: "P" gives "Primary", "S" gives
     * "Secondary", and any other value, such as "p", gives "Unknown".
     */
    public String getAgRoleDesc() {
        if (agReplicaRole == null) {
            return "Unknown";
        }
        switch (agReplicaRole) {
        case "P":
            return "Primary";
        case "S":
            return "Secondary";
        default:
            return "Unknown";
        }
    }

    public String getPrimaryReplica() {
        return primaryReplica;
    }

    public Integer getFailoverMode() {
        return failoverMode;
    }

    /**
     * Uses the same AgUtils lookup as AgReplicaDetail's failover mode, so both classes render a
     * given code the same way.
     */
    public String getFailoverModeDesc() {
        return AgUtils.getReplicaFailoverModeDescription(failoverMode);
    }

    public Integer getReplicaCount() {
        return replicaCount;
    }

    public void setReplicaCount(Integer replicaCount) {
        this.replicaCount = replicaCount;
    }

    public Integer getDatabaseCount() {
        return databaseCount;
    }

    public void setDatabaseCount(Integer databaseCount) {
        this.databaseCount = databaseCount;
    }

    public AgPrimaryLink getAgPrimaryLink() {
        return agPrimaryLink;
    }

    public void setAgPrimaryLink(AgPrimaryLink agPrimaryLink) {
        this.agPrimaryLink = agPrimaryLink;
    }

    @Override
    public String toString() {
        // Shows status and role as descriptions but failoverMode as its raw code, and omits
        // agPrimaryLink.
        return "AgSummaryStatus [databaseId=" + this.getDatabaseId() + ", groupId=" + this.getGroupId()
                + ", agStatus=" + this.getAgStatusDescription() + ", agName=" + this.getAgName()
                + ", agReplicaRole=" + this.getAgRoleDesc() + ", instanceName=" + this.getInstanceName()
                + ", primaryReplica=" + this.getPrimaryReplica() + ", failoverMode=" + this.getFailoverMode()
                + ", replicaCount=" + this.getReplicaCount() + ", databaseCount=" + this.getDatabaseCount() + "]";
    }

    /**
     * Mixes in every field except agPrimaryLink, the same set equals compares, so equal objects
     * hash equally.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((agName == null) ? 0 : agName.hashCode());
        result = prime * result + ((agReplicaRole == null) ? 0 : agReplicaRole.hashCode());
        result = prime * result + ((agStatus == null) ? 0 : agStatus.hashCode());
        result = prime * result + ((databaseCount == null) ? 0 : databaseCount.hashCode());
        result = prime * result + ((failoverMode == null) ? 0 : failoverMode.hashCode());
        result = prime * result + ((databaseId == null) ? 0 : databaseId.hashCode());
        result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
        result = prime * result + ((instanceName == null) ? 0 : instanceName.hashCode());
        result = prime * result + ((primaryReplica == null) ? 0 : primaryReplica.hashCode());
        result = prime * result + ((replicaCount == null) ? 0 : replicaCount.hashCode());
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
        // Each field below is compared null-aware: two nulls match, while a null and a value do
        // not.
        AgSummaryDetail other = (AgSummaryDetail) obj;
        if (this.agName == null) {
            if (other.agName != null)
                return false;
        } else if (!this.agName.equals(other.agName))
            return false;
        if (this.agReplicaRole == null) {
            if (other.agReplicaRole != null)
                return false;
        } else if (!this.agReplicaRole.equals(other.agReplicaRole))
            return false;
        if (this.agStatus == null) {
            if (other.agStatus != null)
                return false;
        } else if (!this.agStatus.equals(other.agStatus))
            return false;
        if (this.databaseCount == null) {
            if (other.databaseCount != null)
                return false;
        } else if (!this.databaseCount.equals(other.databaseCount))
            return false;
        if (this.failoverMode == null) {
            if (other.failoverMode != null)
                return false;
        } else if (!this.failoverMode.equals(other.failoverMode))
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
        if (this.instanceName == null) {
            if (other.instanceName != null)
                return false;
        } else if (!this.instanceName.equals(other.instanceName))
            return false;
        if (this.primaryReplica == null) {
            if (other.primaryReplica != null)
                return false;
        } else if (!this.primaryReplica.equals(other.primaryReplica))
            return false;
        if (this.replicaCount == null) {
            if (other.replicaCount != null)
                return false;
        } else if (!this.replicaCount.equals(other.replicaCount))
            return false;
        return true;
    }

    /**
     * Fields start null, and the setters chain. Build copies the current values into a new
     * AgSummaryDetail, so later changes to the builder leave instances built earlier unchanged.
     */
    public static class AgSummaryStatusBuilder {

        private Integer databaseId;
        private String groupId;
        private AgHealthStatus agStatus;
        private String agName;
        private String agReplicaRole;
        private String instanceName;
        private String primaryReplica;
        private Integer failoverMode;
        private Integer replicaCount;
        private Integer databaseCount;

        public AgSummaryStatusBuilder databaseId(Integer databaseId) {
            this.databaseId = databaseId;
            return this;
        }

        public AgSummaryStatusBuilder groupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        public AgSummaryStatusBuilder agStatus(AgHealthStatus agStatus) {
            this.agStatus = agStatus;
            return this;
        }

        public AgSummaryStatusBuilder agName(String agName) {
            this.agName = agName;
            return this;
        }

        public AgSummaryStatusBuilder agReplicaRole(String agReplicaRole) {
            this.agReplicaRole = agReplicaRole;
            return this;
        }  

        public AgSummaryStatusBuilder instanceName(String instanceName) {
            this.instanceName = instanceName;
            return this;
        }

        public AgSummaryStatusBuilder primaryReplica(String primaryReplica) {
            this.primaryReplica = primaryReplica;
            return this;
        }

        public AgSummaryStatusBuilder failoverMode(Integer failoverMode) {
            this.failoverMode = failoverMode;
            return this;
        }

        public AgSummaryStatusBuilder replicaCount(Integer replicaCount) {
            this.replicaCount = replicaCount;
            return this;
        }

        public AgSummaryStatusBuilder databaseCount(Integer databaseCount) {
            this.databaseCount = databaseCount;
            return this;
        }

        public AgSummaryDetail build() {
            return new AgSummaryDetail(this);
        }
    }

}
