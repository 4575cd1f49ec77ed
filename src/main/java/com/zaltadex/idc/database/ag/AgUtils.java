/*
 * Turns AG monitoring data into display text, alertable events and annotation events. Integer
 * codes for synchronization state, replica role, availability mode, failover mode and connection
 * state map to the label constants: null stays null, and unmapped codes become Unknown.
 * getAlertableEventsByComparingAgData pairs two AgDataHolder snapshots by group id and hands each
 * pair to getAlertableEventsByComparingAgs. getAnnotationEvents reads back the detail names
 * written there and turns failover and role-change events into CustomEvent annotations. Smaller
 * helpers compare lists, pick the worst health status, find the detail on a listener, build a
 * listener database name and build a status-page URL.
 */
package com.zaltadex.idc.database.ag;

import com.zaltadex.idc.database.ag.domain.AgDataHolder;
import com.zaltadex.idc.database.ag.domain.AgSummaryDetail;
import com.zaltadex.idc.database.domain.AlertableEventType;
import com.zaltadex.idc.database.events.AlertableEvent;
import com.zaltadex.ignite.common.utils.JSONUtils;
import com.zaltadex.ignite.common.utils.NameValuePair;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.ag.AgHealthStatus;
import com.zaltadex.iwc.events.CustomEvent;
import com.zaltadex.iwc.events.CustomEventType;
import com.zaltadex.iwc.utils.ServerInfoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

public class AgUtils {

    public static final String UNKNOWN = "Unknown";
    public static final String INITIALIZING = "Initializing";
    public static final String SYNCHRONIZING = "Synchronizing";
    public static final String NOT_SYNCHRONIZING = "Not synchronizing";
    public static final String SYNCHRONIZED = "Synchronized";
    public static final String REVERTING = "Reverting";
    public static final String DATA_LOSS = "Data loss";
    public static final String NO_DATA_LOSS = "No data loss";
    public static final String PRIMARY = "Primary";
    public static final String SECONDARY = "Secondary";
    public static final String RESOLVING = "Resolving";
    public static final String ASYNCHRONOUS = "Asynchronous";
    public static final String SYNCHRONOUS = "Synchronous";
    public static final String AUTOMATIC = "Automatic";
    public static final String MANUAL = "Manual";
    public static final String CONNECTED = "Connected";
    public static final String DISCONNECTED = "Disconnected";

    public static  String getSynchronizationStateDescription(final Integer synchronizationState) {
        // Null input returns null rather than Unknown, so callers can tell a missing value from an
        // unmapped code such as 7.
        if (synchronizationState == null) {
            return null;
        }
        switch (synchronizationState) {
            case 0:
                return NOT_SYNCHRONIZING;
            case 1:
                return SYNCHRONIZING;
            case 2:
                return SYNCHRONIZED;
            case 3:
                return REVERTING;
            case 4:
                return INITIALIZING;
            default:
                return UNKNOWN;
        }
    }

    public static String getReplicaRoleDescription(final Integer role) {
        if (role == null) {
            return null;
        }
        switch (role) {
            case 0:
                return RESOLVING;
            case 1:
                return PRIMARY;
            case 2:
                return SECONDARY;
            default:
                return UNKNOWN;
        }
    }

    public static String getReplicaAvailabilityModeDescription(final Integer availabilityMode) {
        if (availabilityMode == null) {
            return null;
        }
        switch (availabilityMode) {
            case 0:
                return ASYNCHRONOUS;
            case 1:
                return SYNCHRONOUS;
            default:
                return UNKNOWN;
        }
    }

    public static String getReplicaFailoverModeDescription(final Integer failoverMode) {
        if (failoverMode == null) {
            return null;
        }
        switch (failoverMode) {
            case 0:
                return AUTOMATIC;
            case 1:
                return MANUAL;
            default:
                return UNKNOWN;
        }
    }

