package com.zaltadex.iwc.analysis;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.analysis.dao.data.AnalysisDataDao;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.data.DataDimensionDataSet;
import com.zaltadex.iwc.data.request.DataDimensionDataRequest;
import com.zaltadex.iwc.services.DataServices;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class to simplify roles of subclasses
 */
public abstract class AbstractAnalysis implements Analysis {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private DataServices dataService;
    private AnalysisDataDao analysisDataDao;

    /**
     * Zero means the score is not adjusted unless a value is set.
     */
    private double problemScoreAdjustment = 0d;
    /**
     * Defaults to the lowest possible rank until one is set.
     */
    private int analysisRank = Integer.MAX_VALUE;

    /**
     * @param dataService the dataService to set
     */
    public void setDataService(DataServices dataService) {
        this.dataService = dataService;
    }

    /**
     * @param request data request
     * @return requested data
     */
    public DataDimensionDataSet getDataSet(DataDimensionDataRequest request) {
        // Always asks for fresh data, so the cache is bypassed for every analysis request, even
        // one built by the caller.
        request.setOverrideCache(true);
        return dataService.getDataSet(request);
    }

    public void setAnalysisDataDao(AnalysisDataDao analysisDataDao) {
        this.analysisDataDao = analysisDataDao;
    }

    public final AnalysisDataDao getAnalysisDataDao() {
        return analysisDataDao;
    }

    /**
     * @param problemScoreAdjustment the problemScoreAdjustment to set
     */
    public void setProblemScoreAdjustment(double problemScoreAdjustment) {
        this.problemScoreAdjustment = problemScoreAdjustment;
    }

    /**
     * @return the problemScoreAdjustment
     */
    @Override
    public double getProblemScoreAdjustment() {
        return problemScoreAdjustment;
    }

    /**
     * @param analysisRank the analysisRank to set
     */
    public void setAnalysisRank(int analysisRank) {
        this.analysisRank = analysisRank;
    }

    /**
     * @return the analysisRank
     */
    @Override
    public int getAnalysisRank() {
        return analysisRank;
    }

    protected abstract void runAnalysisImpl(AnalysisProperties analysisProperties, Problem problem);

    /**
     * Final so every subclass gets the debug log before its own runAnalysisImpl.
     */
    @Override
    public final void runAnalysis(AnalysisProperties analysisProperties, Problem problem) {
        if (logger.isDebugEnabled()) {
            logger.debug("Running analysis [{}] for {} problem [item={}]", getAnalysisType(), problem.getCategory(), problem.getItem());
        }
        runAnalysisImpl(analysisProperties, problem);
    }

    /**
     * Returns the percentile first and its multiplier second; callers read the array by position.
     */
    public double[] getOutlierDetectionParameters(AnalysisProperties analysisProperties) {
        return new double[]{
            analysisProperties.getNumericAnalysisProperty("problem.analysis.dataset.outlier.percentile"),
            analysisProperties.getNumericAnalysisProperty("problem.analysis.dataset.outlier.percentileMultiplier")
        };
    }

    public boolean isHistoricalDataAvailable(AnalysisProperties analysisProperties) {
        Integer databaseId = analysisProperties.getDatabase().getId();
        // trend data should be available for all days up to the previous day (this analysis data is stored only for full days)
        long latestChartDataDate = analysisProperties.getStartTime() - 1;

        List<Long> daysWithChartData =
                getAnalysisDataDao().getDaysWithTrendData(databaseId, latestChartDataDate);

        // confirm that at least X days of chart data is available
        double requiredNumberOfDaysOfData = analysisProperties.getNumericAnalysisProperty("problem.sql.analysis.historical.requiredNumberOfDays");
        // The required count is read as a double, so a setting such as 7 needs seven days with
        // data.
        return daysWithChartData.size() >= requiredNumberOfDaysOfData;
    }

    public long[] getHistoricalTimeRange(AnalysisProperties analysisProperties) {

        int lastDaysOfData = analysisProperties.getDatabase().getHistoricalDaysForBaseline();

        // trend data should always be available for all days up to the previous day (this analysis data is stored only for full days)
        long latestChartDataDate = DateTimeUtils.getTimeAtMidnight(analysisProperties.getStartTime()) - 1;

        Integer databaseId = analysisProperties.getDatabase().getId();
        List<Long> daysWithChartData =
                getAnalysisDataDao().getDaysWithTrendData(databaseId, latestChartDataDate);

        // use the latest X days of chart data (limit to the amount of available chart data)
        long startTime = daysWithChartData.get(Math.min(lastDaysOfData, daysWithChartData.size()) - 1);

        return new long[] { startTime, latestChartDataDate };
    }

}
