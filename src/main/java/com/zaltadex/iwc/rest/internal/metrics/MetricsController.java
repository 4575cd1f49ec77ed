/*
 * Serves the metrics REST endpoints for one monitored database: category lists, chart data with an
 * optional baseline, metric information pages, per-metric alarm settings, and baseline
 * configuration. Each handler first runs an inherited access check and resolves the database. Most
 * handlers then load that database's metric instances from MetricDataProviderService and find the
 * requested metric by a case-insensitive name scan. Chart data flows from a MetricRequest through
 * DataServices into getChartData, which builds series, rescales units and attaches thresholds.
 * Settings writes go through MetricPropertiesService in an order set by the request flags.
 */
package com.zaltadex.iwc.rest.internal.metrics;

import com.zaltadex.idc.domain.MonitoredEntityType;
import com.zaltadex.idc.vsphere.metrics.domain.VSphereMetricInstance;
import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.data.services.DataResult;
import com.zaltadex.iwc.data.services.DataServices;
import com.zaltadex.iwc.data.services.metadata.Metadata;
import com.zaltadex.iwc.data.services.metadata.MetricMetadata;
import com.zaltadex.iwc.data.services.requests.MetricRequest;
import com.zaltadex.iwc.data.timeseries.DataGranularityLimit;
import com.zaltadex.iwc.data.timeseries.Record;
import com.zaltadex.iwc.data.units.DataUnit;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.metrics.domain.MetricBaselineDataSet;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricName;
import com.zaltadex.iwc.metrics.domain.MetricResolution;
import com.zaltadex.iwc.metrics.domain.MetricSource;
import com.zaltadex.iwc.metrics.domain.MetricThreshold;
import com.zaltadex.iwc.metrics.service.MetricDataProviderService;
import com.zaltadex.iwc.metrics.service.MetricPropertiesService;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.charts.ChartBaselineDataDto;
import com.zaltadex.iwc.rest.common.domain.charts.ChartBaselineDto;
import com.zaltadex.iwc.rest.common.domain.charts.ChartDataDTO;
import com.zaltadex.iwc.rest.common.domain.charts.ChartDataPointDTO;
import com.zaltadex.iwc.rest.common.domain.charts.ChartMetaDataDTO;
import com.zaltadex.iwc.rest.common.domain.charts.ChartSeriesDTO;
import com.zaltadex.iwc.rest.common.domain.charts.ChartThresholdDTO;
import com.zaltadex.iwc.rest.common.domain.charts.ChartThresholdLevel;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.metrics.domain.MetricCategoryDTO;
import com.zaltadex.iwc.rest.internal.metrics.domain.MetricDTO;
import com.zaltadex.iwc.rest.internal.metrics.domain.MetricInformationPageDto;
import com.zaltadex.iwc.rest.internal.metrics.domain.MetricSettingDto;
import com.zaltadex.iwc.rest.internal.metrics.domain.MetricSettingInputDto;
import com.zaltadex.iwc.rest.internal.metrics.domain.MetricSettingsDto;
import com.zaltadex.iwc.rest.internal.metrics.domain.MetricsConfigDto;
import com.zaltadex.iwc.services.StaticResourcesService;
import com.zaltadex.iwc.utils.HtmlSanitizationUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.text.Collator;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/databases/{databaseId}/metrics")
@Api(tags = "Metrics Controller", description = " ")
public class MetricsController extends DatabaseRestController {

    /**
     * Passed unchanged into every MetricRequest that getMetricsData builds, so all charts from
     * that endpoint share this set of slice sizes.
     */
    private static final TimeSliceInterval[] SUPPORTED_GRANULARITIES = {TimeSliceInterval.ONE_SECOND,
            TimeSliceInterval.ONE_MINUTE, TimeSliceInterval.TEN_MINUTES, TimeSliceInterval.ONE_HOUR, TimeSliceInterval.ONE_DAY};
    private final MetricDataProviderService metricDataProviderService;
    private final MetricPropertiesService metricPropertiesService;
    private final DataServices dataServices;
    private final StaticResourcesService staticResourcesService;
    private final IgniteParameterService parameterService;