    public static String getConnectedStateDescription(final Integer connectedState) {
        if (connectedState == null) {
            return null;
        }
        switch (connectedState) {
            case 0:
                return DISCONNECTED;
            case 1:
                return CONNECTED;
            default:
                return UNKNOWN;
        }
    }

    /**
     * Events come only for groups present in both snapshots, so a group that appears or vanishes
     * raises nothing. When either holder, the current database id or either detail list is null,
     * the result is an empty list rather than null.
     */
    public static List<AlertableEvent> getAlertableEventsByComparingAgData(AgDataHolder current,
                                                                    AgDataHolder previous) {
        List<AlertableEvent> alertableEvents = new ArrayList<>();
        if (current == null || previous == null || current.getDatabaseId() == null) {
            return alertableEvents;
        }
        List<AgSummaryDetail> previousDetailList = previous.getAgSummaryDetail();
        List<AgSummaryDetail> currentDetailList = current.getAgSummaryDetail();
        if (previousDetailList == null || currentDetailList == null) {
            return alertableEvents;
        }
        // Each current detail is paired with the first previous detail that has an equal group id.
        // The listener, the AG name on the listener and the database id all come from the current
        // holder.
        currentDetailList.forEach((currentDetail) ->
                previousDetailList.stream()
                        .filter(prev -> prev.getGroupId().equals(currentDetail.getGroupId()))
                        .findFirst()
                        .ifPresent(previousDetail -> alertableEvents.addAll(getAlertableEventsByComparingAgs(currentDetail, previousDetail, current.getAgListenerName(), current.getAgNameOnListener(), current.getDatabaseId().intValue())))
        );
        return alertableEvents;
    }

    /**
     * Both null gives true, and one null or different sizes gives false. Otherwise the lists are
     * compared as sets, ignoring order: [a, b] equals [b, a], and [a, a, b] also equals [a, b, b]
     * because the sizes match and each contains every element of the other.
     */
    public static boolean listsAreEqual(final List<? extends Object> list1, final List<? extends Object> list2) {
        if (list1 == null || list2 == null || list1.size() != list2.size()) {
            if (list1 == null && list2 == null) {
                return true;
            } else {
                return false;
            }
        } else {
            return (list1.containsAll(list2) && list2.containsAll(list1));
        }
    }

    /**
     * Only listener-failover and role-change events become annotations, and status-change events
     * are dropped.
     */
    @NotNull
    public static List<CustomEvent> getAnnotationEvents(final List<AlertableEvent> alertableEvents) {
        List<CustomEvent> customEvents = new ArrayList<>();
        if (alertableEvents == null) {
            return customEvents;
        }
        alertableEvents.stream()
                .filter(alertableEvent -> AlertableEventType.AG_LISTENER_FAILOVER == alertableEvent.getType() || AlertableEventType.AG_ROLE_CHANGED == alertableEvent.getType())
                .collect(Collectors.toList())
                .forEach(alertableEvent -> {
                    String agName = JSONUtils.getValueByName(alertableEvent.getDetail(), "ag_name");
                    String oldPrimary = JSONUtils.getValueByName(alertableEvent.getDetail(), "old_primary_replica");
                    String newPrimary = JSONUtils.getValueByName(alertableEvent.getDetail(), "primary_replica");
                    String listener = JSONUtils.getValueByName(alertableEvent.getDetail(), "listener");
                    // Listener-failover details carry no ag_for_listener entry, and that event is
                    // only raised when the AG name equals the AG on the listener, so ag_name is
                    // used instead.
                    String agOnListener = (AlertableEventType.AG_LISTENER_FAILOVER == alertableEvent.getType()) ? agName : JSONUtils.getValueByName(alertableEvent.getDetail(), "ag_for_listener");
                    String hostInstance = JSONUtils.getValueByName(alertableEvent.getDetail(), "monitored_instance");
                    String title = "";
                    if (AlertableEventType.AG_ROLE_CHANGED == alertableEvent.getType()) {
                        // Each name is passed through StringUtils.ellipsis with a limit of 72
                        // before it goes into the title.
                        title = "AG " + StringUtils.ellipsis(agName, 72) + " failed over from " + StringUtils.ellipsis(oldPrimary, 72) + " to " + StringUtils.ellipsis(newPrimary, 72) + "**";
                    } else if (AlertableEventType.AG_LISTENER_FAILOVER == alertableEvent.getType()) {
                        title = "AG " + StringUtils.ellipsis(agName, 72) + " for Listener " + StringUtils.ellipsis(listener, 72) + " failed over from " + StringUtils.ellipsis(oldPrimary, 72) + " to " + StringUtils.ellipsis(newPrimary, 72);
                    }
                    // The "**" in a role-change title refers to this note in the description
                    String prefix = "";
                    if (AlertableEventType.AG_ROLE_CHANGED == alertableEvent.getType()) {
                        prefix = "** Monitored replica: ";
                    }
                    String description = prefix + "Detected while monitoring " + hostInstance;
                    // The listener clause is added only when the event recorded a listener with
                    // text; otherwise the description names just the monitored instance.
                    if (StringUtils.hasText(listener)) {
                        description += " via Listener " + listener + " for AG " + agOnListener;
                    }
                    // The annotation time is the time of this call, not the time stored in the
                    // alertable event.
                    customEvents.add(new CustomEvent.CustomEventBuilder()
                            .databaseId((alertableEvent.getDbId()))
                            .createdBy("DPA")
                            .eventType(CustomEventType.AG_FAILOVER)
                            .eventTitle(title)
                            .description(description)
                            .eventTime(System.currentTimeMillis())
                            .build()
                    );
                });


        return customEvents;
    }

