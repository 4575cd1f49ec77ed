/*
 * Holds one alert's settings plus the DatabaseAlert entries that share it, keyed by database ID.
 * setTemplate copies template parameters into one map and user parameters go into another.
 * getAlertParameters overlays the user map on the template map, and the description, units and
 * label getters fall back to that merged map. The rule methods reconcile rule-based entries
 * against a set of database IDs: updateMatchingRuleBasedMapping resets or creates entries, and
 * getRelativeComplementOfRuleBasedDbIds finds leftovers that updateStaleRuleBasedMapping marks
 * STALE. Equality and hashing use only the string id.
 */
package com.zaltadex.iwc.alerts;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplateView;
import com.zaltadex.iwc.repository.Repository;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * This alert instance contains all the defined properties for an alert.
 *
 */
public class ManagedAlert {
    public static final String GRACE_PERIOD_PARAM = "GRACE_PERIOD";

    private String id;
    private String name;
    private boolean enabled = true;

    /**
     * The textual comment on the alert.
     */
    private String alertComment;

    /**
     * Interval in minutes, as getFrequencyInMillis converts it with a factor of 60 * 1000.
     */
    private int frequency;

    private Long emailTemplateId;
    private AlertTemplateView template;
    private Integer ruleId;

    /**
     * Keyed by the database ID of each entry, so one alert holds at most one entry per database.
     */
    private final Map<Integer, DatabaseAlert> databaseAlerts = new HashMap<>();

    /**
     * Stays null until setLevels runs; getLevels and getLevelMap then return empty results instead
     * of null.
     */
    private Map<AlertStatus, AlertLevel> alertLevelMap;
    /**
     * Filled only by setTemplate through putAll, so keys from an earlier template stay unless a
     * later template overwrites them.
     */
    private final Map<String, String> systemParameterMap = new HashMap<>();
    private final Map<String, String> userParameterMap = new HashMap<>();

    private AlertNotificationTrigger notificationTrigger;

    public String getId() {
        return id;
    }

