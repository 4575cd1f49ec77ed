/*
 * Mutable holder for one alert definition, with paired getters and setters and no logic of its
 * own. It carries two kinds of state. The plain fields describe the alert itself: name, type,
 * active flag, execution interval, notification text, rule, levels, template and parameters. The
 * fields marked transient are per-item flags such as insert, duplicate, exists, override and
 * import status, and Java serialization skips them. Getters hand back the stored references, so
 * changing a returned list or map changes this object.
 */
package com.zaltadex.iwc.rest.internal.customentities.domain;

import com.zaltadex.iwc.alerts.AlertLevel;
import com.zaltadex.iwc.alerts.AlertStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlertDetailDTO {

    /**
     * The transient modifier keeps the id out of Java serialization, along with the other
     * transient flags below.
     */
    private transient String id;
    private String name;
    private String type;
    private boolean active;
    private AlertExecutionIntervalDTO executionInterval;
    private String notificationText;
    private String ruleName;
    /**
     * This list is read and written through getAlertLevelDTO and setAlertLevelDTO. It is kept
     * separately from alertLevelMap, and nothing here keeps the two in step.
     */
    private List<AlertLevelDTO> alertLevels;
    /**
     * Keyed by AlertStatus and set only through setAlertLevelMap, whose parameter is named
     * alertLevels even though it fills this map.
     */
    private Map<AlertStatus, AlertLevel> alertLevelMap;
    /**
     * The only flag that starts true. The remaining boolean flags start false.
     */
    private transient boolean allowInsert = true;
    private transient boolean duplicate;
    private transient boolean alertExist;
    private transient boolean allowOverride;
    private transient boolean importStatus = false;
    private String template;
    /**
     * Starts as an empty HashMap, so getAlertParameters returns a usable map unless
     * setAlertParameters is given null.
     */
    private Map<String, String> alertParameters = new HashMap<>();

    public boolean isImportStatus() {
        return importStatus;
    }

    public void setImportStatus(boolean importStatus) {
        this.importStatus = importStatus;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public Map<AlertStatus, AlertLevel> getAlertLevelMap() {
        return alertLevelMap;
    }

    public void setAlertLevelMap(Map<AlertStatus, AlertLevel> alertLevels) {
        this.alertLevelMap = alertLevels;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public AlertExecutionIntervalDTO getExecutionInterval() {
        return executionInterval;
    }

    public void setExecutionInterval(AlertExecutionIntervalDTO executionInterval) {
        this.executionInterval = executionInterval;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
    }

    public List<AlertLevelDTO> getAlertLevelDTO() {
        return alertLevels;
    }

    public void setAlertLevelDTO(List<AlertLevelDTO> alertLevels) {
        this.alertLevels = alertLevels;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isAllowInsert() {
        return allowInsert;
    }

    public void setAllowInsert(boolean allowInsert) {
        this.allowInsert = allowInsert;
    }

    public boolean isDuplicate() {
        return duplicate;
    }

    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    public boolean isAlertExist() {
        return alertExist;
    }

    public void setAlertExist(boolean alertExist) {
        this.alertExist = alertExist;
    }

    public boolean isAllowOverride() {
        return allowOverride;
    }

    public void setAllowOverride(boolean allowOverride) {
        this.allowOverride = allowOverride;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public Map<String, String> getAlertParameters() {
        return alertParameters;
    }

    public void setAlertParameters(Map<String, String> alertParameters) {
        this.alertParameters = alertParameters;
    }
}