    /**
     * Runs three independent checks, so one pair of details can yield zero to three events, added
     * in the order listener failover, role change, status change.
     */
    private static List<AlertableEvent> getAlertableEventsByComparingAgs(AgSummaryDetail current,
                                                                         AgSummaryDetail previous, String listener, String agOnListener, int dbId) {
        List<AlertableEvent> alertableEvents = new ArrayList<>();
        if (current == null || previous == null) {
            return alertableEvents;
        }

        // A listener failover needs all of these: a non-blank AG name on the listener that matches
        // this AG, a current role of P, and a change in instance name with both names non-null.
        if (StringUtils.hasText(agOnListener) && "P".equals(current.getAgRole()) &&
                agOnListener.equals(current.getAgName())) {
            String preInstance = previous.getInstanceName();
            String currentInstance = current.getInstanceName();
            if (preInstance != null && currentInstance != null && !preInstance.equals(currentInstance)) {
                List<NameValuePair> details = new ArrayList<>();
                details.add(new NameValuePair("listener", listener));
                details.add(new NameValuePair("ag_id", current.getGroupId()));
                details.add(new NameValuePair("ag_name", current.getAgName()));
                details.add(new NameValuePair("old_primary_replica", previous.getPrimaryReplica()));
                details.add(new NameValuePair("primary_replica", current.getPrimaryReplica()));
                details.add(new NameValuePair("monitored_instance", currentInstance));
                alertableEvents.add(new AlertableEvent(dbId, System.currentTimeMillis(), AlertableEventType.AG_LISTENER_FAILOVER, details));
            }
        }

        // A role change is reported only if the primary replica also differs, so a role flip with
        // the same primary replica gives no event.
        if (!previous.getAgRole().equals(current.getAgRole())) {
            if (!previous.getPrimaryReplica().equals(current.getPrimaryReplica())) {
                List<NameValuePair> details = new ArrayList<>();
                details.add(new NameValuePair("listener", listener));
                details.add(new NameValuePair("ag_for_listener", agOnListener));
                details.add(new NameValuePair("ag_id", current.getGroupId()));
                details.add(new NameValuePair("ag_name", current.getAgName()));
                details.add(new NameValuePair("old_primary_replica", previous.getPrimaryReplica()));
                details.add(new NameValuePair("primary_replica", current.getPrimaryReplica()));
                details.add(new NameValuePair("monitored_instance", current.getInstanceName()));
                details.add(new NameValuePair("old_role", previous.getAgRole()));
                details.add(new NameValuePair("new_role", current.getAgRole()));
                alertableEvents.add(new AlertableEvent(dbId, System.currentTimeMillis(), AlertableEventType.AG_ROLE_CHANGED, details));
            }
        }

        // Statuses are compared by reference and written with String.valueOf, so a null status is
        // recorded as the text null.
        if (previous.getAgStatus() != current.getAgStatus()) {
            List<NameValuePair> details = new ArrayList<>();
            details.add(new NameValuePair("ag_id", current.getGroupId()));
            details.add(new NameValuePair("ag_name", current.getAgName()));
            details.add(new NameValuePair("primary_replica", current.getPrimaryReplica()));
            details.add(new NameValuePair("old_status", String.valueOf(previous.getAgStatus())));
            details.add(new NameValuePair("new_status", String.valueOf(current.getAgStatus())));
            alertableEvents.add(new AlertableEvent(dbId, System.currentTimeMillis(), AlertableEventType.AG_STATUS_CHANGED, details));
        }

        return alertableEvents;
    }

