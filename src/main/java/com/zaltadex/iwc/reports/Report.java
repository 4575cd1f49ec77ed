package com.zaltadex.iwc.reports;

import com.zaltadex.iwc.charts.ChartProperties;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.data.DataValueType;
import com.zaltadex.iwc.data.trends.TrendDataTemporalProperties;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;

/**
 * Interface defining a Report.
 * 
 */
public interface Report {
    /**
     * @return the Repository this Report belongs to
     */
    public Repository getRepository();

    /**
     * @return the MonitoredDatabase this Report belongs to
     */
    public MonitoredDatabase getDatabase();

    /**
     * @return the unique id for this Report
     */
    public String getId();

    /**
     * @return the Report name
     */
    public String getName();

    /**
     * @param name
     *            the new name
     */
    public void setName(String name);

    /**
     * @return the Report description
     */
    public String getDescription();
    
    /**
     * @param description - the new description
     */
    void setDescription(String description);

    /**
     * @return the custom title of this Report
     */
    public String getCustomTitle();

    /**
     * @param customTitle
     *            the custom title to use
     */
    public void setCustomTitle(String customTitle);
    
    /**
     * @return the Report Type
     */
    public ReportType getReportType();

    /**
     * @return the type of Trend Chart this Report is rendering
     */
    public TrendChart getTrendChartType();
    
    /**
     * @return the type of metric data this Report renders
     */
    public DataValueType getDataValueType();
    
    /**
     * @return the rendered properties of this Report
     */
    public ChartProperties getChartProperties();
    
    /**
     * @return the temporal properties of this Report
     */
    public TrendDataTemporalProperties getTemporalProperties();
    
    /**
     * @return true if the Report is custom-defined by the user, otherwise false
     */
    public boolean isCustomReport();
}
