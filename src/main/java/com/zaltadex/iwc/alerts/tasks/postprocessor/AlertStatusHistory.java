package com.zaltadex.iwc.alerts.tasks.postprocessor;

import com.zaltadex.iwc.alerts.AlertStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Update the status history for every alert, including subparameters.
 *
 */
public class AlertStatusHistory {
    /**
     * Keyed by parameter or subparameter code; each list keeps first-seen order and holds no
     * duplicates or nulls.
     */
    private final String alertId;
    private final Integer databaseId;
    private final Map<String, List<AlertStatus>> statusHistoryMap = new HashMap<>();

    /**
     * Constructor.
     *
     * @param alertId The ID of the alert state from which this alert status history was created.
     * @param databaseId The ID of the database to which this alert state applies.
     */
    public AlertStatusHistory(String alertId, Integer databaseId) {
        this.alertId = alertId;
        this.databaseId = databaseId;
    }

    public String getAlertId() {
        return alertId;
    }

    public Integer getDatabaseId() {
        return databaseId;
    }

    public void clearStatusHistory(String subParameterCode) {
        statusHistoryMap.remove(subParameterCode);
    }

    /**
     * Returns false for a code with no history, including one removed by clearStatusHistory.
     */
    public boolean getHasBeenAtStatus(String subParameterCode, AlertStatus status) {
        var statusList = statusHistoryMap.get(subParameterCode);
        return (statusList != null ? statusList.contains(status) : false);
    }

    /**
     * Replaces rather than merges: the old list is dropped first, so an empty input leaves the
     * code with no entry at all.
     */
    public void updateStatusList(String subParameterCode, List<AlertStatus> statusList) {
        statusHistoryMap.remove(subParameterCode);
        for (var status : statusList) {
            addStatusToHistory(subParameterCode, status);
        }
    }

    /**
     * If the status passed in already exists, it is ignored.
     *
     * @param paramCode The parameter or subparameter code.
     * @param status The alert status to add to the history.
     */
    public void addStatusToHistory(String paramCode, AlertStatus status) {
        // Null statuses are skipped, so a code is only added to the map once it has at least one
        // status.
        if (status != null) {
            var statusList = statusHistoryMap.get(paramCode);

            if (statusList == null) {
                statusList = new ArrayList<>();
                statusList.add(status);
                statusHistoryMap.put(paramCode, statusList);
            } else {
                if (!statusList.contains(status)) {
                    statusList.add(status);
                }
            }
        }
    }

    /**
     * Key order follows the HashMap and is not stable between calls that change the map.
     */
    public String[] getParameterNames() {
        if (!statusHistoryMap.isEmpty()) {
            return statusHistoryMap.keySet().toArray(new String[0]);
        } else {
            return new String[0];
        }
    }

    public int getParameterCount() {
        return statusHistoryMap.size();
    }

    /**
     * Returns a copy, so callers can modify the list without touching the stored history; an
     * unknown code gives an empty list, never null.
     */
    public List<AlertStatus> getStatusList(String paramCode) {
        var statusList = statusHistoryMap.get(paramCode);

        if (statusList != null) {
            return new ArrayList<>(statusList);
        } else {
            return new ArrayList<>();
        }
    }
}
