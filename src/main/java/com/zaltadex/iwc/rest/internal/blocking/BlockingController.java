/*
 * Builds blocking charts for one SQL hash on one database, either as total impact while acting as
 * root blocker or as total time spent waiting on other queries. Both GET handlers refuse
 * user-manager callers and validate the interval. They then build a BlockingDataRequest from
 * per-database parameters and render it through the shared chart builder with a fixed title. The
 * chart builder fetches blocking data, stamps the expand threshold into the chart metadata and
 * adds query page links to series identified by a SQL hash, all from the same request's data
 * range.
 */
package com.zaltadex.iwc.rest.internal.blocking;

import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.data.NormalizedDataDimension;
import com.zaltadex.iwc.data.services.DataServices;
import com.zaltadex.iwc.data.services.requests.BlockingDataRequest;
import com.zaltadex.iwc.data.services.requests.WaitTimeRequest;
import com.zaltadex.iwc.data.timeseries.DataGranularityLimit;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.RestChartDataUtils;
import com.zaltadex.iwc.rest.common.RestParameterUtils;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.charts.ChartDataDTO;
import com.zaltadex.iwc.rest.common.domain.exceptions.InvalidDateTimeRangeException;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiParam;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.apache.cxf.jaxrs.utils.HttpUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/databases/{databaseId}/sql-hashes/{sqlHash}")
@Api(tags = "Blocking Controller", description = " ")
public class BlockingController extends DatabaseRestController {

	/**
	 * The only time-slice sizes the wait time request may choose from when it picks a granularity
	 * for the chart.
	 */
	private static final TimeSliceInterval[] SUPPORTED_GRANULARITIES = {
			TimeSliceInterval.ONE_SECOND,
			TimeSliceInterval.TEN_MINUTES,
			TimeSliceInterval.ONE_HOUR,
			TimeSliceInterval.ONE_DAY
	};

	/**
	 * Supplies the blocking data series for a database and request.
	 */
	private final DataServices dataServices;
	/**
	 * Read per database for the series length, the detail-data switch and the expand threshold.
	 */
	private final IgniteParameterService parameterService;

	@Autowired
	public BlockingController(
			@Qualifier("dataServices") final DataServices dataServices,
			@Qualifier("igniteParameterService") final IgniteParameterService parameterService) {

		this.dataServices = dataServices;
		this.parameterService = parameterService;
	}