    /**
     * Stateless point mapper that ignores the metadata and always returns a present Optional, so
     * the isPresent filters downstream keep every record.
     */
    private final BiFunction<Metadata, Record, Optional<ChartDataPointDTO>> resultDataPointMapper = (metadata, record) -> {
        return Optional.of(new ChartDataPointDTO(record.getTime(), record.getValue()));
    };

    @Autowired
    public MetricsController(@Qualifier("metricDataProviderService") MetricDataProviderService metricDataProviderService,
                             @Qualifier("dataServices") DataServices dataServices,
                             @Qualifier("staticResourcesService") StaticResourcesService staticResourcesService,
                             @Qualifier("metricsPropertiesService") MetricPropertiesService metricPropertiesService,
                             @Qualifier("igniteParameterService") IgniteParameterService parameterService) {
        this.metricDataProviderService = metricDataProviderService;
        this.dataServices = dataServices;
        this.staticResourcesService = staticResourcesService;
        this.metricPropertiesService = metricPropertiesService;
        this.parameterService = parameterService;
    }

    /**
     * The require set picks the response shape: "metrics" adds each category's metric list, and
     * "status" adds an alarm level per category. The level is computed only when both startTime
     * and endTime are given; otherwise it stays null.
     */
    @GetMapping("/categories")
    public ResponseEntity<RestResponse<List<MetricCategoryDTO>>> getCategories(
            @PathVariable("databaseId") int databaseId,
            @RequestParam(value = "require", required = false, defaultValue = "") Set<String> requirements,
            @RequestParam(value = "startTime", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
            @ApiParam(value = "Inclusive start time of the interval.", example = "2018-10-20T09:12:00+02:00") OffsetDateTime startTime,
            @RequestParam(value = "endTime", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
            @ApiParam(value = "Exclusive end time of the interval.", example = "2018-11-20T09:42:00+02:00") OffsetDateTime endTime,
            @RequestParam(value = "pm", required = false, defaultValue = "P") String productCode)
            throws RepositoryNotAccessibleException, RepositoryAccessException {

        preventUserManagerAccess("Get metric categories");

        MonitoredDatabase database = getDatabase(databaseId);
        MetricInstance[] metricProperties = metricDataProviderService.getMetricProperties(database);
        // Any product code for which fromCode yields null falls back to PERFORMANCE, so a missing
        // or unknown pm value never fails the request.
        IgniteProduct product = IgniteProduct.fromCode(productCode) == null ? IgniteProduct.PERFORMANCE :
                IgniteProduct.fromCode(productCode);
        // SECONDARY strength ignores case but keeps accents, so "cpu" and "CPU" compare equal
        // while "e" and "é" do not.
        Collator collator = Collator.getInstance(Locale.getDefault());
        collator.setStrength(Collator.SECONDARY);

        List<MetricCategoryDTO> categories;
        // Grouping collects each category's instances, and each category's metrics are then
        // gathered into a Set, so their order in the response is not fixed. Categories themselves
        // are ordered only by the collator sort below.
        if (requirements.contains("metrics")) {
            categories = Arrays.stream(metricProperties)
                    .collect(Collectors.groupingBy(MetricInstance::getCategory, Collectors.toList()))
                    .entrySet().stream().map(entry -> {
                        AlarmLevel level = null;
                        if (requirements.contains("status")) {
                            // One service call runs per category, so with "status" the cost grows
                            // with the number of categories over the given interval.
                            level = getCategoryAlarmLevel(database, entry.getKey(), product, startTime, endTime);
                        }
                        MetricCategoryDTO dto = new MetricCategoryDTO(entry.getKey(), level);
                        dto.addMetrics(entry.getValue().stream().map(instance ->
                                new MetricDTO(instance.getName(), instance.getDisplayName(), instance.getMetricSource()))
                                .collect(Collectors.toSet()));
                        return dto;
                    }).sorted((dto, dto1) -> collator.compare(dto.getName(), dto1.getName()))
                    .collect(Collectors.toList());
        } else {
            // distinct keeps the first occurrence of each category from the instance array before
            // sorting, so no metric lookups are done on this path.
            categories = Arrays.stream(metricProperties).map(MetricInstance::getCategory).distinct().map(category -> {
                AlarmLevel level = null;
                if (requirements.contains("status")) {
                    level = getCategoryAlarmLevel(database, category, product, startTime, endTime);
                }
                return new MetricCategoryDTO(category, level);
            }).sorted((dto, dto1) -> collator.compare(dto.getName(), dto1.getName())).collect(Collectors.toList());
        }
        return buildOkResponse(categories);
    }

    /**
     * Names that match no metric of this database are silently dropped, and a name repeated in the
     * request produces a repeated chart. Results are ordered by each metric's category order, not
     * by request order.
     */
    @GetMapping("/data")
    public ResponseEntity<RestResponse<List<ChartDataDTO>>> getMetricsData(
            @PathVariable("databaseId") int databaseId,
            @RequestParam("metrics") List<String> metricNames,
            @RequestParam("startTime") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
            @ApiParam(value = "Inclusive start time of the interval.", example = "2018-10-20T09:12:00+02:00") OffsetDateTime startTime,
            @RequestParam("endTime") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
            @ApiParam(value = "Exclusive end time of the interval.", example = "2018-11-20T09:42:00+02:00") OffsetDateTime endTime,
            @RequestParam(value = "useResourceGranularities", required = false, defaultValue = "false") boolean useResourceGranularities,
            @RequestParam(value = "baseline", required = false, defaultValue = "false") boolean includeBaseline)
            throws RepositoryNotAccessibleException, RepositoryAccessException {

        preventUserManagerAccess("Get metrics data");

        MonitoredDatabase database = getDatabase(databaseId);
        // Both ends are converted with offsetToDpaZone before building the interval. The same
        // interval drives both the data request and the baseline lookup.
        ZonedInterval interval = new ZonedInterval(DateTimeUtils.offsetToDpaZone(startTime), DateTimeUtils.offsetToDpaZone(endTime));
        MetricInstance[] metricProperties = metricDataProviderService.getMetricProperties(database);

        // The chosen limit affects the data request and also how getBaseline picks a baseline
        // resolution.
        DataGranularityLimit limit = useResourceGranularities ? DataGranularityLimit.RESOURCES_DATA_GRANULARITY_LIMIT :
                DataGranularityLimit.DIMENSION_DATA_GRANULARITY_LIMIT;
        return buildOkResponse(metricNames.stream()
                .map(metricName -> getMetricInstance(metricProperties, metricName))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .sorted(Comparator.comparing((metricInstance) -> {
                    // A category order that can't be parsed sorts as 9999, after real values. For
                    // example, orders "2", "15" and "x" sort as 2, 15, 9999. Because the sort is
                    // stable, ties keep request order.
                    try {
                        return Integer.valueOf(metricInstance.getCategoryOrder());
                    } catch (NumberFormatException e) {
                        return 9999;
                    }
                }))
                .map(metricInstance -> new MetricRequest(databaseId, interval, metricInstance, limit, SUPPORTED_GRANULARITIES))
                .map(metricRequest -> {
                    // Each metric gets its own data query. Baseline data is attached only when
                    // requested and when getBaseline finds data.
                    ChartDataDTO chartData = getChartData(dataServices.getMetricData(database, metricRequest), metricProperties, database);
                    if (includeBaseline) {
                        getBaseline(database, metricRequest.getMetric(), limit, interval).ifPresent(chartData::setBaselineData);
                    }
                    return chartData;
                })
                .collect(Collectors.toList()));
    }

    /**
     * Returns not-found when the metric is unknown or its information page has no HTML. Otherwise
     * the page is sanitized, and the first entry of the returned map supplies the DTO's two
     * strings.
     */
    @GetMapping("/information-page")
    public ResponseEntity<RestResponse<MetricInformationPageDto>> getMetricInfo(
            @PathVariable("databaseId") int databaseId,
            @RequestParam("metric") String metricName,
            @RequestParam(value = "removeCssClasses", required = false, defaultValue = "true") boolean removeCssClasses)
            throws RepositoryNotAccessibleException, RepositoryAccessException {

        preventUserManagerAccess("Get metric info");

        MonitoredDatabase database = getDatabase(databaseId);
        MetricInstance instance = getMetricInstance(metricDataProviderService.getMetricProperties(database), metricName).orElse(null);
        if (instance == null) {
            return buildNotFoundResponse();
        }
        String pageAsHtml = staticResourcesService.getPageAsHtml(instance.getInformationPage());
        if (pageAsHtml == null) {
            return buildNotFoundResponse();
        }
        Map.Entry<String, String> entry = HtmlSanitizationUtils.sanitize(pageAsHtml, removeCssClasses)
                .entrySet().iterator().next();
        return buildOkResponse(new MetricInformationPageDto(entry.getKey(), entry.getValue()));
    }

    /**
     * Read-only despite its name: it returns the type default and this instance's settings side by
     * side. Only CRITICAL and WARNING thresholds are kept, plus the override, custom-metric and
     * threshold-editing flags.
     */
    @GetMapping("/settings")
    public ResponseEntity<RestResponse<MetricSettingsDto>> setMetricSettings(
            @PathVariable("databaseId") int databaseId,
            @RequestParam("metric") String metricName)
            throws RepositoryNotAccessibleException, RepositoryAccessException {

        preventUserManagerAccess("Get metric settings");

        MonitoredDatabase database = getDatabase(databaseId);
        MetricInstance instance = getMetricInstance(metricDataProviderService.getMetricProperties(database), metricName)
                .orElse(null);
        if (instance == null) {
            return buildNotFoundResponse();
        }
        // Defaults are fetched by the hash of the instance's MetricName, so the default side comes
        // from a separate lookup rather than from the instance itself.
        MetricInstance defaultMetricPropertiesByHash = metricDataProviderService.getDefaultMetricPropertiesByHash(database, instance.getMetricName().getHash());

        MetricSettingDto defaultSetting = new MetricSettingDto(defaultMetricPropertiesByHash.isEnabled(),
                Arrays.stream(defaultMetricPropertiesByHash.getMetricsThresholds())
                        .filter(t -> t.getAlarmLevel() == AlarmLevel.CRITICAL || t.getAlarmLevel() == AlarmLevel.WARNING)
                        .map(this::getThreshold)
                        .collect(Collectors.toList()));
        MetricSettingDto instanceSetting = new MetricSettingDto(instance.isEnabled(),
                Arrays.stream(instance.getMetricsThresholds())
                        .filter(t -> t.getAlarmLevel() == AlarmLevel.CRITICAL || t.getAlarmLevel() == AlarmLevel.WARNING)
                        .map(this::getThreshold)
                        .collect(Collectors.toList()));
        return buildOkResponse(new MetricSettingsDto(defaultSetting, instanceSetting, instance.isOverridden(),
                instance.isCustomMetric(), instance.isThresholdSettingAllowed()));
    }

    /**
     * Writes need admin rights, whereas the read endpoints only exclude user managers. There are
     * three modes: reset, save as default, or an instance-only change.
     */
    @PutMapping("/settings")
    public ResponseEntity<RestResponse<MetricSettingsDto>> setMetricSettings(
            @PathVariable("databaseId") int databaseId,
            @RequestBody MetricSettingInputDto dto)
            throws RepositoryNotAccessibleException, RepositoryAccessException {

        validateAdminRights("Put metric settings");

        MonitoredDatabase database = getDatabase(databaseId);
        MetricInstance instance = getMetricInstance(metricDataProviderService.getMetricProperties(database), dto.getMetricName())
                .orElse(null);
        if (instance == null) {
            return buildNotFoundResponse();
        }

        Long entityId = instance.getEntityId();
        MonitoredEntityType monitoredEntityType = instance.getMonitoredEntityType();
        MetricName metricName = instance.getMetricName();

        // Reset is checked first, so a request with both reset and save-as-default set only
        // resets.
        if (dto.isResetToDefault()) {
            metricPropertiesService.restoreDefaults(entityId, monitoredEntityType, metricName);
        } else if (dto.isSaveAsDefault()) {
            // The disabled-by-default mark is cleared before the new default thresholds are
            // stored, so an enabled default never keeps a stale disabled flag.
            if (dto.isEnabled()) {
                metricPropertiesService.clearMetricDisabledByDefault(monitoredEntityType, metricName);
                metricPropertiesService.setDefaultMetricThresholds(monitoredEntityType, metricName,
                        dto.getCriticalMin(), dto.getCriticalMax(), dto.getWarningMin(), dto.getWarningMax());
            } else {
                metricPropertiesService.setMetricDisabledByDefault(monitoredEntityType, metricName);
            }
            // After the type-wide defaults change, this entity's own properties are restored to
            // defaults so the saved values apply to it too.
            metricPropertiesService.restoreDefaults(entityId, monitoredEntityType, metricName);
        } else {
            if (dto.isEnabled()) {
                metricPropertiesService.setMetricEnabled(entityId, monitoredEntityType, metricName);
                metricPropertiesService.setMetricThresholds(entityId, monitoredEntityType, metricName,
                        dto.getCriticalMin(), dto.getCriticalMax(), dto.getWarningMin(), dto.getWarningMax());
            } else {
                // Disabling an instance leaves its thresholds as they are; the dto's min and max
                // values are not used on this path.
                metricPropertiesService.setMetricDisabled(entityId, monitoredEntityType, metricName, null, false);
            }
        }
        // Success returns an empty OK response, so a client must call the GET endpoint to see the
        // resulting settings.
        return buildOkResponse();
    }

    @GetMapping("/config")
    @ApiOperation(value = "Get metrics configuration")
    public ResponseEntity<RestResponse<MetricsConfigDto>> getConfig(
            @PathVariable("databaseId") int databaseId) throws RepositoryNotAccessibleException, RepositoryAccessException {

        preventUserManagerAccess("Get metrics configuration");

        // Both values are read per database: whether baselines are enabled and the baseline
        // percentile as an integer.
        return buildOkResponse(new MetricsConfigDto(
                parameterService.getDatabaseParameterValue(databaseId, Parameter.METRICS_BASELINE_ENABLED).getBoolean(),
                parameterService.getDatabaseParameterValue(databaseId, Parameter.METRICS_BASELINE_PERCENTILE).getInteger()
        ));
    }

    /**
     * Linear scan where the first case-insensitive match wins, so getMetricsData costs one pass
     * over the instances per requested name.
     */
    private Optional<MetricInstance> getMetricInstance(MetricInstance[] metricProperties, String metricName) {
        for (MetricInstance instance : metricProperties) {
            if (metricName.equalsIgnoreCase(instance.getName())) {
                return Optional.of(instance);
            }
        }
        return Optional.empty();
    }

    private ChartDataDTO getChartData(DataResult<Record> data, MetricInstance[] allInstances, MonitoredDatabase database) {
        ChartDataDTO chartData = new ChartDataDTO();

        // The metadata is cast to MetricMetadata and its metric name is looked up again among the
        // instances. get() throws if that name is not among them.
        MetricMetadata metadata = (MetricMetadata) data.getMetadata();
        MetricInstance metricInstance = getMetricInstance(allInstances, metadata.getMetricName()).get();

        ChartMetaDataDTO chartMeta = new ChartMetaDataDTO();
        chartMeta.setGranularityInterval(metadata.getWeight());
        if (metricInstance.isCustomMetric()) {
            // Only custom metrics expose a readable metric id in the chart metadata.
            chartMeta.setMetricDisplayId(metricInstance.getReadableMetricId());
        }
        chartMeta.setId(metricInstance.getName());
        chartMeta.setDisabled(metricInstance.isDisabled());
        chartMeta.setDisabledReason(metricInstance.getDisabledReason());
        chartMeta.setCollectionEnabled(database.isMetricsCollectionEnabled());
        chartData.setMetaData(chartMeta);

        if (metricInstance.getMetricSource() == MetricSource.VSPHERE) {
            // vSphere data holds several objects, so records are split by id into one series each.
            // Each id must parse as an int, and the series label comes from the group's first
            // record. Grouping uses a map, so series order is not fixed.
            Map<String, List<Record>> groupById = data.getDataset().stream().collect(Collectors.groupingBy(Record::getId));
            groupById.forEach((id, records) -> {
                ChartSeriesDTO series = new ChartSeriesDTO(Integer.parseInt(id), id, records.get(0).getLabel());
                series.addDataPoints(records.stream()
                        .map(r -> resultDataPointMapper.apply(metadata, r))
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .collect(Collectors.toList()));
                series.setHasInformationPage(metricInstance.getInformationPage() != null);
                chartData.addSeries(series);
            });
        } else {
            // Every other source yields a single series with id 0, named after the metric.
            ChartSeriesDTO series = new ChartSeriesDTO(0, metricInstance.getName(), metricInstance.getDisplayName());
            series.addDataPoints(data.toResult(resultDataPointMapper).getDataset());
            series.setHasInformationPage(metricInstance.getInformationPage() != null);
            chartData.addSeries(series);
        }

        // When a larger unit fits, every point in every series is converted from the metric's own
        // unit into it, so values and the unit label below stay consistent.
        DataUnit dataUnit = getDataUnitForScaling(metricInstance, data);
        if (dataUnit != null) {
            chartData.getSeries().forEach(series -> series.getDataPoints().forEach(point -> {
                point.setValue(metricInstance.getDataUnit().convertValue(dataUnit, point.getValue()));
            }));
        }
        // Covers the case where no series was added, such as a vSphere result with no records. An
        // empty placeholder series still carries labels and thresholds.
        if (chartData.getSeries() == null) {
            chartData.addSeries(new ChartSeriesDTO(0, metricInstance.getName(), metricInstance.getDisplayName()));
        }

        // Only critical and warning thresholds are charted, ordered by severity. The same list is
        // shared by every series.
        List<ChartThresholdDTO> thresholds = metricInstance.getMetricsThresholdList().stream()
                .filter(t -> t.isCritical() || t.isWarning())
                .sorted((t1, t2) -> t1.getAlarmLevel().compareSeverityOrderToAsc(t2.getAlarmLevel()))
                .map(this::getThreshold)
                .collect(Collectors.toList());

        chartData.getSeries().forEach(s -> {
            s.setUnitType(metricInstance.getDisplayName());
            // A scaled unit's label is lowercased with Locale.US so the result does not depend on
            // the server's default locale. Unscaled charts use the metric's configured units text.
            s.setUnitLabel(dataUnit == null ? metricInstance.getUnits() : dataUnit.getUnitLabel().toLowerCase(Locale.US));
            s.setXLabel("Time Period");
            s.setYLabel(metricInstance.getDisplayName());
            s.setThresholds(thresholds);
            s.setDescription(metricInstance.getDescription());
        });

        return chartData;
    }

    /**
     * Returns the unit to rescale to, or null when scaling is off or the best fit is not larger
     * than the metric's own unit.
     */
    private DataUnit getDataUnitForScaling(MetricInstance instance, DataResult<Record> data) {
        if (instance.getScaleDataForDisplay()) {
            // Starting at 0.0 means an empty dataset, or one with only negative values, is sized
            // as if its maximum were zero.
            double maxValue = 0.0;
            for (Record record : data.getDataset()) {
                maxValue = Math.max(maxValue, record.getValue());
            }
            DataUnit startingUnit = instance.getDataUnit();
            DataUnit bestFitUnit = startingUnit.getBestFitUnit(maxValue);
            if (bestFitUnit.isGreaterThan(startingUnit)) {
                return bestFitUnit;
            }
        }
        return null;
    }

    /**
     * Returns null, meaning no status, unless both ends are given. The times are passed to the
     * service as epoch milliseconds.
     */
    private AlarmLevel getCategoryAlarmLevel(MonitoredDatabase database, String category, IgniteProduct product,
                                             OffsetDateTime startTime, OffsetDateTime endTime) {
        if (startTime == null || endTime == null) {
            return null;
        }
        return metricDataProviderService.getMetricAlarmLevel(database, category, product,
                startTime.toInstant().toEpochMilli(), endTime.toInstant().toEpochMilli());
    }

    /**
     * Any threshold that is not critical is labelled WARNING, so callers filter to critical and
     * warning first. Missing bounds stay null instead of becoming zero.
     */
    private ChartThresholdDTO getThreshold(MetricThreshold t) {
        return new ChartThresholdDTO(t.isCritical() ? ChartThresholdLevel.CRITICAL : ChartThresholdLevel.WARNING,
                t.getMinValue() == null ? null : t.getMinValue().doubleValue(),
                t.getMaxValue() == null ? null : t.getMaxValue().doubleValue());
    }

    /**
     * vSphere metrics never get a baseline. For other metrics, the interval length picks the
     * finest resolution whose limit covers it, and intervals longer than the ONE_HOUR limit get
     * none.
     */
    private Optional<ChartBaselineDto> getBaseline(MonitoredDatabase database, MetricInstance metric, DataGranularityLimit limit,
                                                   ZonedInterval interval) {
        if (metric instanceof VSphereMetricInstance) {
            return Optional.empty();
        }
        Duration duration = interval.getDuration();
        Map<TimeSliceInterval, Long> granularityMap = limit.getLimits();
        MetricResolution resolution = null;

        // The limit map's values are compared as milliseconds. For example, if the ONE_SECOND
        // limit were 3600000 and the TEN_MINUTES limit were 86400000, a 30-minute interval would
        // give DETAIL and a 6-hour interval TEN_MINUTE.
        if (duration.toMillis() <= granularityMap.get(TimeSliceInterval.ONE_SECOND)) {
            resolution = MetricResolution.DETAIL;
        } else if (duration.toMillis() <= granularityMap.get(TimeSliceInterval.TEN_MINUTES)) {
            resolution = MetricResolution.TEN_MINUTE;
        } else if (duration.toMillis() <= granularityMap.get(TimeSliceInterval.ONE_HOUR)) {
            resolution = MetricResolution.HOURLY;
        }

        if (resolution != null) {
            MetricBaselineDataSet metricBaselineDataResult =
                    metricDataProviderService.getMetricBaselineDataResult(database, metric, resolution,
                            interval.getStartTimeMillis(), interval.getEndTimeMillis());
            // A baseline is returned only when the service reports data. It carries the percentile
            // bounds, the min and max, and the per-hour lower and upper values.
            if (metricBaselineDataResult.getDataExists()) {
                return Optional.of(new ChartBaselineDto(metricBaselineDataResult.getLowerPercentile(),
                        metricBaselineDataResult.getUpperPercentile(), metricBaselineDataResult.getMinimumValue(),
                        metricBaselineDataResult.getMaximumValue(), metricBaselineDataResult.getDataSet().stream()
                        .map(d -> new ChartBaselineDataDto(d.getHourNumber(), d.getLowerValue(), d.getUpperValue()))
                        .collect(Collectors.toList())));
            }
        }
        return Optional.empty();
    }

}
