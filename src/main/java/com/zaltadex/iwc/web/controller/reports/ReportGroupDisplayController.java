/*
 * Serves a report group page in two modes, chosen by whether the "ajx" request parameter is
 * present. Without it, the group named by "id" is loaded from the repository and returned with the
 * "reportGroupDisplay" view. With it, the single report named by "rptId" is charted and rendered
 * through a new ReportGroupDisplayView, together with its SQL hash, database ids and adjusted time
 * range. Unauthenticated callers get either an error model or the shared no-user view, depending
 * on the mode.
 */
package com.zaltadex.iwc.web.controller.reports;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.charts.ChartProperties;
import com.zaltadex.iwc.charts.ChartResult;
import com.zaltadex.iwc.charts.ChartSize;
import com.zaltadex.iwc.charts.TrendChartProperties;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.data.HybridDataUtils;
import com.zaltadex.iwc.data.timeseries.DataGranularityLimit;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.mail.MailService;
import com.zaltadex.iwc.reports.Report;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.utils.ArrayUtils;
import com.zaltadex.iwc.web.controller.AbstractChartController;
import com.zaltadex.iwc.web.view.reports.ReportGroupDisplayView;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public class ReportGroupDisplayController extends AbstractChartController {

	/**
	 * Used only to put the mail server display into the model for authenticated requests.
	 */
	private MailService mailService;

	public void setMailService(MailService mailService) {
		this.mailService = mailService;
	}

	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String ajxstr = request.getParameter("ajx");
		Map model = getModelMap(request, response);

		if(SecurityUtils.isAuthenticated()) {
			Repository repository = getRepository();
			model.put("repo", repository);
			model.put("smtpInfo", mailService.getMailServerDisplay());
			ModelAndView modelAndView = null;

			// In the non-ajax mode a missing or empty "id" leaves modelAndView null, so null is
			// returned and no view is chosen.
			if(ajxstr == null || ajxstr.isEmpty()) {
				String id = request.getParameter("id");
				if(id != null && !id.isEmpty()) {
					model.put("reportGroup", this.getReportServices().getReportGroup(repository, id) );
					model.put("repo_id", "1");
					modelAndView = new ModelAndView("reportGroupDisplay", "model", model);
				}
			} else {

				try {

					// CHART is requested
					String rId = request.getParameter("rptId");
					// A chart request without a report id returns null before any chart work is
					// done.
					if(rId==null || rId.isEmpty())
						return null;
					model.put("id", rId);

					String csstr = request.getParameter("cs");

					Report report = getReportById(request, model, false);
					ChartProperties chartProperties = report.getChartProperties();

					// Only the exact value "1" selects the large grouped size; any other value, or
					// no "cs" parameter, gives the small report size.
					if ("1".equals(csstr)) {
						chartProperties.getChartAttributes().setChartSize(ChartSize.GROUPED_REPORT_LARGE);
					} else {
						chartProperties.getChartAttributes().setChartSize(ChartSize.REPORT_SMALL);
					}

					ChartResult result = generateChart(request, model, chartProperties);
					// When the chart has no data, only the result is exposed; the SQL hash,
					// database id and time range are added only for charts that have data.
					if (!result.getChartHasData()) {
						model.put("chartResult", result);
					} else {
						getSQLHash(model, result, rId);
						model.put("groupedReportId", rId);
						String reportDatabaseId;
						if( report.getDatabase() != null ) {
							reportDatabaseId = report.getDatabase().getId().toString();
						} else {
							// When the report has no single database, its properties are cast to
							// trend properties and their database ids are joined with a comma.
							reportDatabaseId = ArrayUtils.delimit(((TrendChartProperties) chartProperties).getDatabaseIds(), ",");
						}
						model.put("reportDatabaseId", reportDatabaseId);

						// Display the start and end times adjusted to the data granularity limits.
						ZonedInterval reportInterval = HybridDataUtils.getAdjustedInterval(
								DateTimeUtils.zdtFromMillis(report.getTemporalProperties().getStartTime()),
								DateTimeUtils.zdtFromMillis(report.getTemporalProperties().getEndTime()),
								DataGranularityLimit.DIMENSION_DATA_GRANULARITY_LIMIT.getLimits(),
								TimeSliceInterval.ONE_HOUR);
						// Both ends are stored as ISO offset strings, using the interval after
						// adjustment rather than the report's raw start and end.
						model.put("reportStartTime", DateTimeUtils.zdtToIsoOffsetString(reportInterval.getStartTime()));
						model.put("reportEndTime", DateTimeUtils.zdtToIsoOffsetString(reportInterval.getEndTime()));
					}
					// The width comes from the size chosen above, so it follows the "cs" choice.
					model.put("plotAreaWidth", String.valueOf(chartProperties.getChartAttributes().getChartSize().getWidth()));
					model.put("setImageWidth", "1");  // plot-area already has chart width
					modelAndView = new ModelAndView(new ReportGroupDisplayView(), model);
				} catch (IgniteSecurityException e) {
					model.put("exception", e.getMessage());
					modelAndView = new ModelAndView(new ReportGroupDisplayView(), model);
				}
			}

			return modelAndView;

		} else {
			// An unauthenticated ajax call gets "nouser" inside the report group view, while a
			// full-page request gets the generic no-user view.
			if(ajxstr != null && !ajxstr.isEmpty()) {
				model.put("err", "nouser");
				return new ModelAndView( new ReportGroupDisplayView(), model );
			} else {
				return getNoUserModelAndView();
			}			
		}
	}

}