    /**
     * The worst status is the smallest one under AgHealthStatus.compare. Null and UNKNOWN entries
     * are ignored, so a null list, an empty list or one holding only those gives UNKNOWN.
     */
    public static AgHealthStatus getWorstAgHealthStatus(List<AgSummaryDetail> agSummaryDetails) {
        if (agSummaryDetails == null) {
            return AgHealthStatus.UNKNOWN;
        }
        return agSummaryDetails.stream()
                .map(AgSummaryDetail::getAgStatus)
                .filter(status -> status != null && status != AgHealthStatus.UNKNOWN)
                .min(AgHealthStatus::compare)
                .orElse(AgHealthStatus.UNKNOWN);
    }

    /**
     * Matches on AG name with findAny, so if several details share the name, any one of them may
     * be returned. The result is null when there is no list, no name or no match.
     */
    public static AgSummaryDetail getAgSummaryDetailOnListener(final List<AgSummaryDetail> summaryDetail, final String name) {
        if (summaryDetail == null || name == null) {
            return null;
        }
        return summaryDetail.stream().filter(ag ->
                        ag.getAgName().equals(name))
                .findAny().orElse(null);
    }

    /**
     * Any null argument gives an empty string. Both names are upper-cased around a lower-case via,
     * so ag1 and lst1 give AG1 via LST1. A name over 400 characters is cut to 390 and followed by
     * ...- and the id, so id 7 yields 395 characters.
     */
    public static String generateDatabaseNameForListener(final String agNameOnListener, final String listener, final Integer dbId) {
        if (agNameOnListener == null || listener == null || dbId == null) {
            return "";
        }
        String dbName = agNameOnListener.toUpperCase() + " via " + listener.toUpperCase();
        if (dbName.length() > 400) {
            dbName = dbName.substring(0, 390) + "...-" + dbId;
        }
        return dbName;
    }

    /**
     * Returns null when the base URL is missing or its lookup throws, and a null log simply
     * suppresses logging. For id 42 the result is the base URL followed by /ng/agStatus?db_id=42.
     */
    public static String getAgSummaryUrl(final Integer dbId, final Logger log) {
        String url = null;
        try {
            String iwcUrl = ServerInfoUtils.getUrl();
            if (iwcUrl != null) {
                url = iwcUrl + "/ng/agStatus?db_id=" + dbId;
                if(log != null) {
                    log.debug("Alert Status URL: {}", url);
                }
            } else if(log != null) {
                log.warn("Could not obtain IWC URL");
            }
        } catch (Exception e) {
            if(log != null) {
                log.warn("Error retrieving IWC URL", e);
            }
        }
        return url;
    }

}
