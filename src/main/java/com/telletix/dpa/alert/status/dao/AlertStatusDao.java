package com.telletix.dpa.alert.status.dao;

import com.telletix.dpa.alert.definition.domain.AlertDefinition;
import com.telletix.dpa.alert.domain.AcknowledgeDetail;
import com.telletix.dpa.alert.domain.AcknowledgeType;
import com.telletix.dpa.alert.status.AlertAlreadyAcknowledgedException;
import com.telletix.dpa.alert.status.domain.AlertCurrentStatus;
import com.telletix.dpa.alert.status.domain.AlertStatusDetail;
import com.telletix.dpa.alert.status.result.domain.MultiResultHistory;
import com.telletix.dpa.alert.status.result.domain.SingleResultHistory;

import java.time.ZonedDateTime;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Repository access for the status, history and acknowledge state of alerts on databases.
 */
public interface AlertStatusDao {

    /**
     * Sets the acknowledge state of an alert on a database.
     *
     * @param user the user doing it, null when done automatically
     * @return the acknowledge as stored
     * @throws AlertAlreadyAcknowledgedException when the alert is already in that state
     * @throws IllegalArgumentException          when the alert is not assigned to the database
     */
    @NotNull
    AcknowledgeDetail acknowledge(int alertId, int databaseId, @NotNull AcknowledgeType acknowledgeType, @Nullable String note, @Nullable String user)
            throws AlertAlreadyAcknowledgedException;

    /**
     * @return the current status of every enabled alert on every database it is assigned to
     */
    @NotNull
    List<AlertCurrentStatus> getCurrentAlertStatuses();

    /**
     * @return the result of the last run of the alert on the database, null when the alert is not
     * assigned to it
     */
    @Nullable
    AlertStatusDetail getAlertStatusDetail(int alertId, int databaseId);

    /**
     * @return the runs of the alert on the database between the given times (each bound optional),
     * oldest first, or null when there is no such alert
     */
    @Nullable
    SingleResultHistory getAlertSingleResultHistory(int alertId, int databaseId, @Nullable ZonedDateTime startTime, @Nullable ZonedDateTime endTime);

    /**
     * @return the runs of the alert with their parameter values between the given times (each
     * bound optional), oldest first, or null when there is no such alert
     */
    @Nullable
    MultiResultHistory getAlertMultiResultHistory(int alertId, int databaseId, @Nullable ZonedDateTime startTime, @Nullable ZonedDateTime endTime);

    /**
     * @return every (un-)acknowledge of the alert on the database, oldest first
     */
    @NotNull
    List<AcknowledgeDetail> getAcknowledgeHistory(int alertId, int databaseId);

    /**
     * @return the alert with the databases it is assigned to, null when there is no such alert
     */
    @Nullable
    AlertDefinition getAlertDefinition(int alertId);
}
