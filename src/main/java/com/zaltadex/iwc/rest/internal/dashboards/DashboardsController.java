/*
 * REST endpoints under /dashboards that serve three wait-time charts. The charts are top
 * instances, upward trends and downward trends. Each endpoint follows the same steps. It runs the
 * user-manager access check. It asks PerformanceDashboardService for chart data for the current
 * repository and for the product decoded from the pm parameter, which defaults to "P". If the
 * result is a DashboardInstanceChartData, it converts it through chartDataMapper with a fixed
 * title. Any other result yields an OK response with a null body.
 */
package com.zaltadex.iwc.rest.internal.dashboards;

import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.iwc.charts.web.DashboardInstanceChartData;
import com.zaltadex.iwc.charts.web.WebChartData;
import com.zaltadex.iwc.dashboard.service.PerformanceDashboardService;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.RepositoryRestController;
import com.zaltadex.iwc.rest.common.domain.charts.ChartDataDTO;
import com.zaltadex.iwc.rest.common.domain.charts.ChartDataPointDTO;
import com.zaltadex.iwc.rest.common.domain.charts.ChartMetaDataDTO;
import com.zaltadex.iwc.rest.common.domain.charts.ChartSeriesDTO;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;

import io.swagger.annotations.Api;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller fetching data for performance dashboard
 */
@RestController
@RequestMapping("/dashboards")
@Api(tags = {"Main dashboard Controller"}, description = " ")
public class DashboardsController extends RepositoryRestController {

    // Supplied through the constructor and shared by all three endpoints.
    private final PerformanceDashboardService performanceDashboardService;

    @Autowired
    public DashboardsController(PerformanceDashboardService performanceDashboardService) {
        this.performanceDashboardService = performanceDashboardService;
    }


    @GetMapping(value = "/top-instances")
    public ResponseEntity<RestResponse<ChartDataDTO>> getTopInstances(
            @RequestParam(value = "pm", required = false, defaultValue = "P") String productMode)
            throws RepositoryNotAccessibleException, RepositoryAccessException {

        // The access check runs before the repository is fetched or the service is called.
        preventUserManagerAccess("Get Top Instances for dashboard");
        WebChartData chartData = performanceDashboardService.getTopInstanceChartData(getRepository(), IgniteProduct.fromCode(productMode));
        // instanceof is false both for null and for other WebChartData subtypes, so both cases
        // fall through to the null-body response.
        if (chartData instanceof DashboardInstanceChartData) {
            return buildOkResponse(chartDataMapper((DashboardInstanceChartData) chartData, "Instances with highest wait time"));
        }
        // Still reported as OK, so clients must handle an empty payload rather than an error
        // status.
        return buildOkResponse(null);

    }

    @GetMapping("/upwards-trends")
    public ResponseEntity<RestResponse<ChartDataDTO>> getUpwardTrends(
            @RequestParam(value = "pm", required = false, defaultValue = "P") String productMode)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        preventUserManagerAccess("Get Upward Trends for dashboard");
        // Same flow as getTopInstances. Only the service method and the title differ.
        WebChartData chartData = performanceDashboardService.getBiggestLosersChartData(getRepository(), IgniteProduct.fromCode(productMode));
        if (chartData instanceof DashboardInstanceChartData) {
            return buildOkResponse(chartDataMapper((DashboardInstanceChartData) chartData, "Greatest upward wait time trends"));
        }
        return buildOkResponse(null);
    }

    @GetMapping(value = "/downwards-trends")
    public ResponseEntity<RestResponse<ChartDataDTO>> getDownwardTrends(
            @RequestParam(value = "pm", required = false, defaultValue = "P") String productMode)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        preventUserManagerAccess("Get Downward Trends for dashboard");
        // Same flow again, using the service's biggest-winners data.
        WebChartData chartData = performanceDashboardService.getBiggestWinnersChartData(getRepository(), IgniteProduct.fromCode(productMode));
        if (chartData instanceof DashboardInstanceChartData) {
            return buildOkResponse(chartDataMapper((DashboardInstanceChartData) chartData, "Greatest downward wait time trends"));
        }
        return buildOkResponse(null);
    }

    // Turns instance chart data into a ChartDataDTO. The title becomes the metadata id. The series
    // names are copied into a list so they can be indexed, then walked from last to first, so the
    // output order is the reverse of getSeries. For example, series [A, B, C] become DTO series C,
    // B, A. Each series gets one point per day that has a non-null value, plus the data's unit
    // label and its series id as the URL.
    private ChartDataDTO chartDataMapper(DashboardInstanceChartData data, String title) {
        ChartDataDTO resultData = new ChartDataDTO();
        ChartMetaDataDTO metaData = new ChartMetaDataDTO();
        metaData.setId(title);
        resultData.setMetaData(metaData);
        List<String> series = new ArrayList<>(data.getSeries());
        for (int i = series.size() - 1; i >= 0; i--) {
            String seriesName = series.get(i);
            Double[] doubles = data.getSeriesData(seriesName);
            // Every series shares the same day list, and doubles[j] is read by that day position.
            // Each series array must therefore be at least as long as the day list.
            List<Long> x = data.getDays();
            ChartSeriesDTO chartSeries = new ChartSeriesDTO(0, seriesName, seriesName);
            for (int j = 0; j < x.size(); j++) {
                // A null value is skipped instead of being treated as zero, so missing days show
                // as gaps. For example, days [d1, d2, d3] with values [5.0, null, 7.0] give two
                // points, at d1 and d3.
                if(doubles[j]==null)continue;
                // Days are epoch milliseconds. They are converted with the JVM's default time
                // zone, so the offset of each point depends on the server's zone setting.
                Instant instant = Instant.ofEpochMilli(x.get(j));
                chartSeries.addDataPoint(new ChartDataPointDTO(ZonedDateTime.ofInstant(instant, ZoneId.systemDefault()), doubles[j]));
            }
            chartSeries.setUnitLabel(data.getDataUnits());
            // The URL is the string form of the series id looked up by name.
            chartSeries.setUrl(data.getSeriesId(seriesName).toString());
            resultData.addSeries(chartSeries);
        }
        return resultData;
    }
}
