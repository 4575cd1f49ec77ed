/*
 * Holds the settings for a chart about a single file's IO detail, and also acts as that chart's
 * data request. Request values such as the file id, IO process, time range, top-file and
 * typical-hour calculations, resolution and the throughput flag are read and written straight
 * through the wrapped IOFileDetailDataRequestImpl. Title flags and chart attributes live in this
 * class. getPropertyHash combines the request hash with the title and size settings into one
 * string key.
 */
package com.zaltadex.iwc.iostats.charts;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.baselines.BaselineCalculation;
import com.zaltadex.iwc.charts.AbstractChartProperties;
import com.zaltadex.iwc.charts.types.ChartCategory;
import com.zaltadex.iwc.data.DataValueType;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.iostats.data.IOFileDetailDataRequest;
import com.zaltadex.iwc.iostats.data.IOFileDetailDataRequestImpl;
import com.zaltadex.iwc.iostats.domain.IOPerformanceDataResolution;
import com.zaltadex.iwc.iostats.domain.IOProcess;
import com.zaltadex.iwc.iostats.domain.TopFileCalculation;

public class IOFileDetailChartProperties extends AbstractChartProperties implements IOFileDetailDataRequest {

    /**
     * Every request getter and setter delegates to this object. The constructor creates it and
     * nothing here replaces it, so it is never null after construction.
     */
    private IOFileDetailDataRequestImpl dataRequest;
    /**
     * The same type is passed to the wrapped request, but getChartType and getDataValueType read
     * this field rather than the request.
     */
    private IOFileDetailChartType chartType;

    private boolean showFileNameInTitle = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getShowAverageThroughputData() {
        return dataRequest.getShowAverageThroughputData();
    }

    public void setShowAverageThroughputData(boolean showAverageThroughputData) {
        dataRequest.setShowAverageThroughputData(showAverageThroughputData);
    }

    /**
     * Although declared between methods, this flag is part of getPropertyHash, as "1" or "0", just
     * like showFileNameInTitle.
     */
    private boolean showDateRangeInTitle = false;

    public IOFileDetailChartProperties(MonitoredDatabase database, Long fileId, IOFileDetailChartType chartType) {
        super(database);
        this.dataRequest = new IOFileDetailDataRequestImpl(database, fileId, chartType);
        this.chartType = chartType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IOProcess getIoProcess() {
        return dataRequest.getIoProcess();
    }

    public void setIoProcess(IOProcess ioProcess) {
        dataRequest.setIoProcess(ioProcess);
    }

    @Override
    public TopFileCalculation getTopFileCalculation() {
        return dataRequest.getTopFileCalculation();
    }

    public void setTopFileCalculation(TopFileCalculation topFileCalculation) {
        dataRequest.setTopFileCalculation(topFileCalculation);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaselineCalculation getTypicalHourCalculation() {
        return dataRequest.getTypicalHourCalculation();
    }

    public void setTypicalHourCalculation(BaselineCalculation typicalHourCalculation) {
        dataRequest.setTypicalHourCalculation(typicalHourCalculation);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTypicalHourTimeFrameInDays() {
        return dataRequest.getTypicalHourTimeFrameInDays();
    }

    public void setTypicalHourTimeFrameInDays(int typicalHourTimeFrameInDays) {
        dataRequest.setTypicalHourTimeFrameInDays(typicalHourTimeFrameInDays);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getTypicalHourPercentile() {
        return dataRequest.getTypicalHourPercentile();
    }

    public void setTypicalHourPercentile(int typicalHourPercentile) {
        dataRequest.setTypicalHourPercentile(typicalHourPercentile);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IOPerformanceDataResolution getDataResolution() {
        return dataRequest.getDataResolution();
    }

    public void setDataResolution(IOPerformanceDataResolution dataResolution) {
        dataRequest.setDataResolution(dataResolution);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Long getFileId() {
        return dataRequest.getFileId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IOFileDetailChartType getChartType() {
        return chartType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getStartTime() {
        return dataRequest.getStartTime();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getEndTime() {
        return dataRequest.getEndTime();
    }

    /**
     * Both bounds are set in one call, so the request never holds a new start time with an old end
     * time.
     */
    public void setTimeRange(long startTime, long endTime) {
        dataRequest.setTimeRange(startTime, endTime);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer getDatabaseId() {
        // The id comes from the database given to the superclass, not from the wrapped request.
        return getDatabase().getId();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataValueType getDataValueType() {
        return chartType.getDataValueType();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ChartCategory getChartCategory() {
        return ChartCategory.FILE_DETAIL;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getChartDescription() {
        // This chart category has no description, so callers get null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPropertyHash() {
        // Worked example: request hash "R", date range shown, file name hidden, visible
        // system-generated title, 400x300 size gives "R|1|0|T0|400|300".
        StringBuilder buf = new StringBuilder(dataRequest.getRequestHash());
        buf.append("|").append(showDateRangeInTitle ? "1" : "0");
        buf.append("|").append(showFileNameInTitle ? "1" : "0");
        int titleHash = 0;
        // A system-generated title always contributes 0 whatever its text, so only a user-entered
        // title changes the hash. A custom title without text also contributes 0.
        if (!getTitleIsSystemGenerated()) {
            String title = chartAttributes.getChartTitle().getTitleText();
            titleHash = StringUtils.hasText(title) ? title.hashCode() : 0;
        }
        // The title hash follows the T or F flag directly and may be negative, for example
        // "F-12345".
        buf.append("|").append(chartAttributes.getShowTitle() ? "T" : "F").append(titleHash);
        // Size comes last, so a resize alone gives a different key.
        buf.append("|").append(getChartAttributes().getChartSize().getWidth()).append("|")
                .append(getChartAttributes().getChartSize().getHeight());
        return buf.toString();
    }

    public boolean getShowFileNameInTitle() {
        return showFileNameInTitle;
    }

    public void setShowFileNameInTitle(boolean showFileNameInTitle) {
        this.showFileNameInTitle = showFileNameInTitle;
    }

    public boolean getShowDateRangeInTitle() {
        return showDateRangeInTitle;
    }

    public void setShowDateRangeInTitle(boolean showDateRangeInTitle) {
        this.showDateRangeInTitle = showDateRangeInTitle;
    }
}
