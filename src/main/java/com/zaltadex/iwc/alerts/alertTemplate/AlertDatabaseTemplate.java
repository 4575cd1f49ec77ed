package com.zaltadex.iwc.alerts.alertTemplate;

/**
 * An alert template as recorded in the repository (a CON_ALERT_TEMPLATE row), as opposed to the
 * template definition read from its XML file.
 */
public class AlertDatabaseTemplate {

    /**
     * The repository row id. templateId, not this, links the row to its template definition. All
     * fields are fixed at construction.
     */
    private final String id;
    private final String templateId;
    private final String name;
    private final String description;

    public AlertDatabaseTemplate(String id, String templateId, String name, String description) {
        this.id = id;
        this.templateId = templateId;
        this.name = name;
        this.description = description;
    }

    public String getId() {
        return this.id;
    }

    /**
     * The id of the template definition, the same as AlertTemplate.getTemplateId().
     */
    public String getTemplateId() {
        return this.templateId;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }
}
