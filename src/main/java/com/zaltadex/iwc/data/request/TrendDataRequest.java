/*
 * Declares the settings of a trend chart data request on top of the base request contract. These
 * cover the trend chart type, several databases, user-defined and fixed parameters, granularity,
 * top-N and all-others options, the wait category, the SQL statistic type and the blocking filter.
 */
package com.zaltadex.iwc.data.request;

import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.data.BlockingChartFilter;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataDimensionDataSetType;
import com.zaltadex.iwc.data.DataDimensionParameter;
import com.zaltadex.iwc.data.trends.TrendDataGranularity;
import com.zaltadex.iwc.data.trends.TrendDataParameterSelectionMode;
import com.zaltadex.iwc.data.trends.TrendDataTemporalProperties;
import com.zaltadex.iwc.database.waits.DatabaseWaitCategory;
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;

import java.util.List;

public interface TrendDataRequest extends DataDimensionDataRequest {

    @Override
    DataDimensionDataSetType getDataSetType();

    TrendChart getTrendChartType();

    void clearUserDefinedParamterList();

    /**
     * Databases are added as Integer ids but read back from getDatabaseIds as a String array.
     */
    void addDatabase(Integer databaseId);

    String[] getDatabaseIds();

    /**
     * A user-defined parameter can be added either as an id and name pair or as a
     * DataDimensionParameter. They are read back as parameter objects or as an id array.
     */
    void addUserDefinedParameter(String parameterId, String name);

    void addUserDefinedParameter(DataDimensionParameter param);

    List<DataDimensionParameter> getUserDefinedParameters();

    String[] getUserDefinedParameterIds();

    TrendDataGranularity getGranularity();

    TrendDataGranularity getSpecifiedGranularity();

    void setGranularity(TrendDataGranularity granularity);

    boolean hasFixedDimension();

    DataDimension getFixedDimension();

    /**
     * The fixed parameter can likewise be set by id and name or as an object, and read back whole,
     * by id or by name.
     */
    void setFixedParameter(String parameterId, String name);

    void setFixedParameter(DataDimensionParameter param);

    DataDimensionParameter getFixedParameter();

    String getFixedParameterId();

    String getFixedParameterName();

    boolean getShowSQLStatistics();

    void setShowSQLStatistics(boolean showSQLStatistics);

    void setShowAllOthers(boolean showAllOthers);

    void setAllOthersSeriesName(String allOthersSeriesName);

    String getAllOthersSeriesName();

    boolean getShowAllOthers();

    boolean getFilterOutExcludedDataDimensionItems();

    void setFilterOutExcludedDataDimensionItems(boolean filterOutExcludedDataDimensionItems);

    TrendDataParameterSelectionMode getParameterSelectionMode();

    void setParameterSelectionMode(TrendDataParameterSelectionMode selectionMode);

    void setWaitCategory(DatabaseWaitCategory waitCategory);

    DatabaseWaitCategory getWaitCategory();

    void setTopN(int topN);

    int getTopN();

    @Override
    long getStartTime();

    @Override
    long getEndTime();

    void setSQLStatisticType(SQLStatisticType sqlStatisticType);

    SQLStatisticType getSQLStatisticType();

    TrendDataTemporalProperties getTemporalProperties();

    /**
     * Redeclared from DataDimensionDataRequest with the same signature, as are getDataSetType,
     * getStartTime and getEndTime.
     */
    @Override
    String getRequestHash();

    void setBlockingChartFilter(BlockingChartFilter blockingFilter);

    BlockingChartFilter getBlockingChartFilter();

}
