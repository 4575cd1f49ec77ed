/*
 * Holds category chart data for SQL statistic trend charts. The constructor copies the dimensions,
 * the fixed parameter, the database id and the time range from the chart properties, and the
 * setters fill in categories, series and formatted values that getDataPointToolTip later reads.
 * setCategories also points the short and tooltip categories at the same array, so
 * setShortCategories and setToolTipCategories only take effect when called after it.
 * setFormattedValues must run before any tooltip is built.
 */
package com.zaltadex.iwc.charts.data;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.charts.DataDimensionChartProperties;
import com.zaltadex.iwc.charts.TrendChartProperties;
import com.zaltadex.iwc.data.DataDimension;

public class SQLStatisticCategoryChartData extends CategoryChartData
{
	
	private DataDimension categoryDimension;
	
	private DataDimension seriesDimension;
	
	private DataDimension fixedParameterDimension;
	
	/**
	 * The fixed parameter id and name are set only when the properties name a fixed dimension;
	 * otherwise both stay null.
	 */
	private String fixedParameterId;
	
	private String fixedParameterName;
	
	private String[] shortCategories;
	
	private String[] toolTipCategories;
	
	/**
	 * Indexed [series][category], which is the reverse of the argument order of getValue.
	 */
	private String[][] formattedValues;
	
	private long startTime;
	
	private long endTime;
	
	private String databaseId;
	
	/**
	 * chartProperties must be a TrendChartProperties, or the cast below throws ClassCastException.
	 */
	public SQLStatisticCategoryChartData( DataDimensionChartProperties chartProperties)
	{
		super( chartProperties.getChartAttributes());
	
		this.categoryDimension = chartProperties.getCategoryDimension();
		this.seriesDimension = chartProperties.getSeriesDimension();
		TrendChartProperties trendChartProperties = (TrendChartProperties) chartProperties;
		this.fixedParameterDimension = trendChartProperties.getFixedDimension();
		
		if ( fixedParameterDimension != null)
		{
			this.fixedParameterId = trendChartProperties.getFixedParameterId();
			this.fixedParameterName = trendChartProperties.getFixedParameterName();
		}

		// Stored as a string because getDataPointToolTip writes it as the first quoted part of
		// every tooltip.
		this.databaseId = chartProperties.getDatabase().getId().toString();
		this.startTime = chartProperties.getStartTime();
		this.endTime = chartProperties.getEndTime();
	}
	
	public long getStartTime()
	{
	    return startTime;
	}
	
	public long getEndTime()
	{
	    return endTime;
	}
	
	public DataDimension getCategoryDimension()
	{
		return categoryDimension;
	}
	
	public DataDimension getSeriesDimension()
	{
		return seriesDimension;
	}
	
	
	public void setCategories( String[] categories)
	{
	    super.setCategories( categories);
	    this.shortCategories = categories;
	    this.toolTipCategories = categories;
	}
	
	public String[] getShortCategories()
	{
	    return shortCategories;
	}

	public void setShortCategories( String[] shortCategories)
	{
	    this.shortCategories = shortCategories;
	}
	
	
	public void setToolTipCategories( String[] toolTipCategories)
	{
	    this.toolTipCategories = toolTipCategories;
	}
	
    /**
     * Series are added in list order, so index i gets the color that ChartColorProvider returns
     * for that series name.
     */
    public void setSeries( String[] series)
    {
        for ( int i = 0; i < series.length; i++)
        {
            addSeries( series[ i]);
            setSeriesColor( i, ChartColorProvider.getColor( series[ i]));
        }
    }

	public void setFormattedValues( String[][] formattedValues)
	{
	    this.formattedValues = formattedValues;
	}
	
    protected boolean isTrendChart()
    {
        return true;
    }

	/**
	 * Returns three comma-separated, single-quoted parts: the database id, a fixed '0' slice
	 * index, and an HTML table. The table has the category's tooltip label as its heading, then
	 * the series description beside the series name, then the series name beside its formatted
	 * value. For database 7 the result starts '7','0','<table>.
	 */
	public String getDataPointToolTip( int categoryIndex, int seriesIndex)
	{
	    Float value = super.getValue( categoryIndex, seriesIndex);
	    String timeSliceIndex = "'0'";
	    
	    // Null is checked first, so unboxing the value for the zero comparison cannot throw; zero
	    // and missing points both produce an empty tooltip.
	    if ( ( value == null) || ( value == 0) )
        {
	        return "";
        }
	    else
        {
	        StringBuffer b = new StringBuffer();

	        b.append( "'").append( databaseId).append( "',");
	        b.append( timeSliceIndex).append( ",");

	        b.append( "'<table>");
	        b.append( "<tr>");
            b.append( "<td colspan=2 align=left><b>").append( StringUtils.escapeTooltipValue( toolTipCategories[ categoryIndex])).append( "</b><br><br></td>");
	        b.append( "</tr>");
	        b.append( "<tr>");
	        b.append( "<td><b>").append( this.getSeriesDescription()).append( "</b>&nbsp;&nbsp;&nbsp;</td>");
	        b.append( "<td align=right>").append( StringUtils.escapeTooltipValue( this.getSeriesName( seriesIndex))).append( "</td>");
	        b.append( "</tr>");

	        b.append( "<tr>");
	        b.append( "<td><b>").append( StringUtils.escapeTooltipValue( this.getSeriesName( seriesIndex))).append( "</b>&nbsp;&nbsp;&nbsp;</td>");
	        b.append( "<td align=right>").append( formattedValues[ seriesIndex][ categoryIndex]).append( "</td>");
	        b.append( "</tr>");
	        b.append( "</table>'");
	    
	        return b.toString();
        }
	}

    /**
     * Return the database Id.
     */
    public String getDatabaseId()
    {
        return databaseId;
    }
}
