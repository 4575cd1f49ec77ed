/*
 * Holds one database's AG detail lists together with its listener, cluster and AG-on-listener
 * names. These are set only through the constructors, since the class has no setters. The lists
 * are stored as given, and AgUtils reads them when comparing two holders and when finding the
 * summary detail for the listener.
 */
package com.zaltadex.idc.database.ag.domain;

import com.zaltadex.idc.database.ag.AgUtils;

import java.util.List;

public class AgDataHolder {

    private Integer databaseId;
    private List<AgSummaryDetail> agSummaryDetail;
    private List<AgReplicaDetail> agReplicaDetail;
    private List<AgDatabaseDetail> agDatabaseDetail;
    private String agListenerName;
    private String agClusterName;
    private String agNameOnListener;

    /**
     * Leaves every list and name null, so comparing a holder built this way in AgUtils yields no
     * events.
     */
    public AgDataHolder(Integer databaseId) {
        this.databaseId = databaseId;
    }

    public AgDataHolder(Integer databaseId, List<AgSummaryDetail> agSummaryDetail,
                        List<AgReplicaDetail> agReplicaDetail, List<AgDatabaseDetail> agDatabaseDetail,
                        String agListenerName, String agClusterName, String agNameOnListener) {
        this.databaseId = databaseId;
        this.agSummaryDetail = agSummaryDetail;
        this.agReplicaDetail = agReplicaDetail;
        this.agDatabaseDetail = agDatabaseDetail;
        this.agListenerName = agListenerName;
        this.agClusterName = agClusterName;
        this.agNameOnListener = agNameOnListener;
    }

    public Integer getDatabaseId() {
        return databaseId;
    }

    public List<AgSummaryDetail> getAgSummaryDetail() {
        return agSummaryDetail;
    }

    public List<AgReplicaDetail> getAgReplicaDetail() {
        return agReplicaDetail;
    }

    public List<AgDatabaseDetail> getAgDatabaseDetail() {
        return agDatabaseDetail;
    }

    public String getAgListenerName() {
        return agListenerName;
    }

    public String getAgClusterName() {
        return agClusterName;
    }

    public String getAgNameOnListener() {
        return agNameOnListener;
    }


    /**
     * Delegates to AgUtils to find the summary detail whose AG name equals the AG name on the
     * listener. It returns null when either is missing or nothing matches.
     */
    public AgSummaryDetail getAgSummaryDetailOnListener() {
        return AgUtils.getAgSummaryDetailOnListener(this.getAgSummaryDetail(), this.getAgNameOnListener());

    }

    @Override
    public String toString() {
        return "AgDataHolder [databaseId=" + databaseId + ", agSummaryDetail=" + agSummaryDetail
                + ", agReplicaDetail=" + agReplicaDetail + ", agDatabaseDetail=" + agDatabaseDetail
                + ", agListenerName=" + agListenerName + ", agClusterName=" + agClusterName + ", agNameOnListener="
                + agNameOnListener + "]";
    }

}
