package com.zaltadex.iwc.rest.internal.rules.domain;

/**
 * A rule in the rule list, with the number of alerts it is assigned to.
 */
public class RuleSummaryDto {
    private final Integer id;
    private final String name;
    private final String description;
    /**
     * A primitive int, so a rule with no alerts reports 0, never null.
     */
    private final int assignedAlerts;

    public RuleSummaryDto(Integer id, String name, String description, int assignedAlerts) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.assignedAlerts = assignedAlerts;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getAssignedAlerts() {
        return assignedAlerts;
    }
}