    public int getIntegerId() {
        // Throws NumberFormatException when id is null or not a decimal integer.
        return Integer.parseInt(id);
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getEmailTemplateId() {
        return this.emailTemplateId;
    }

    public void setEmailTemplateId(Long emailTemplateId) {
        this.emailTemplateId = emailTemplateId;
    }

    public Optional<Integer> getRuleId() {
        return Optional.ofNullable(ruleId);
    }

    public void setRuleId(@Nullable Integer ruleId) {
        this.ruleId = ruleId;
    }

    public void setRuleIdFromString(String ruleIdText) {
        // A null text clears the rule ID; "12" sets 12, while "abc" raises
        // IllegalArgumentException carrying the text.
        if (ruleIdText == null) {
            this.ruleId = null;
            return;
        }
        try {
            this.ruleId = Integer.parseInt(ruleIdText);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("The rule ID can't be parsed from string: " + ruleIdText);
        }
    }

    public String getDescription () {
        String desc;
        // A DESCRIPTION entry, whether from user or template parameters, takes precedence over the
        // template's own description.
        if (this.getAlertParameters().containsKey("DESCRIPTION")) {
            desc = this.getAlertParameters().get("DESCRIPTION");
        } else {
            desc = this.getTemplate().getDescription();
        }
        return desc;
    }

     public AlertResultType getResultType () {
        return this.getTemplate().getReturnType();
     }

    /**
     * Returns when a notification will be sent out for alerts of this trigger.
     * @return if a notification will be sent out for alerts of this trigger
     */
    public AlertNotificationTrigger getNotificationTrigger() {
        return notificationTrigger;
    }

    public void setNotificationTrigger(AlertNotificationTrigger notificationTrigger) {
        this.notificationTrigger = notificationTrigger;
    }

    public boolean isEnabled(){
        return enabled;
    }

    public boolean returnsMultipleResults() {
        return this.getTemplate().isMultipleReturn();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getAlertComment(){
        return alertComment;
    }

    public void setAlertComment(String comment) {
        this.alertComment = comment;
    }

    public String getReturnUnits() {
        String units = this.getTemplate().getReturnUnits();
        // The template's units win; the UNITS parameter is used only when the template gives none.
        if (StringUtils.isEmpty(units)){
            units = this.getAlertParameters().get("UNITS");
        }
        return units;
    }

    public String getParameterTypeLabel() {
        String label = this.getTemplate().getMultipleLabel();
        // Only a null template label falls back to the PARAMETERLABEL parameter.
        if (label == null) {
            label = this.getAlertParameters().get("PARAMETERLABEL");
        }
        return label;
    }

    public int getFrequency() {
        return frequency;
    }

    public long getFrequencyInMillis() {
        // The cast to long comes before multiplying; in int arithmetic anything above 35791
        // minutes would overflow. For example, 5 minutes gives 300000 ms.
        return ((long) frequency) * 60 * 1000;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public AlertTemplateView getTemplate() {
        return template;
    }

    public void setTemplate(AlertTemplateView template) {
        // A null template is stored but leaves the parameter map unchanged.
        this.template = template;
        if (template != null && template.getSystemParameters() != null) {
            systemParameterMap.putAll(template.getSystemParameters());
        }
    }

    public DatabaseAlert[] getDatabaseAlerts() {
        // Order follows HashMap iteration, not the order in which entries were added.
        return databaseAlerts.values().toArray(DatabaseAlert[]::new);
    }

    public DatabaseAlert getDatabaseAlert(Integer databaseId) {
        return databaseAlerts.get(databaseId);
    }

    public Integer[] getDatabaseIds() {
        return databaseAlerts.keySet().toArray(Integer[]::new);
    }

    public String[] getDatabaseNames () {
        // Names come out in the same order as getDatabaseAlerts returns the entries.
        DatabaseAlert[] dbAlerts = this.getDatabaseAlerts();
        String[] databaseNames = new String[dbAlerts.length];
        for(int i = 0; i < dbAlerts.length; i++) {
            databaseNames[i] = dbAlerts[i].getDatabaseName();
        }
        return databaseNames;
    }

    public void addDatabaseAlert(DatabaseAlert databaseAlert) {
        // An entry for a database that is already present replaces the earlier one.
        databaseAlerts.put(databaseAlert.getDatabaseId(), databaseAlert);
    }

    public boolean removeDatabaseAlert(Integer databaseId) {
        // True only when an entry for that ID existed and was removed.
        return databaseAlerts.remove(databaseId) != null;
    }

    public AlertLevel[] getLevels() {
        return (alertLevelMap != null) ? alertLevelMap.values().toArray(AlertLevel[]::new) : new AlertLevel[0];
    }

    public void setLevels(AlertLevel[] levels) {
        // A new map replaces any old levels; when two levels share a status, the later one wins.
        alertLevelMap = new HashMap<>();
        for (AlertLevel level : levels) {
            alertLevelMap.put(level.getStatus(), level);
        }
    }

    public Map<AlertStatus, AlertLevel> getLevelMap() {
        // Returns the stored map itself, so callers' changes affect this alert; the empty fallback
        // cannot be modified.
        return (alertLevelMap != null) ? alertLevelMap : Collections.emptyMap();
    }

    public void addUserParameter(String param, String value) {
        // Pairs with a null name or value are dropped without error.
        if (param != null && value != null) {
            userParameterMap.put(param, value);
        }
    }

    public Map<String, String> getUserParameters() {
        return this.userParameterMap;
    }

    public Map<String, String> getTemplateParameters() {
        return this.systemParameterMap;
    }

    public Map<String, String> getAlertParameters() {
        // A fresh map on each call, with user values overriding template values for the same key.
        Map<String, String> alertParameters = new HashMap<>(systemParameterMap);
        alertParameters.putAll(userParameterMap);
        return alertParameters;
    }

    // Rule-related

    public List<Integer> getRelativeComplementOfRuleBasedDbIds(Set<Integer> databaseIds) {
        // Returns IDs of rule-based entries absent from the given set; with rule entries 1, 2 and
        // 3 and the set {2, 3, 4}, the result is [1]. Manually linked entries are never returned.
        return databaseAlerts.entrySet().stream()
                .filter(e -> e.getValue().isRuleBased())
                .map(Map.Entry::getKey)
                .filter(Predicate.not(databaseIds::contains))
                .collect(Collectors.toList());
    }

    /**
     * Update all rule-based database alerts for provided databases to Stale status
     * @param databaseIds rule-based database IDs that need to get updated
     */
    public void updateStaleRuleBasedMapping(List<Integer> databaseIds) {
        // Entries that are not rule-based keep their status even if their ID is listed.
        databaseAlerts.values().stream()
                .filter(DatabaseAlert::isRuleBased)
                .filter(dbAlert -> databaseIds.contains(dbAlert.getDatabaseId()))
                .forEach(dbAlert -> dbAlert.setStatus(AlertStatus.STALE));
    }

    /**
     * Update/create all rule-based database alerts for provided database IDs
     * @param databaseIds matching database IDs for this alert
     * @param repository a repository to retrieve MonitoredDatabase by ID
     */
    public void updateMatchingRuleBasedMapping(Set<Integer> databaseIds, Repository repository) {
        // A live key view, so entries added during the loop are seen by later iterations.
        Set<Integer> existingDbIds = databaseAlerts.keySet();
        databaseIds.forEach(databaseId -> {
            // An existing entry is reset to NOTRUN only when it is rule-based; a manually linked
            // entry is left as it is and not turned into a rule link.
            if (existingDbIds.contains(databaseId)) {
                DatabaseAlert dbAlert = databaseAlerts.get(databaseId);
                if (dbAlert != null && dbAlert.isRuleBased()) {
                    dbAlert.setStatus(AlertStatus.NOTRUN);
                }
            } else {
                // The new entry starts with no status; the DatabaseAlert constructor throws
                // IllegalArgumentException if the repository returns null.
                DatabaseAlert dbAlert = new DatabaseAlert(this, repository.getDatabaseById(databaseId));
                dbAlert.setLinkType(AlertLinkType.RULE);
                this.addDatabaseAlert(dbAlert);
            }
        });
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ManagedAlert)) {
            return false;
        }
        ManagedAlert managedAlert = (ManagedAlert) obj;
        // Two alerts whose ids are both null count as equal.
        return Objects.equals(this.id, managedAlert.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.id);
    }
}
