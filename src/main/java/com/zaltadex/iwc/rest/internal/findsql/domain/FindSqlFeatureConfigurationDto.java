/*
 * Holds three mutable values about the SQL search feature: whether it is enabled, whether the
 * Oracle SQL id is shown, and a count of disabled instances, each with a getter and setter.
 */
package com.zaltadex.iwc.rest.internal.findsql.domain;

public class FindSqlFeatureConfigurationDto {
    private boolean enabled;
    private boolean displayOracleSqlId;
    /**
     * A plain long; nothing here keeps it non-negative.
     */
    private long disabledInstancesCount;

    public FindSqlFeatureConfigurationDto(boolean enabled, boolean displayOracleSqlId, long disabledInstancesCount) {
        this.enabled = enabled;
        this.displayOracleSqlId = displayOracleSqlId;
        this.disabledInstancesCount = disabledInstancesCount;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isDisplayOracleSqlId() {
        return displayOracleSqlId;
    }

    public void setDisplayOracleSqlId(boolean displayOracleSqlId) {
        this.displayOracleSqlId = displayOracleSqlId;
    }

    public long getDisabledInstancesCount() {
        return disabledInstancesCount;
    }

    public void setDisabledInstancesCount(long disabledInstancesCount) {
        this.disabledInstancesCount = disabledInstancesCount;
    }

    /**
     * The count is printed under the label disabledInstances, not the field name.
     */
    @Override
    public String toString() {
        return "FindSqlFeatureConfigurationDto{" +
                "enabled=" + enabled +
                ", displayOracleSqlId=" + displayOracleSqlId +
                ", disabledInstances=" + disabledInstancesCount +
                '}';
    }
}
