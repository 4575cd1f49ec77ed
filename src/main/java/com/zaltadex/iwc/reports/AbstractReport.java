package com.zaltadex.iwc.reports;

import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;

/**
 * The identity and descriptive texts common to all Reports; the chart type, value type and
 * rendered properties are left to the kinds of report.
 *
 */
public abstract class AbstractReport implements Report {

    private final Repository repository;

    private final MonitoredDatabase database;

    /**
     * Null marks an unsaved report. Only subclasses assign it, through setId.
     */
    private String id = null;

    private String name;

    private String description;

    private String customTitle;

    /**
     * @param repository - the Repository this Report belongs to
     * @param database - the target Database
     */
    public AbstractReport(Repository repository, MonitoredDatabase database) {
        // Repository and database are fixed for the report's life; neither is checked for null.
        this.repository = repository;
        this.database = database;
    }

    @Override
    public Repository getRepository() {
        return repository;
    }

    @Override
    public MonitoredDatabase getDatabase() {
        return database;
    }

    /**
     * Null until the Report has been saved.
     */
    @Override
    public String getId() {
        return id;
    }

    /**
     * Set the ID for this Report, once saved.
     */
    protected void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getCustomTitle() {
        return customTitle;
    }

    @Override
    public void setCustomTitle(String customTitle) {
        this.customTitle = customTitle;
    }

    @Override
    public String toString() {
        // getReportType is supplied by the kind of report. Called during a subclass constructor,
        // it may see that subclass's fields not yet set.
        return getClass().getSimpleName() + " [id=" + id + ", name=" + name + ", type=" + getReportType() + "]";
    }
}
