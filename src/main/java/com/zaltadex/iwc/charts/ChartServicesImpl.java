/*
 * Turns chart requests into rendered chart images and result objects, and assembles chart emails
 * from those same charts. Requests are routed by report type and chart category to a metric,
 * data-dimension or I/O file-detail path; each path gathers data from the injected providers,
 * renders it through the chart builder and registers the image with the chart cache.
 * Data-dimension and file-detail charts are looked up in the cache by their properties unless
 * caching is off or the request overrides it. Metric charts instead get temporary ids prefixed "t"
 * and are never looked up. When no chart can be built, a status explaining the missing data is
 * derived from the database's monitoring history. All collaborators are injected through setters
 * and used without null checks, so every one must be set before the first request.
 */
package com.zaltadex.iwc.charts;

import com.zaltadex.idc.vsphere.residency.VSphereResidencyService;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.license.service.LicenseStateService;
import com.zaltadex.ignite.vsphere.domain.VSphereDevice;
import com.zaltadex.ignite.vsphere.domain.VSphereDeviceType;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.ignite.vsphere.service.VSphereInventoryService;
import com.zaltadex.iwc.charts.builders.ChartBuildResult;
import com.zaltadex.iwc.charts.builders.ChartBuilder;
import com.zaltadex.iwc.charts.cache.CachedChart;
import com.zaltadex.iwc.charts.cache.CachedIOFileChart;
import com.zaltadex.iwc.charts.cache.ChartCache;
import com.zaltadex.iwc.charts.data.CategoryChartData;
import com.zaltadex.iwc.charts.data.DataDimensionChartData;
import com.zaltadex.iwc.charts.data.DataDimensionChartDataProviderFactory;
import com.zaltadex.iwc.charts.data.metrics.MetricLayerChartData;
import com.zaltadex.iwc.charts.data.metrics.MetricReportChartData;
import com.zaltadex.iwc.charts.data.metrics.SingleMetricChartData;
import com.zaltadex.iwc.charts.metrics.MetricChartProperties;
import com.zaltadex.iwc.charts.metrics.MetricLayerChartProperties;
import com.zaltadex.iwc.charts.metrics.MetricMailChartProperties;
import com.zaltadex.iwc.charts.metrics.MetricReportChartProperties;
import com.zaltadex.iwc.charts.metrics.MultipleMetricChartResult;
import com.zaltadex.iwc.charts.metrics.SingleMetricChartProperties;
import com.zaltadex.iwc.charts.metrics.SingleMetricChartResult;
import com.zaltadex.iwc.charts.metrics.attributes.MetricChartAttributesProvider;
import com.zaltadex.iwc.charts.types.ChartCategory;
import com.zaltadex.iwc.charts.types.DataDimensionChartFamily;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.data.DataDimensionDataSet;
import com.zaltadex.iwc.data.DataValueType;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.exceptions.LimitedLicenseException;
import com.zaltadex.iwc.database.exceptions.UnlicensedDatabaseException;
import com.zaltadex.iwc.events.CustomEventCollection;
import com.zaltadex.iwc.events.EventRequestType;
import com.zaltadex.iwc.events.service.CustomEventsDataProviderImpl;
import com.zaltadex.iwc.iostats.charts.IOFileDetailChartData;
import com.zaltadex.iwc.iostats.charts.IOFileDetailChartProperties;
import com.zaltadex.iwc.iostats.charts.IOFileDetailChartResult;
import com.zaltadex.iwc.iostats.data.IOFileDetailDataSet;
import com.zaltadex.iwc.mail.MailService;
import com.zaltadex.iwc.mail.charts.ChartMail;
import com.zaltadex.iwc.mail.charts.ChartMailChart;
import com.zaltadex.iwc.mail.charts.ChartMailChartData;
import com.zaltadex.iwc.mail.charts.ChartMailChartGroup;
import com.zaltadex.iwc.mail.charts.ChartMailEventData;
import com.zaltadex.iwc.mail.charts.ChartMailMetricsData;
import com.zaltadex.iwc.mail.charts.ChartMailSQLData;
import com.zaltadex.iwc.mail.exceptions.ChartMailException;
import com.zaltadex.iwc.mail.message.ChartMailMessage;
import com.zaltadex.iwc.metrics.domain.MetricBaselineDataSet;
import com.zaltadex.iwc.metrics.domain.MetricDataResult;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricLayer;
import com.zaltadex.iwc.metrics.domain.MetricResolution;
import com.zaltadex.iwc.metrics.domain.MetricSource;
import com.zaltadex.iwc.metrics.service.MetricDataProviderService;
import com.zaltadex.iwc.reports.MetricReport;
import com.zaltadex.iwc.reports.Report;
import com.zaltadex.iwc.reports.ReportType;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.services.ChartServices;
import com.zaltadex.iwc.services.DataServices;
import com.zaltadex.iwc.services.SearchService;
import com.zaltadex.iwc.services.SqlStatementService;
import com.zaltadex.iwc.sqlstatement.SQLText;
import com.zaltadex.iwc.utils.NumberUtils;
import com.zaltadex.iwc.vsphere.events.AggregateVSphereEventCollection;
import com.zaltadex.iwc.vsphere.events.VSphereEventCollection;
import com.zaltadex.iwc.vsphere.events.service.VSphereEventsDataProviderService;
import com.telletix.dpa.logging.LogLevel;
import com.telletix.dpa.logging.LoggingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChartServicesImpl implements ChartServices
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ChartServicesImpl.class);
    /**
     * Shared by every chart path: it hands out permanent and temporary ids, maps ids to image and
     * image-map file names, and stores built charts for reuse.
     */
    private ChartCache chartCache;
    private ChartBuilder chartBuilder;
    private DataServices dataServices;
    private MailService mailService;
    private SearchService searchService;
    private SqlStatementService sqlService;
    private LicenseStateService licenseService;
    /**
     * Chooses the data provider by the data-dimension chart family, so each family turns the same
     * raw data set into chart data its own way.
     */
    private DataDimensionChartDataProviderFactory dataProviderFactory;
    private MetricDataProviderService metricDataProviderService;
    private VSphereEventsDataProviderService eventProviderService;
    private VSphereInventoryService vSphereInventoryService;
    private VSphereResidencyService residencyService;
    private CustomEventsDataProviderImpl customEventProvider;

    public void setLicenseService(LicenseStateService licenseService)
    {
        this.licenseService = licenseService;
    }
    
    public void setResidencyService(VSphereResidencyService residencyService)
    {
        this.residencyService = residencyService;
    }
    
    public void setVsphereInventoryService(VSphereInventoryService vSphereInventoryService)
    {
        this.vSphereInventoryService = vSphereInventoryService;
    }

    public void setEventProviderService(VSphereEventsDataProviderService eventProviderService)
    {
        this.eventProviderService = eventProviderService;
    }
    
    public void setCustomEventProvider(CustomEventsDataProviderImpl customEventProvider)
    {
        this.customEventProvider = customEventProvider;
    }
    
    public void setChartDataProviderFactory(DataDimensionChartDataProviderFactory dataProviderFactory)
    {
        this.dataProviderFactory = dataProviderFactory;
    }
    
    public void setMailService(MailService mailService)
    {
        this.mailService = mailService;
    }
        
    public void setSqlStatementService(SqlStatementService sqlService)
    {
        this.sqlService = sqlService;
    }
    
    public void setSearchService(SearchService searchService)
    {
        this.searchService = searchService;
    }

    public void setChartBuilder(ChartBuilder chartBuilder)
    {
        this.chartBuilder = chartBuilder;
    }
    
    public void setChartCache(ChartCache chartCache)
    {
        this.chartCache = chartCache;
    }

    public void setDataServices(DataServices dataServices)
    {
        this.dataServices = dataServices;
    }
    
    public void setMetricDataProviderService(MetricDataProviderService metricDataProviderService)
    {
    	this.metricDataProviderService = metricDataProviderService;
    }
    
    /**
     * Raises the chart, data, data-access and chart-manager loggers to DEBUG when true. Passing
     * false changes nothing and does not lower levels already raised.
     */
    public void setEnableChartDebugging(boolean value)
    {
        if (value)
        {
            LoggingUtils.setLoggerLevel("com.zaltadex.iwc.charts", LogLevel.DEBUG);
            LoggingUtils.setLoggerLevel("com.zaltadex.iwc.data", LogLevel.DEBUG);
            LoggingUtils.setLoggerLevel("com.zaltadex.iwc.dao.data", LogLevel.DEBUG);
            LoggingUtils.setLoggerLevel("com.zaltadex.iwc.core.ChartManager", LogLevel.DEBUG);
            LOGGER.info("Chart Debugging Enabled");
        }
    }
    
    /**
     * Only raises the cache package logger to DEBUG; false leaves the current level untouched.
     */
    public void setEnableCacheDebugging(boolean value)
    {
        if (value)
        {
            LoggingUtils.setLoggerLevel("com.zaltadex.iwc.charts.cache", LogLevel.DEBUG);
            LOGGER.info("Chart Cache Debugging Enabled");
        }
    }
    
    /**
     * Delegates to the cache, so turning it off makes the data-dimension and file-detail paths
     * skip lookups and remove any entry matching the request's property hash.
     */
    @Override
    public void setChartCachingEnabled(boolean value)
    {
        chartCache.setCacheEnabled(value);
    }
    
    @Override
    public boolean isChartCachingEnabled()
    {
        return chartCache.isCacheEnabled();
    }
    
    @Override
    public int getChartCacheSize()
    {
        return chartCache.getCacheSize();
    }
    
    @Override
    public String getChartCacheDirectory()
    {
        return chartCache.getChartFilePath();
    }
    public void init()
    {
        // cause static Attribute Provider to be initialized immeditially
        MetricChartAttributesProvider.initialize();
    }
    
	/**
	 * Exceptions from either cache are logged rather than thrown. The data cache is cleared only
	 * after the chart cache cleared without error, because its try block sits inside the
	 * chart-cache one.
	 */
	@Override
	public void clearChartCache()
	{
		LOGGER.info("Request received to clear chart cache");
		try
		{
			chartCache.clearCache();
			// also clear the data cache
			try
			{
			    dataServices.clearDataCache();
			}
			catch (Exception ex)
			{
			    LOGGER.error("Error clearing data cache", ex);
			}
		}
		catch (Exception ex)
		{
			LOGGER.error("Error clearing chart cache", ex);
		}
	}
    
    /**
     * Metric reports are drawn from their trend chart properties, wait-time reports go through the
     * category dispatch below, and any other report type is rejected with
     * IllegalArgumentException.
     */
    public ChartResult generateChart(Report report)
    {
		if (report == null)
            throw new IllegalArgumentException("Report argument cannot be null");

		if (report.getReportType() == ReportType.METRIC)
		{
			return generateMetricReportChart((MetricReport)report);
		}
		else if (report.getReportType() == ReportType.WAITTIME)
		{
			return generateChart(report.getChartProperties());
		}
		else
		{
			throw new IllegalArgumentException("Unknown report type ["+report.getReportType()+"]");
		}
    }
    
    
    /**
     * Each cast relies on the category matching the concrete properties class; a mismatch surfaces
     * as a ClassCastException. Metric requests split on the single-metric flag. The layer path can
     * return null when no metric qualifies.
     */
    @Override
    public ChartResult generateChart(ChartProperties chartProperties)
    {
        if (chartProperties == null)
            throw new IllegalArgumentException("ChartProperties argument cannot be null");

        if (chartProperties.getChartCategory() == ChartCategory.DATA_DIMENSION)
            return generateDataDimensionChart((DataDimensionChartProperties)chartProperties);
        else if (chartProperties.getChartCategory() == ChartCategory.FILE_DETAIL)
            return generateIOFileDetailChart((IOFileDetailChartProperties)chartProperties);
        else if (chartProperties.getChartCategory() == ChartCategory.METRIC)
        {
        	if (((MetricChartProperties)chartProperties).isSingleMetricChart())
        	{
        		return generateSingleMetricChart((SingleMetricChartProperties)chartProperties);
        	}
        	else
        	{
        		return generateMetricLayerChart((MetricLayerChartProperties)chartProperties);
        	}
        }
        else
            throw new IllegalArgumentException("Unknown chart category ["+chartProperties.getChartCategory()+"]");
    }
    
    @Override
    public SingleMetricChartResult generateMetricReportChart(MetricReport metricReport)
    {
    	return generateSingleMetricChart(metricReport.getTrendChartProperties());
    }
   
    /**
     * Fetches the metric data first, then optional vSphere events and baseline data, wraps them in
     * chart data and renders it under a temporary id. The cache is not consulted, so each call
     * builds a new image.
     */
    @Override
    public SingleMetricChartResult generateSingleMetricChart(SingleMetricChartProperties chartProperties)
	{
    	MonitoredDatabase db = chartProperties.getDatabase();
    	MetricInstance metric = chartProperties.getMetricInstance();
		long startTime = chartProperties.getStartTime();
		long endTime = chartProperties.getEndTime();
		// An end time of -1 means the window runs up to the current moment.
		if (endTime == -1) 
			endTime = System.currentTimeMillis();
		boolean showLatestValue = chartProperties.showLatest();
		Long deviceId = chartProperties.getDeviceId();
					
		// get the retro data first (according to quanta)
		MetricDataResult dataResult = metricDataProviderService.getMetricDataResult(db, metric, deviceId, chartProperties.getResolution(),
    			startTime, endTime, showLatestValue);
		
		AggregateVSphereEventCollection eventCollection = null;
		// Events are gathered per virtual-machine residency in the window. Each call receives the
		// whole residency list plus the index of one entry, and only collections holding events
		// are merged.
		if (chartProperties.getEventRequestType() != EventRequestType.NONE)
		{
			List residencyGroups = residencyService.getDatabaseResidencyTimeline(db.getId(),startTime,endTime)
					.getVirtualMachineResidencies();

			if (!residencyGroups.isEmpty())
			{
				EventRequestType requestType = chartProperties.getEventRequestType();
				eventCollection = new AggregateVSphereEventCollection(startTime, endTime, requestType);
				for (int i=0; i< residencyGroups.size(); i++)
				{
					VSphereEventCollection eventData = eventProviderService.getVsphereEvents(residencyGroups,
							i,requestType,chartProperties.isLiveTime());
					if (eventData != null && eventData.getEventCount() > 0)
					{
						eventCollection.addEventCollection(eventData);
					}
				}
				// An aggregate that ended up empty is dropped, so the chart data sees null rather
				// than a collection with no events.
				if (eventCollection.getEventCount() == 0)
				{
					eventCollection = null; // don't need the overhead
				}
			}
		}
		
		MetricBaselineDataSet baselineDataSet = null;
		if (chartProperties.getIncludeBaselineData())
		{
			// get the baseline data for the same time interval
			MetricResolution resolution = dataResult.getMetricResolution();
			baselineDataSet = metricDataProviderService.getMetricBaselineDataResult(db, metric, resolution, startTime, endTime);
		}
		
		SingleMetricChartData data = null;
		
		// Report properties get the report-specific chart data subclass; every other single-metric
		// request uses the plain one.
		if (chartProperties instanceof MetricReportChartProperties)
		{
			data = new MetricReportChartData((MetricReportChartProperties)chartProperties, dataResult, eventCollection, baselineDataSet);
		}
		else
		{
			data = new SingleMetricChartData(chartProperties, dataResult, eventCollection, baselineDataSet);
		}
		
		// Temporary ids are "t" plus the cache's next temporary number, e.g. "t42". This keeps
		// them apart from the numeric ids used by cached charts, which the mail path parses with
		// Long.parseLong.
		String chartId = "t" + chartCache.getNextTempId();
    	String imageFileName = chartCache.getTemporaryImageFileName(chartId);
		
    	// now attempt to render the chart
    	ChartBuildResult result = chartBuilder.createChart(data, imageFileName, (String)null, chartId);
    	
    	// The file is registered after rendering under the same id that goes into the result.
    	chartCache.addTemporaryChartFile(chartId, imageFileName);
    	SingleMetricChartResult metricResult = new SingleMetricChartResult(chartId, chartProperties, 
    			data, result.getImageFileName(), result.getImageMapName(), result.getImageMap());
    	
    	return metricResult;
	}
    
    /**
     * Collects every metric of the requested layer that is marked for display in a layer chart,
     * fetches data for each over one window and resolution, and renders them together under a
     * temporary id. Returns null when no metric qualifies.
     */
    @Override
    public MultipleMetricChartResult generateMetricLayerChart(MetricLayerChartProperties chartProperties)
	{
    	MonitoredDatabase db = chartProperties.getDatabase();
		
		long startTime = chartProperties.getStartTime();
		long endTime = chartProperties.getEndTime();
		if (endTime == -1) 
			endTime = System.currentTimeMillis();
		
		// actual layer or category layer must be specified
		String category = chartProperties.getMetricCategory();
		MetricLayer layer = chartProperties.getMetricLayer();
		MetricResolution resolution = chartProperties.getMetricResolution();
		Long deviceId = chartProperties.getDeviceId();
		
		// if its a storage layer chart and no device ID has been specified, pick the first one
		if (layer == MetricLayer.STORAGE && deviceId == null)
		{
			List disks = (List) vSphereInventoryService.getDevicesForEntity(db.getVirtualMachineId(),
					VSphereEntityType.VIRTUAL_MACHINE).get(VSphereDeviceType.DISK);
			if (disks != null && !disks.isEmpty())
			{
				deviceId = ((VSphereDevice) disks.get(0)).getId();
			}
		}
		
		MetricInstance[] metricInstances;
		
		List<MetricInstance> chartableMetricInfo = new ArrayList<MetricInstance>();
		
		// A non-null category makes this a category layer chart; metrics are then listed for that
		// category and filtered by the category display flag instead of the summary one.
		boolean isCategoryLayer = (category != null) ? true : false;

		if (isCategoryLayer)
		{
			metricInstances = metricDataProviderService.getMetricProperties(db, category, true);
		}
		else
		{
			metricInstances = metricDataProviderService.getMetricProperties(db, true); 
		}


		// A metric is kept only when its layer matches and the flag for the chosen chart kind is
		// set. Example: in a summary chart, a metric of the right layer with only the category
		// flag set is skipped by the continue.
		for (MetricInstance metric : metricInstances)
		{
			// check to see we need to add this to the chart
			if (layer == metric.getLayer())
			{
				if (isCategoryLayer && metric.isDisplayedInCategoryLayerChart())
				{
					// add it!
				}
				else if (!isCategoryLayer && metric.isDisplayedInSummaryLayerChart())
				{
					// add it!
				}
				else
				{
					// no chart'n it for broke
					continue;
				}
				
				// finally, for multivalue metrics, don't chart'n it unless we're chart'n for a particular 
				// storage device since that is the only time when we know the entityId to pass in as a parameter
				
				if (metric.getMetricSource() == MetricSource.VSPHERE && metric.isMultiValueMetric())
				{
					if (deviceId != null)
					{
						chartableMetricInfo.add(metric);
					}
				}
				else
				{
					chartableMetricInfo.add(metric);
				}
			}
		}
		
		// Nothing is rendered and callers receive null rather than an empty chart.
		if (chartableMetricInfo.isEmpty()) 
			return null;
		
		List<MetricDataResult> dataResults = new ArrayList<MetricDataResult>();
		
		// The results list is filled in the same order as the metric list, and the two are handed
		// to the chart data as a pair, so the order must match. The latest value is never
		// requested here.
		for (MetricInstance metric : chartableMetricInfo)
		{
			dataResults.add(metricDataProviderService.getMetricDataResult(db, metric, deviceId, resolution, startTime, endTime,false));
		}
		
		AggregateVSphereEventCollection eventCollection = null;
		if (chartProperties.getEventRequestType() != EventRequestType.NONE)
		{
			List residencyGroups = residencyService.getDatabaseResidencyTimeline(db.getId(),startTime,endTime)
					.getVirtualMachineResidencies();

			if (!residencyGroups.isEmpty())
			{
				EventRequestType requestType = chartProperties.getEventRequestType();
				eventCollection = new AggregateVSphereEventCollection(startTime, endTime, requestType);
				for (int i=0; i< residencyGroups.size(); i++)
				{
					VSphereEventCollection eventData = eventProviderService.getVsphereEvents(residencyGroups,
							i,requestType,chartProperties.isLiveTime());
					if (eventData != null && eventData.getEventCount() > 0)
					{
						eventCollection.addEventCollection(eventData);
					}
				}
				if (eventCollection.getEventCount() == 0)
				{
					eventCollection = null; // don't need the overhead
				}
			}
		}
		
		// Event gathering above follows the same rules as in the single-metric path.
		MetricLayerChartData data = new MetricLayerChartData(chartProperties, eventCollection);
		data.setMetricData(chartableMetricInfo,dataResults);
		String chartId = "t" + chartCache.getNextTempId();
    	String imageFileName = chartCache.getTemporaryImageFileName(chartId);
		
    	// now attempt to render the chart
    	ChartBuildResult result = chartBuilder.createChart(data, imageFileName, (String)null, chartId);
    	
    	chartCache.addTemporaryChartFile(chartId, imageFileName);
    	MultipleMetricChartResult metricResult = new MultipleMetricChartResult(chartId, chartProperties, 
    			data, result.getImageWidth(),result.getImageHeight(),
    			result.getImageFileName(), result.getImageMap(), result.getImageMapName());
		
		return metricResult;
	}
   
    
    /**
     * A request without a repository is logged and answered with null instead of a result.
     */
    @Override
    public DataDimensionChartResult generateDataDimensionChart(DataDimensionChartProperties chartProperties)
    {
        DataDimensionChartResult chartResult = null;

        if (chartProperties.getRepository() == null)
        {
            LOGGER.warn("Cancelling chart request due to null Repository in ChartProperties");
        }
        else
        {
            chartResult = generateDataDimensionChartImpl(chartProperties);
        }

        return chartResult;
    }

    /**
     * Either reuses a cached chart or builds and caches a new one, then always refetches chart
     * data for the result. When nothing could be built, it returns a result carrying only a
     * no-data status.
     */
    private DataDimensionChartResult generateDataDimensionChartImpl(DataDimensionChartProperties chartProperties)
    {
        DataDimensionChartResult chartResult = null;
        CachedChart chart = null;
        DataDimensionChartData chartData = null;
        boolean overrideWarnings = false;

        final boolean isDebug = LOGGER.isDebugEnabled();

        LOGGER.debug("Chart Request received with properties: {}", chartProperties);

        // When caching is off globally or for this request, any stale entry with the same property
        // hash is removed and the new chart is flagged to override warnings.
        if (!chartCache.isCacheEnabled() || chartProperties.getOverrideCache())
        {
            LOGGER.debug("No attempt to retrieve chart from cache: {}", 
                                    chartCache.isCacheEnabled() ? "Caching disabled on chart request" : "Caching disabled in system");
            chartCache.removeChart(chartProperties.getPropertyHash());

            overrideWarnings = true;
        }
        else
        {
            // attempt to retreive the chart from cache
            chart = chartCache.getCachedChart(chartProperties);
            if (isDebug)
            {
                if (chart == null) LOGGER.debug("Chart not in cache or expired. Creating chart.");
            }
        }

        if (chart == null) // generate chart request
        {
            String imageFileName;
            String imageMapName;
            ChartBuildResult result = null;
            // Cached charts get a permanent numeric id that names both the image and the image-map
            // file, unlike the "t" ids of metric charts.
            long id = chartCache.getNextId();

            imageFileName = chartCache.getImageFileName(id);
            imageMapName = chartCache.getImageMapFileName(id);

            // now attempt to render the new chart
            long timeToRetrieveData = isDebug ? System.currentTimeMillis() : 0;

            chartData = getDataDimensionChartData(chartProperties);

            LOGGER.debug("ChartData returned from ChartDataProvider: {}", (chartData != null) ? true : false);

            // if ChartData is null, don't generate the chart
            if (chartData != null)
            {
                result = chartBuilder.createChart(chartData, imageFileName, imageMapName, String.valueOf(id));
            }
            if (isDebug) LOGGER.debug("Time to generate chart: {} ms", System.currentTimeMillis()-timeToRetrieveData);

            if (result != null)
            {
                if (isDebug)
                {
                    if (result.getChartHasData())
                    {
                        LOGGER.debug("Chart created [id={}, imageFile={}, imageMapFile={}", new Object[] {result.getId(), result.getImageFileName(), result.getImageMapFileName()});
                    }
                    else
                    {
                        LOGGER.debug("Chart contains no data");
                    }
                }
                // create a chart with overrideWarnings set according to the request
                chart = CachedChart.getCachedChart(chartProperties, result, overrideWarnings);

                // ... and add it to cache
                chartCache.addChart(chart);                
            }
            else
            {
            	if (isDebug) LOGGER.debug("Chart contains no data: {}", chartProperties);
            }
        }
        else
        {

            // On a cache hit the image is reused, but the chart data is fetched again because the
            // result and the custom-event flag below need it.
            if (isDebug)
            {
                LOGGER.debug("Chart accessed from cache [id={}, imageFile={}]", chart.getId(), chart.getImageFileName());
            }
            chart.accessed();
            chartData = getDataDimensionChartData(chartProperties);
        }

        // No chart means no data provider output; the result then carries a status explaining why
        // the chart is empty.
        if (chart == null)
        {
            chartResult = new DataDimensionChartResult(chartProperties, getChartDataStatus(chartProperties));
        }
        else
        {
            chartResult = new DataDimensionChartResult(chart.getId(), chartProperties, chartData, chart);
        }
        // Category markers are added together with custom event annotations, so a non-empty marker
        // list tells the caller that events are shown.
        if (chartData != null && !chartData.getCategoryMarkers().isEmpty())
        {
        	chartResult.setHasCustomEvents(true);
        }
        return chartResult;
    }

    /**
     * Fetches the raw file-detail data set and converts it to chart data under the same
     * properties.
     */
    private IOFileDetailChartData getFileDetailChartData(IOFileDetailChartProperties chartProperties)
    {
        LOGGER.debug("Retrieving raw dataset for chart");
        IOFileDetailDataSet dataSet = dataServices.getFileDetailDataSet(chartProperties);
        LOGGER.debug("Processing raw dataset for chart");
        return IOFileDetailChartData.getChartData(chartProperties, dataSet);
    }

    /**
     * Follows the same cache-or-build flow as the data-dimension path, but keeps the chart data's
     * file on the cached chart so later cache hits can retitle that file.
     */
    @Override
    public IOFileDetailChartResult generateIOFileDetailChart(IOFileDetailChartProperties chartProperties)
    {
        final boolean isDebug = LOGGER.isDebugEnabled();
        CachedChart chart = null;
        boolean overrideWarnings = false;

        // attempt to retreive the chart from cache, or if we've
        // been specified not to use the cache the clear the
        // cache before proceeding
        if (!chartCache.isCacheEnabled() || chartProperties.getOverrideCache())
        {
            if (isDebug)
            {
                LOGGER.debug("No attempt to retrieve chart from cache: {}", 
                                        chartCache.isCacheEnabled() ? "Caching disabled on chart request" : "Caching disabled in system");
            }
            chartCache.removeChart(chartProperties.getPropertyHash());

            overrideWarnings = true;
        }
        else
        {
            // attempt to retreive the chart from cache
            chart = chartCache.getCachedChart(chartProperties);
            if (isDebug)
            {
                if (chart == null)
                    LOGGER.debug("Chart not in cache or expired. Creating chart.");
            }
        }

        if (chart == null) // generate chart request
        {
            String imageFileName;
            String imageMapName;
            ChartBuildResult result = null;
            IOFileDetailChartData chartData;

            long id = chartCache.getNextId();

            imageFileName = chartCache.getImageFileName(id);
            imageMapName = chartCache.getImageMapFileName(id);

            // now attempt to render the new chart
            long timeToRetrieveData = isDebug ? System.currentTimeMillis() : 0;

            chartData = getFileDetailChartData(chartProperties);

            LOGGER.debug("ChartData returned from ChartDataProvider: {}", (chartData != null) ? true : false);

            // generate the chart
            if (chartData != null)
            {
                result = chartBuilder.createChart(chartData, imageFileName, imageMapName, String.valueOf(id));
            }

            if (isDebug)
                LOGGER.debug("Time to generate chart: {} ms", System.currentTimeMillis() - timeToRetrieveData);

            if (result != null)
            {
                if (isDebug)
                {
                    if (result.getChartHasData())
                        LOGGER.debug("Chart created [id={}, imageFile={}, imageMapFile={}", new Object[] { result.getId(), result.getImageFileName(),
                                result.getImageMapFileName() });
                    else
                        LOGGER.debug("Chart contains no data");
                }
                // if the client tells us to override caching, then we return the
                // chart() with overrideWarnings, which is semantically the same
                // ie, there's no straightforward way to get a non-cached chart (wrt files.)
                chart = CachedChart.getCachedChart(chartProperties, result, overrideWarnings);

                // The cast assumes the cache creates the file-detail subclass for these
                // properties; the stored file is read back on later cache hits.
                if (chartData != null)
                {
                	((CachedIOFileChart)chart).setFile(chartData.getFile()); // hang on to File object for later
                }
                chartCache.addChart(chart);
            }
            else
            {
                LOGGER.debug("Chart contains no data: {}", chartProperties);
            }
        }
        else
        {
            // using a cached chart
            if (isDebug)
            {
                LOGGER.debug("Chart accessed from cache [id={}, imageFile={}]", chart.getId(), chart.getImageFileName());
            }
            chart.accessed();

            // chart title is not part of the cached image, so modify
            // chart title on cached chart
            if (chartProperties.getChartAttributes().getChartTitle().containsText() == false)
                ChartTitleBuilder.addTitle(chartProperties, ((CachedIOFileChart) chart).getFile());

        }

        IOFileDetailChartResult chartResult = null;

        if (chart == null)
            chartResult = new IOFileDetailChartResult(chartProperties, getChartDataStatus(chartProperties));
        else
            chartResult = new IOFileDetailChartResult(chart.getId(), chartProperties, chart);

        return chartResult;
    }
    
    /**
     * Explains an empty chart. Starts from "idle or filtered" and narrows it using the start time
     * and, for detail wait-time or I/O performance charts, whether monitoring ran in the window
     * with or without unpublished data.
     */
    private ChartDataStatus getChartDataStatus(ChartProperties chartProperties)
    {
        ChartDataStatus cds = ChartDataStatus.DATABASE_IDLE_OR_DATA_FILTERED;

        long now = System.currentTimeMillis();

        // A window starting after now wins over every other check.
        if (chartProperties.getStartTime() > now)
        {
            cds = ChartDataStatus.CHART_TIME_FRAME_IN_FUTURE;
        }
        else if ((chartProperties.getChartCategory() == ChartCategory.DATA_DIMENSION) && (((DataDimensionChartProperties) chartProperties)
                .getChartFamily() == DataDimensionChartFamily.DETAIL))
        {
            MonitoredDatabase database = chartProperties.getDatabase();
            try
            {
                // When unpublished data is included, only the absence of any monitoring changes
                // the status. Otherwise, published monitoring is checked first and unpublished
                // monitoring decides between an incomplete or unpublished window and no monitoring
                // at all.
                if (((DetailChartProperties) chartProperties).getIncludeUnpublishedData())
                {
                    if (database.getMonitoringOccurredInInterval(chartProperties.getStartTime(), chartProperties.getEndTime(), true) == false)
                    {
                        cds = ChartDataStatus.NO_MONITORING_IN_TIME_FRAME;
                    }
                }
                else if (database.getMonitoringOccurredInInterval(chartProperties.getStartTime(), chartProperties.getEndTime(), false) == false)
                {
                    if (database.getMonitoringOccurredInInterval(chartProperties.getStartTime(), chartProperties.getEndTime(), true) == true)
                    {
                        // Example: no published monitoring, unpublished monitoring present and an
                        // end time one hour ahead gives TIME_FRAME_NOT_COMPLETE; the same window
                        // ending an hour ago gives TIME_FRAME_NOT_PUBLISHED.
                        if (chartProperties.getEndTime() > now)
                            cds = ChartDataStatus.TIME_FRAME_NOT_COMPLETE;
                        else
                            cds = ChartDataStatus.TIME_FRAME_NOT_PUBLISHED;
                    }
                    else
                    {
                        cds = ChartDataStatus.NO_MONITORING_IN_TIME_FRAME;
                    }
                }
                //otherwise monitoring did occur with publish data, so it's a filtering problem
            }
            catch (Exception ex)
            {
                LOGGER.warn("Error determining monitor status for interval [db={}, startTime={}, endTime={}]", new Object[] { database.getName(),
                        chartProperties.getStartTime(), chartProperties.getEndTime(), ex });
            }
        }
        else if (chartProperties.getDataValueType() == DataValueType.IO_PERFORMANCE)
        {
            MonitoredDatabase database = chartProperties.getDatabase();
            if (database.getMonitoringOccurredInInterval(chartProperties.getStartTime(), chartProperties.getEndTime(), false) == false)
            {
                if (database.getMonitoringOccurredInInterval(chartProperties.getStartTime(), chartProperties.getEndTime(), true) == true)
                {
                    if (chartProperties.getEndTime() > now)
                        cds = ChartDataStatus.TIME_FRAME_NOT_COMPLETE;
                    else
                        cds = ChartDataStatus.TIME_FRAME_NOT_PUBLISHED;
                }
                else
                {
                    cds = ChartDataStatus.NO_MONITORING_IN_TIME_FRAME;
                }
            }
        }
        return cds;
    }
    
    /**
     * Fetches the raw data set, converts it with the provider for the chart family and, when
     * requested, overlays the database's custom events for the chart window. May return null when
     * the provider yields no chart data.
     */
    private DataDimensionChartData getDataDimensionChartData(DataDimensionChartProperties chartProperties)
    {
        LOGGER.debug("Retrieving raw dataset for chart");
        DataDimensionDataSet rawDataSet = dataServices.getDataSet(chartProperties);
        LOGGER.debug("Processing raw dataset for chart");
        DataDimensionChartData chartData = null;
        chartData = dataProviderFactory.getChartDataProvider(chartProperties.getChartFamily())
                .getChartData(chartProperties, rawDataSet);
        if (chartData != null && chartProperties.getShowCustomEvents())
        {
	        // Any exception while loading or adding events is logged as a warning, and the chart
	        // data is returned without events.
	        try 
	        {
	        	Integer databaseId = Integer.valueOf(chartProperties.getDatabaseId());
	        	long startTime = chartProperties.getStartTime();
	        	long endTime = chartProperties.getEndTime();
	        	CustomEventCollection events = customEventProvider.getCustomEvents(databaseId, startTime, endTime);
	        	// Aligns the event collection with the first time slice so the annotations fall on
	        	// the chart's own slices.
	        	events.setStartOfFirstTimeSlice(chartData.getStartOfFirstTimeSlice()); // get time off of first slice
	        	// adds events and also category markers
	        	chartData.addEventAnnotations(events);
	        }
	        catch( Exception ex )
	        {
	        	LOGGER.warn("Error adding custom events: {}",ex.toString());
	        }
        }
        
        return chartData;
    }

    @Override
    public String getChartFileName(String id)
    {
        return chartCache.getChartImageFileName(id);
    }

    /**
     * Wraps any Throwable raised while building the message in ChartMailException, after logging
     * it. A null message, returned when the mail does not allow sending, means nothing is sent.
     */
    @Override
    public void mailChart(ChartMail mail)
    {
    	if (mail == null)
    	{
    		throw new IllegalArgumentException("ChartMail instance is null");
    	}
    	ChartMailMessage message = null;
    	try
    	{
    		message = createChartMailMessage(mail);
    	}
    	catch (Throwable t)
    	{
    		LOGGER.error("Unexpected error creating mail message for {}" , mail, t);
    		throw new ChartMailException(mail, t);
    		
    	}
    	
    	if (message != null)
    		mailService.sendMail(message);
    }
    
    /**
     * Builds the message, then fills each chart group's data in order: regular charts, the anomaly
     * chart, the blocking chart, then metric charts. The message is returned only when the mail
     * allows sending.
     */
    private ChartMailMessage createChartMailMessage(ChartMail mail)
    {
    	List<ChartMailChartGroup> chartGroups = mail.getChartGroups();

    	// A mail without chart groups is rejected before the license check.
    	if (chartGroups == null || chartGroups.isEmpty())
    	{
    		throw new IllegalArgumentException("No charts have been set on " + ChartMail.class.getSimpleName());
    	}
    	
        boolean licenseOverallocated = licenseService.getLicenseOverallocationExists();
        // the message itself will send a license overallocated message if 
        // it detects that the company doesn't have enough licenses
    	ChartMailMessage message = new ChartMailMessage(mail,licenseOverallocated);

        
        // if we're license overallocated, don't generate any charts as all charts
        // will be blank (except that are filled in with a blocking message)
    	if (!licenseOverallocated)
    	{
	    	
	    	// The chart number is threaded through every group so generated image names stay
	    	// unique. Example: two charts with data in the first group use numbers 1 and 2, and
	    	// the second group starts at 3.
	    	int chartNumber = 1;
	    	// setup chart data for each chart requested
	    	for (ChartMailChartGroup group : chartGroups)
	    	{
	    		// i is the position of a regular chart in its group. The anomaly and blocking
	    		// charts receive the count of regular charts, but processChart stores them through
	    		// their own group methods.
	    		int i=0;
	    		for (ChartMailChart chart : group.getCharts())
	    		{
	    			chartNumber = processChart(mail,group,chart,chartNumber,i,false,false);
	    			i++;
	    		}
	    		
	    		ChartMailChart anomalyChart = group.getAnomalyChart();
	    		if (anomalyChart != null)
	    		{
	    			chartNumber = processChart(mail,group,anomalyChart,chartNumber,i,false,true);
	    			
	    		}
	    		
	    		// blocking charts are a bit different because we get a separate chart for each blocking pair
	    		// that may have occurred. Then we fill in the data for the blocking chart accordingly.
	    		// setup chart data for each chart requested
	    		
	    		ChartMailChart blockingChart = group.getBlockingChart();
	    		if (blockingChart != null)
	    		{
	    			chartNumber = processChart(mail,group,blockingChart,chartNumber,i,true,false);
	    		}
	    		
	    		// now for metrics
	    		ChartMailMetricsData metricsData = group.getMetricsData();
	    		if (metricsData != null)
	    		{
	    			for (MetricMailChartProperties metricChartProps : metricsData.getMetricChartPropertiesList())
	    			{
	    				// Each metric chart is attempted on its own. Missing licenses and other
	    				// failures are logged only at debug level, and that metric's result is
	    				// simply not added.
	    				try
	    				{
	    					SingleMetricChartResult result = generateSingleMetricChart(metricChartProps);
	    				
	    					metricsData.addMetricChartResult(metricChartProps.getMetricInstance(),result);
	    				}
	    				catch (UnlicensedDatabaseException ex)
	    				{
	    					if (LOGGER.isDebugEnabled()) LOGGER.debug("Not including email chart for metric [{}] for database [{}] " +
	    							"because this database does not have the proper license for this metric.",
	    							metricChartProps.getMetricInstance().getDisplayName(),metricChartProps.getDatabase().getName());
	    				}
	    				catch (Exception ex)
	    				{
	    					if (LOGGER.isDebugEnabled()) LOGGER.debug("Error generating email chart for metric [{}] for database [{}]",
	    							metricChartProps.getMetricInstance().getDisplayName(),metricChartProps.getDatabase().getName(),ex);
	    				}
	    			}
	    		}
	    	}
    	}
    	
    	if( mail.allowSend() )
    	{
    		return message;
    	}
    	else
    	{
    		return null;
    	}

    }

	/**
	 * Prepares one mail chart: adjusts its properties for mail, registers an empty data holder
	 * with the group, generates the chart and fills in the image, size, filters, SQL and events.
	 * Returns the chart number to use next.
	 */
	private int processChart(ChartMail mail, ChartMailChartGroup group, ChartMailChart chart, 
						int chartNumber, int i, boolean isBlocking, boolean isAnomaly) 
	{
		int currentNumber = chartNumber;
		
		ChartProperties chartProperties = chart.getChartProperties();
		// Unless the mail keeps original sizes, the properties are changed in place to the email
		// size, and click actions and, when event details are excluded, custom events are switched
		// off.
		if (!mail.getRetainChartSizes())
		{
			chartProperties.getChartAttributes().setChartSize(ChartSize.EMAIL_SIZE);
		}
		if (chartProperties instanceof CategoryChartProperties)
		{
			((CategoryChartProperties)chartProperties).removeAllClickActions(); // don't branch off of drill downs from mail
		}
		
		if (!mail.getIncludeEventDetails() && chartProperties instanceof DataDimensionChartProperties)
		{
			((DataDimensionChartProperties)chartProperties).setShowCustomEvents(false); 
		}
		// The holder is attached to the group before generation, so a chart that fails still has
		// an entry carrying its error message.
		ChartMailChartData chartData = new ChartMailChartData();
		if (isBlocking)
		{
			group.addBlockingChartData(chartData);
		}
		else if (isAnomaly)
		{
			ChartSize size = chartProperties.getChartAttributes().getChartSize();
			// Anomaly charts are capped at 150 pixels high with the width kept, e.g. 600x400
			// becomes 600x150, while 600x120 stays as is.
			if (size.getHeight() > 150)
			{
				size = ChartSize.getCustomSize(size.getWidth(), 150);
			}
			chartProperties.getChartAttributes().setChartSize(size);
			group.addAnomalyChartData(chartData);
		}
		else
		{
			group.addChartData(i, chartData);
		}
		
		try
		{
			ChartResult result = generateChart(chartProperties);

			// A result without data leaves the holder with neither an image nor an error.
			if (result.getChartHasData())
			{
				String imageFileName = null;

				// copy the chart image to a temp file for mailing; fall back to the cached file on failure
				String id = result.getId();
				try
				{
					// Parsing assumes a numeric id as made by the cached paths. On any failure the
					// cached chart file name is used instead and a warning is logged.
					imageFileName = chartCache.copyChartImageFileToTemp(Long.parseLong(id));
				}
				catch (Exception ex)
				{
					imageFileName = getChartFileName(result.getId());
					LOGGER.warn("Error copying chart file to temp for mailing [{}]: {}", imageFileName, ex);
				}

				String chartName = null;
				// Sequential names are used unless this is a report chart in a mail whose images
				// are not embedded. Such a report chart is named after its report with spaces
				// turned into underscores, e.g. "Daily Waits" becomes "Daily_Waits"; a report name
				// without text falls back to a sequential name.
				if (!chart.isReport() || mail.embedImages())
				{
					chartName = "dpa_chart_"+(currentNumber++);
				}
				else
				{
					// for report charts, parse out a dprtable image name from the report name
					// assume that the report name is a valid file system name
					String reportName = chart.getReport().getName();
					if (StringUtils.hasText(reportName))
					{
						chartName = reportName.replaceAll(" ", "_");
					}
					else
					{
						chartName = "dpa_chart_"+(currentNumber++);
					}
				}

				chartData.setChartFilePathAndName(imageFileName, chartName);
				// Height is passed before width here.
				chartData.setChartSize(result.getImageHeight(),	result.getImageWidth());

				// Wait-time charts are assumed to be data-dimension charts with data-dimension
				// results, since both the properties and the result are cast without a check.
				if (chartProperties.getDataValueType() == DataValueType.WAIT_TIME)
				{
					DataDimensionChartProperties wtChartProps = (DataDimensionChartProperties)chartProperties;
					
					setFiltersForChartMail(wtChartProps, chartData);
					
					chartData.setSQLData( getSQLData(wtChartProps,(DataDimensionChartResult)result) );
				}
				if (result instanceof DataDimensionChartResult)
				{
					DataDimensionChartResult dataResult = (DataDimensionChartResult)result;
					if( ((DataDimensionChartProperties) chartProperties).getShowCustomEvents() )
					{
						
						chartData.setEventData(getEventData(dataResult));
					}
				}
			}
		}
		catch (LimitedLicenseException lle)
		{
			chartData.setChartGenerationError("A trial or permanent license for database instance " +
					lle.getDatabaseName() + " is required to view this chart.", lle);
		}
		catch (UnlicensedDatabaseException ude)
		{
			chartData.setChartGenerationError("This chart cannot be viewed because " +
					"the database instance " + ude.getDatabaseName() + " is not " +
							"currently licensed for the DPA Performance product.", ude);
		}
		catch (Exception ex)
		{
			chartData.setChartGenerationError("Error generating chart: " + ex, ex);
		}
		return currentNumber;
	}

	/**
	 * Only detail charts carry named filters. Each dimension is shown by the name the search
	 * service gives for its first filter value, e.g. values ["17", "22"] are looked up as "17",
	 * and an empty list looks up null.
	 */
	private void setFiltersForChartMail( DataDimensionChartProperties wtChartProps, ChartMailChartData chartData)
    {
			// get filters names for the chart mail
            if( wtChartProps.getChartFamily() == DataDimensionChartFamily.DETAIL)
            {
            	Map<DataDimension,List<String>> filterInfo = ((DetailChartProperties)wtChartProps).getDimensionFilters();
            	if( filterInfo == null || filterInfo.isEmpty() ) return;
            	try
                {
                	Map<DataDimension,String> namedFilterInfo = new HashMap<DataDimension,String>();
            		for(Map.Entry<DataDimension, List<String>> entry : filterInfo.entrySet() )
            		{
            			DataDimension dd = entry.getKey();
            			List<String> values = entry.getValue();
            			String value = (values == null || values.isEmpty()) ? null : values.get(0);
            		
            			String name = searchService.getParameterName(wtChartProps.getDatabase(), dd, value);
            			
            			namedFilterInfo.put(dd,name);
            		}
            	
            		chartData.setFilters(namedFilterInfo);
                
                }
                catch( Exception ex )
                {
                	LOGGER.warn("Error retrieving filter names for chart mail", ex);
                }

            }
    	} 
	
	// sort of a hack for the mailers
	private ChartMailSQLData getSQLData(DataDimensionChartProperties chartProps, DataDimensionChartResult result)
	{
		String[] sqlIds = null;
		String[] sqlNames = null;
		DataDimensionChartFamily family = chartProps.getChartFamily();
		
		// ideally should be in an abstract method "getSQLIds" in the properties class
		if (family == DataDimensionChartFamily.TREND)
		{
			TrendChartProperties trendProps = (TrendChartProperties)chartProps;
			if (trendProps.getSeriesDimension() == DataDimension.SQL)
			{
				sqlIds = result.getSeriesIds();
				sqlNames = result.getSeriesNames();
			}
			else if (trendProps.getFixedDimension() == DataDimension.SQL)
			{
				sqlIds = new String[] {trendProps.getFixedParameterId()};
				sqlNames = new String[] {trendProps.getFixedParameterName()};
			}
		}
		else if (family == DataDimensionChartFamily.DETAIL)
		{
			if (chartProps.getCategoryDimension() == DataDimension.SQL)
			{
				sqlIds = result.getCategoryIds();
				sqlNames = result.getCategoryNames();
			}
			else if (chartProps.getSeriesDimension() == DataDimension.SQL)
			{
				sqlIds = result.getSeriesIds();
				sqlNames = result.getSeriesNames();
			}
		}
		
		if (sqlIds != null)
		{
			SQLText[] sqlText = null;
			// A chart with one database looks up text there. A trend chart with no single database
			// looks it up across the databases it covers.
			if (chartProps.getDatabase() != null)
			{
				sqlText = sqlService.getSQLText(chartProps.getDatabase(), sqlIds);
			}
			else if  (family == DataDimensionChartFamily.TREND)
			{
				TrendChartProperties trendProps = (TrendChartProperties)chartProps;
				Repository repository = trendProps.getRepository();
				String[] dbIds = trendProps.getDatabaseIds();
				List<MonitoredDatabase> databases = new ArrayList<MonitoredDatabase>();
				// Ids that fail to parse or to load are skipped silently. One remaining database
				// uses the single-database lookup and several use the multi-database one.
				for (String id : dbIds)
				{
					try 
					{
						MonitoredDatabase database = repository.getDatabaseById(NumberUtils.tryParseInt(id));
						if (database != null) databases.add(database);
					}
					catch(Exception e)
					{
						// swallow
					}
					
				}
				
				if (!databases.isEmpty())
				{
					if (databases.size() == 1)
					{
						MonitoredDatabase database = databases.get(0);
						sqlText = sqlService.getSQLText(database, sqlIds);
					}
					else
					{
						MonitoredDatabase[] dbs = databases.toArray(new MonitoredDatabase[databases.size()]);
						sqlText = sqlService.getSQLText(dbs, sqlIds);
					}
				}
			}

			// Names come from the chart while text comes from the service; they are handed over as
			// a pair.
			if (sqlText != null && sqlText.length > 0)
			{
				return new ChartMailSQLData(sqlNames, sqlText);
			}
		}
		
		return null;
	}
	
	// hack for the mailers
	private ChartMailEventData getEventData(DataDimensionChartResult result)
	{
		try
		{
			CategoryChartData data = result.getChartData();
			if (!(data instanceof DataDimensionChartData)) return null;
			
			CustomEventCollection eventCollection = ((DataDimensionChartData)data).getCustomEventCollection();
			
			if (eventCollection == null || eventCollection.getEventCount() <= 0) return null;
			
			return new ChartMailEventData(eventCollection);
			
		} 
		catch( Exception ex )
		{
			LOGGER.warn("Error adding custom events: {}",ex.toString());
			return null;
		}
		
		
	}

}
