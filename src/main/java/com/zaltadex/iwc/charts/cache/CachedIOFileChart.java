package com.zaltadex.iwc.charts.cache;

import com.zaltadex.iwc.charts.builders.ChartBuildResult;
import com.zaltadex.iwc.iostats.charts.IOFileDetailChartProperties;
import com.zaltadex.iwc.iostats.charts.IOFileDetailChartType;
import com.zaltadex.iwc.iostats.domain.DatabaseFile;
import com.zaltadex.iwc.repository.Repository;

public class CachedIOFileChart extends CachedChart
{
	private IOFileDetailChartType chartType;
	private DatabaseFile file;
	private boolean expireImmediately;

	public CachedIOFileChart( IOFileDetailChartProperties chartProperties, ChartBuildResult result )
	{
		super( chartProperties, result );

		this.chartType = chartProperties.getChartType();

		// If chart end time is more than 10 minutes old, we don't get any new files, so no need to ever expire
		long now = System.currentTimeMillis();
		// 600000 ms is 10 minutes; an end time older than now minus 10 minutes disables expiry.
		if ( chartProperties.getEndTime() + 600000L < now )
		{
			setCanExpire( false );
		}

		// An end time in the future means files can still arrive, so the chart expires on every
		// check.
		if ( chartProperties.getEndTime() > now )
		{
			this.expireImmediately = true;
		}
	}

	public IOFileDetailChartType getChartType()
	{
		return this.chartType;
	}

	@Override
	void setChartTypeId( String chartTypeId )
	{
		// A non-numeric id makes Integer.parseInt throw NumberFormatException, which is not caught
		// here.
		this.chartType = IOFileDetailChartType.fromId( Integer.parseInt( chartTypeId ) );
	}

	@Override
	public boolean expiresImmediately()
	{
		return this.expireImmediately;
	}

	@Override
	boolean isExpiredImpl( Repository repository )
	{
		// File charts will always try to regenerate if they are still supposed to be able to expire.
		return true;
	}

	public DatabaseFile getFile()
	{
		return file;
	}

	public void setFile( DatabaseFile file )
	{
		this.file = file;
	}
}
