/*
 * Renders the plain-text reply for an information dialog. The reply is either "err|99" followed by
 * the model's error message, or "html|99" followed by HTML. When the model's renderChart flag is
 * true, render calls getChartInfoHtml, which builds a single-metric chart through the injected
 * MetricDataProviderService and ChartServices. It produces the chart image, its image map and an
 * optional Disabled label, followed by the informationHtml text box. Otherwise only the text box
 * is produced. Any failure while building the chart is logged and drops only the chart block, so
 * the information text is still sent.
 */
package com.zaltadex.iwc.web.view;

import com.zaltadex.iwc.charts.ChartSize;
import com.zaltadex.iwc.charts.metrics.MetricDetailChartProperties;
import com.zaltadex.iwc.charts.metrics.SingleMetricChartProperties;
import com.zaltadex.iwc.charts.metrics.SingleMetricChartResult;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.service.MetricDataProviderService;
import com.zaltadex.iwc.services.ChartServices;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.View;

public class InfoDialogView implements View {
	private static final Logger LOGGER = LoggerFactory.getLogger(
			InfoDialogView.class);

	/**
	 * Used only on the chart path, to look up the metric instance from the entity id and metric
	 * hash.
	 */
	private MetricDataProviderService metricDataProviderService;
	/**
	 * Used only on the chart path. If it is not set, the chart call fails inside the try block of
	 * getChartInfoHtml, and the dialog shows only the information text.
	 */
	private ChartServices chartServices;

	public void setMetricDataProviderService(final MetricDataProviderService metricDataProviderService) {
		this.metricDataProviderService = metricDataProviderService;
	}

	public void setChartServices(final ChartServices chartServices) {
		this.chartServices = chartServices;
	}

	@Override
	public String getContentType() {
		return ("text/plain");
	}

	@Override
	public void render(
		final Map<String, ?> model,
		final HttpServletRequest request,
		final HttpServletResponse response)
		throws Exception {

		response.setContentType("text/plain");
		response.setCharacterEncoding("UTF-8");

		PrintWriter out = response.getWriter();

		// An error with any non-whitespace text takes priority over every other key, and nothing
		// else is printed after the error line.
		String errMsg = (String) model.get("err");
		if (StringUtils.hasText(errMsg)) {
			String errLine = "err|99" + errMsg;
			out.print(errLine);
		} else {
			String htmlInfo = null;
			Boolean renderChart = (Boolean) model.get("renderChart");
			// renderChart is a Boolean, so a missing key and false both select the plain
			// information box.
			if((renderChart != null) && (renderChart)){
				htmlInfo = getChartInfoHtml(model);
			}
			else{
				htmlInfo = getDefaultInfoHtml(model);
			}

			// The leading "html" field tells the reader of the reply that the part after "|99" is
			// markup rather than an error message.
			String htmlLine = "html|99" + htmlInfo;
			out.print(htmlLine);
		}
	}

	/**
	 * informationHtml is inserted as given. If the key is missing, string concatenation turns it
	 * into the text "null".
	 */
	private String getDefaultInfoHtml(final Map model){
		return (
				"<div class='desc_dialog_solution_big'><div style='padding:2em;'>" +
						(String) model.get("informationHtml") +
						"</div></div><br/>"
		);
	}

	/**
	 * Builds the chart block first and returns it followed by infoText. Any exception thrown
	 * inside the try block leaves an empty chart block, so the result degrades to infoText alone.
	 */
	private String getChartInfoHtml(final Map model){
		String infoText = "<div class='desc_dialog_solution_medium' style='width: auto'><div style='padding:2em;'>" +
				(String) model.get("informationHtml") +
				"</div></div><br/>";

		StringBuilder builder = new StringBuilder();
		try {
			// All six values arrive as strings. A missing or non-numeric value throws
			// NumberFormatException, which the catch below turns into an empty chart block.
			Long entityId = Long.valueOf((String) model.get("entityId"));
			Long metricHash = Long.valueOf((String) model.get("metricHash"));
			Long startTime = Long.valueOf((String) model.get("startTime"));
			Long endTime = Long.valueOf((String) model.get("endTime"));
			Integer width = Integer.valueOf((String) model.get("chartWidth"));
			Integer height = Integer.valueOf((String) model.get("chartHeight"));

			// The device id is optional. A blank value leaves deviceId null, and an unparsable
			// value only logs a warning, so the chart is still drawn without device information.
			String deviceIdStr = (String) model.get("device_id");
			Long deviceId = null;
			if (StringUtils.hasText(deviceIdStr)) {
				try {
					deviceId = Long.valueOf(deviceIdStr);
				} catch (NumberFormatException e) {
					LOGGER.warn("Unable to parse device id ({}).", deviceIdStr);
				}
			}

			final MonitoredDatabase monitoredDatabase = (MonitoredDatabase) model.get("database");
			MetricInstance metric = metricDataProviderService.getMetricPropertiesByHash(monitoredDatabase, entityId, metricHash);

			// The chart covers startTime to endTime, and its size comes from chartWidth and
			// chartHeight. For example, 400 and 300 give a custom 400 by 300 chart.
			final SingleMetricChartProperties singleMetricChartProperties = new MetricDetailChartProperties(monitoredDatabase, metric, startTime, endTime);
			singleMetricChartProperties.setDeviceInformation(deviceId, null);
			singleMetricChartProperties.getChartAttributes().setChartSize(ChartSize.getCustomSize(width, height));

			SingleMetricChartResult chartResult = chartServices.generateSingleMetricChart(singleMetricChartProperties);

			builder.append("<div class='" + "desc_dialog_solution_medium" + "' style='height: auto; width: auto'>");
			builder.append("<center>");
			// The image is fetched by its generated id through chart.iwc. The usemap attribute
			// links it by name to the image map appended on the next line.
			builder.append("<img class=\"chartImage\" title=\"\" style=\"color:black;\" usemap=\"#" +
					chartResult.getImageMapName() +
					"\"  alt=\"Unable to load image.  Try refreshing this page.  This may be a network problem or the server running DPA is overloaded.  If the image still does not display, check the DPA logs.\" src=\"chart.iwc?chart_id=" + chartResult.getId() + "\"/>");
			builder.append(chartResult.getImageMap());
			// The Disabled label reflects the metric instance returned with the chart result, not
			// the one looked up earlier.
			if (chartResult.getMetricInstance().isDisabled()) {
				builder.append("<table width='100%'><tr><td align='center'><b>Disabled</b></td></tr></table>");
			}
			builder.append("</center>");
			builder.append("</div><br/>");

		}
		catch (Exception e){
			// Clears any partly built markup, such as an opened div without its closing tags, so a
			// failure midway adds no chart fragment to the result.
			builder.setLength(0);
			// The full stack trace is logged only at debug level; otherwise a one-line warning
			// with the exception text is logged.
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Unable to build chart for info dialog.", e);
			} else {
				LOGGER.warn("Unable to build chart for info dialog: {}", e.toString());
			}
		}

		return builder.toString() + infoText;
	}
}