	@GetMapping(value = "/root-blocker/data")
	public ResponseEntity<RestResponse<ChartDataDTO>> getAsRootBlocker(
			@PathVariable("databaseId") final int databaseId,
			@PathVariable("sqlHash") final long sqlHash,
			@ApiParam(value = "Inclusive start time of the interval.", example = "2018-10-20T09:12:00+02:00") @RequestParam("startTime") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) final OffsetDateTime startTime,
			@ApiParam(value = "Exclusive end time of the interval.", example = "2018-11-20T09:42:00+02:00") @RequestParam("endTime") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) final OffsetDateTime endTime)
			throws RepositoryNotAccessibleException, RepositoryAccessException {

		// Checked first, so a refused caller does no range validation or data access.
		preventUserManagerAccess("Get root blocker data");

		// An invalid range fails here, before any parameters are read or data is requested.
		if(!RestParameterUtils.isDateTimeRangeValid(startTime, endTime)) {
			throw new InvalidDateTimeRangeException("startTime", startTime, "endTime", endTime);
		}

		// Both ends are converted to ZonedDateTime values before the request is built. The
		// root-blocker dimension selects time this query spent blocking others.
		return buildOkResponse(getBlockingChartData(
				getDatabase(databaseId),
				getWaitTimeRequest(
						databaseId,
						sqlHash,
						DateTimeUtils.offsetToDpaZone(startTime),
						DateTimeUtils.offsetToDpaZone(endTime),
						NormalizedDataDimension.ROOT_BLOCKERS
				),
				"Total impact as root blocker"
		));
	}

	@GetMapping(value = "/waiter/data")
	public ResponseEntity<RestResponse<ChartDataDTO>> getAsWaiter(
			@PathVariable("databaseId") final int databaseId,
			@PathVariable("sqlHash") final long sqlHash,
			@ApiParam(value = "Inclusive start time of the interval.", example = "2018-10-20T09:12:00+02:00") @RequestParam("startTime") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) final OffsetDateTime startTime,
			@ApiParam(value = "Exclusive end time of the interval.", example = "2018-11-20T09:42:00+02:00") @RequestParam("endTime") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) final OffsetDateTime endTime)
			throws RepositoryNotAccessibleException, RepositoryAccessException {

		// Same order of checks as the root-blocker handler, so both endpoints reject callers and
		// ranges alike.
		preventUserManagerAccess("Get waiter data");

		if(!RestParameterUtils.isDateTimeRangeValid(startTime, endTime)) {
			throw new InvalidDateTimeRangeException("startTime", startTime, "endTime", endTime);
		}

		// Differs from the root-blocker handler only in the waiters dimension and the chart title.
		return buildOkResponse(
				getBlockingChartData(
						getDatabase(databaseId),
						getWaitTimeRequest(
								databaseId,
								sqlHash,
								DateTimeUtils.offsetToDpaZone(startTime),
								DateTimeUtils.offsetToDpaZone(endTime),
								NormalizedDataDimension.WAITERS
						),
						"Total time this query was blocked by other queries"
				));
	}

	/**
	 * Reads two database parameters and wraps a wait time request with the detail-data flag. Both
	 * handlers share it, so the dimension argument alone decides which blocking view is requested.
	 */
	private BlockingDataRequest getWaitTimeRequest(
			final int databaseId,
			final long sqlHash,
			final ZonedDateTime startTime,
			final ZonedDateTime endTime,
			final NormalizedDataDimension dimension) {

		// Caps how many values the time series may hold; it is passed on to the request builder
		// with the supported granularities.
		int maxTimeseriesValues =
				parameterService.getDatabaseParameterValue(databaseId, Parameter.NUMBER_OF_ITEMS_IN_TIMESERIES_CHARTS).getInteger();

		// Read per database on each call, so a changed parameter takes effect on the next request.
		boolean useDetailData =
				parameterService.getDatabaseParameterValue(databaseId, Parameter.QPA_BLOCKING_USE_DETAIL_DATA).getBoolean();

		// The dimension data granularity limit and the fixed granularity list constrain which
		// time-slice size the request can use.
		final WaitTimeRequest waitTimeRequest = RestChartDataUtils.getWaitTimeRequest(
				databaseId,
				sqlHash,
				startTime,
				endTime,
				dimension,
				null,
				DataGranularityLimit.DIMENSION_DATA_GRANULARITY_LIMIT,
				SUPPORTED_GRANULARITIES,
				maxTimeseriesValues,
				true
		);

		// The detail-data flag travels with the wait time request, so data services receive both
		// together.
		return new BlockingDataRequest(waitTimeRequest, useDetailData);
	}

	/**
	 * Turns fetched blocking data into a chart and decorates it. When no chart is produced, null
	 * is returned as is and no parameter is read.
	 */
	private ChartDataDTO getBlockingChartData(
			final MonitoredDatabase database,
			final BlockingDataRequest request,
			final String title) {

		// The same title is used for both title arguments of the chart builder.
		final ChartDataDTO chartData = RestChartDataUtils.getChartData(
				dataServices.getBlockingData(database, request),
				title,
				title
		);

		// Metadata and series are touched only when a chart exists.
		if(chartData != null) {

			// Read from the database's own parameters, keyed by the id of the resolved database
			// rather than the path value.
			int expandThreshold =
					parameterService.getDatabaseParameterValue(database.getId(), Parameter.QPA_BLOCKING_EXPAND_THRESHOLD).getInteger();

			// Set on the chart metadata so the client receives the threshold with the data.
			chartData.getMetaData().setExpandThreshold(expandThreshold);

			// The range start is shifted to UTC before formatting, so 2018-10-20T09:12:00+02:00
			// becomes 2018-10-20T07:12:00 in UTC. It is then query-encoded so it can be put
			// straight into the link.
			final String startTimeEncoded =
					HttpUtils.queryEncode(DateTimeUtils.zdtToIsoOffsetString(request.getDataRange().getStartTime().withZoneSameInstant(ZoneOffset.UTC)));

			// The end time is encoded the same way, so both link parameters use UTC and the same
			// format.
			final String endTimeEncoded =
					HttpUtils.queryEncode(DateTimeUtils.zdtToIsoOffsetString(request.getDataRange().getEndTime().withZoneSameInstant(ZoneOffset.UTC)));

			// Only series whose id is a SQL hash get a link to the query page
			chartData.getSeries().forEach(dto -> {
				// Series whose id is not numeric keep whatever URL they had.
				if(StringUtils.isNumber(dto.getId())) {
					// For database 5 and series id 123 this yields a relative link such as
					// ng/qpa?db_id=5&sqlHash=123&startTime=…&endTime=…, covering the same range as
					// the chart.
					dto.setUrl("ng/qpa?db_id=" + database.getId() +
							"&sqlHash=" + dto.getId() + "&startTime=" + startTimeEncoded + "&endTime=" + endTimeEncoded);
				}
			});
		}

		return chartData;
	}
}
