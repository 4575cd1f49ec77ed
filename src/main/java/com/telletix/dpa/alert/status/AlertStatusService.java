package com.telletix.dpa.alert.status;

import com.telletix.dpa.alert.definition.domain.AlertDefinition;
import com.telletix.dpa.alert.domain.AcknowledgeDetail;
import com.telletix.dpa.alert.domain.AcknowledgeType;
import com.telletix.dpa.alert.domain.AlertStatus;
import com.telletix.dpa.alert.status.detail.domain.HistoryEvents;
import com.telletix.dpa.alert.status.domain.AlertCurrentStatus;
import com.telletix.dpa.alert.status.domain.AlertStatusDetail;
import com.telletix.dpa.alert.status.result.domain.MultiResultHistory;
import com.telletix.dpa.alert.status.result.domain.SingleResultHistory;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Status, history and acknowledge of alerts on the databases the current user may see.
 */
public interface AlertStatusService {

    /**
     * @return the current status of every enabled alert on every database the user may see
     */
    @NotNull
    List<AlertCurrentStatus> getCurrentAlertStatuses();

    /**
     * @param databaseIds only these databases; empty for all
     * @param statuses    only alerts in these statuses; empty for all
     */
    @NotNull
    List<AlertCurrentStatus> getCurrentAlertStatuses(@NotNull Set<Integer> databaseIds, @NotNull Set<AlertStatus> statuses);

    /**
     * @return the last result of the alert on the database, null when the alert is not assigned to it
     */
    @Nullable
    AlertStatusDetail getAlertStatusDetail(int alertId, int databaseId);

    /**
     * @param loadAll false to get only the newest runs in the time range
     */
    @NotNull
    SingleResultHistory getAlertSingleResultHistory(@NotNull ZonedDateTime startTime, @NotNull ZonedDateTime endTime, int alertId, int databaseId,
                                                    boolean loadAll);

    /**
     * @param loadAll false to get only the newest runs in the time range
     */
    @NotNull
    MultiResultHistory getAlertMultiResultHistory(@NotNull ZonedDateTime startTime, @NotNull ZonedDateTime endTime, int alertId, int databaseId,
                                                  boolean loadAll);

    /**
     * @return the alert with the databases the user may see it on, null when there is no such alert
     */
    @Nullable
    AlertDefinition getAlertDefinition(int alertId);

    /**
     * @param loadAll false to get only the newest events
     */
    @NotNull
    HistoryEvents getAlertEventHistory(int alertId, int databaseId, boolean loadAll);

    /**
     * (Un-)acknowledges the alert on the database for the given user.
     *
     * @throws AlertAlreadyAcknowledgedException when the alert is already in that state
     */
    @NotNull
    AcknowledgeDetail acknowledge(int alertId, int databaseId, @NotNull AcknowledgeType acknowledgeType, @Nullable String note, @Nullable String user)
            throws AlertAlreadyAcknowledgedException;
}
