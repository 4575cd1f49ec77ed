/*
 * Serves the display options page to admin users and renders a sample chart in a chosen font. A
 * static initializer runs once per class load: it builds a three-point sample dataset whose dates
 * are taken from load time, and a sorted list of font families with one entry each. Every request
 * reads these shared, never-modified objects. With action "1" the sample chart is written as a PNG
 * image for chartView. Otherwise the model gets the font list, the VM event request type from a
 * cookie and the scroll position for the "displayOptions" view. Failures go to the "error" view.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.iwc.charts.ChartAttributes;
import com.zaltadex.iwc.charts.ChartTextEntity;
import com.zaltadex.iwc.events.EventRequestType;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InvalidRepositoryCredentialsException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.utils.DateFormatFactory;
import com.zaltadex.iwc.web.utils.CookieUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

public class DisplayOptionsController extends AbstractRepoController {

	/**
	 * An "action" parameter equal to this value asks for the chart image instead of the page.
	 */
	private static final String CHART_VIEW_ACTION = "1";

	/**
	 * These fields are shared across all requests and never changed after the static block, so the
	 * chart dates stay fixed at class load time.
	 */
	private static final DefaultCategoryDataset dataset;
	private static final List<String> fontNames;
	private static final ChartAttributes chartAttributes;
	private static final Font defaultChartFont;

	static {
		dataset = new DefaultCategoryDataset();
		fontNames = new ArrayList<String>();
		chartAttributes = new ChartAttributes();
		defaultChartFont = chartAttributes.getTextEntityFont(ChartTextEntity.VALUE_AXIS_TICK_LABEL);

		long time = System.currentTimeMillis();
		String today = DateFormatFactory.getShortMediumDayTimeFormat().format(new Date(time));
		// 86400000 ms is 24 hours and 172800000 ms is 48 hours, so the three categories are load
		// time, one day later and two days later, all in the same format.
		String tomorrow = DateFormatFactory.getShortMediumDayTimeFormat().format(new Date(time + 86400000L));
		String dayAfterTomorrow = DateFormatFactory.getShortMediumDayTimeFormat().format(new Date(time + 172800000L));
		dataset.addValue(21, "Series 1", today);
		dataset.addValue(50, "Series 1", tomorrow);
		dataset.addValue(152, "Series 1", dayAfterTomorrow);

		GraphicsEnvironment graphicsEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Font[] fonts = graphicsEnv.getAllFonts();
		// getAllFonts returns one Font per face, such as plain and bold, so several share a
		// family; the contains check keeps just one entry per family.
		for(int i = 0; i < fonts.length; i++) {
			Font font = fonts[i];
			if(!fontNames.contains(font.getFamily())) {
				fontNames.add(font.getFamily());
			}
		}
		// For "portability", add Arial and Helvetica in case other OS servers
		// are used to create this display
		if(!fontNames.contains("Arial")) {
			fontNames.add("Arial");
		}
		if(!fontNames.contains("Helvetica")) {
			fontNames.add("Helvetica");
		}

		// Just in case the font used by the charts is not already in the list
		if(!fontNames.contains(defaultChartFont.getFamily())) {
			fontNames.add(defaultChartFont.getFamily());
		}

		// Finally, sort it
		Collections.sort(fontNames);
	}

	View chartView;

    /**
     * Set View used to render the test chart image
     *
     * @param mview the chart view
     */
    public void setView(View mview) {
        this.chartView = mview;
    }

	public ModelAndView handleRequest(HttpServletRequest request,	HttpServletResponse response) throws Exception {
		IgniteUserDetails user = null;

		String action = request.getParameter("action");
		String scroll = request.getParameter("scroll");

		Map<String, Object> model = getModelMap(request, response);

		// A null user skips everything and falls through to the no-user view at the end.
		user = getIgniteUserDetails();
		if (user != null) {
			model.put("user", user.getUsername());
			Repository repository = null;
			try {
				// The admin check runs first inside the try, so non-admins never reach the
				// repository or chart code.
				if (!userIsAdmin()) {
					return nonAdminErrorResponse(model);
				}
				repository = getRepository();
				if (repository != null) {
					model.put("repo", repository);
				}

				String currentFont = request.getParameter("font");
				// A missing or blank "font" parameter falls back to the default chart font family,
				// so the chart and the page always have a font name.
				if(!StringUtils.hasText(currentFont)) {
					currentFont = defaultChartFont.getFamily();
				}

				if(CHART_VIEW_ACTION.equals(action)) {
					JFreeChart chart = createTestChart(currentFont);
					// The chart is saved as a 1100x250 PNG in a temp file, and an open stream on
					// that file goes into the model as "image" for chartView to read.
					File file = File.createTempFile("image", "tmp");
					ChartUtilities.saveChartAsPNG(file, chart, 1100, 250);
					model.put("image", new FileInputStream(file));
					return new ModelAndView(chartView, model);
				}

				// The cookie value must match an EventRequestType constant name exactly; any other
				// value, or no cookie, leaves VM_AND_HOST.
				String someValue = CookieUtils.getVMEventRequestTypeCookieValue(request.getCookies());
				EventRequestType eventRequestType = EventRequestType.VM_AND_HOST;
				if(StringUtils.hasText(someValue)) {
					try {
						eventRequestType = EventRequestType.valueOf(someValue);
					} catch (Exception e) {
						// ignore as we already set VM_AND_HOST as the default
					}
				}
				model.put("vmEventRequestType", eventRequestType);
				model.put("vmRequestTypeEnum", EventRequestType.values());

				model.put("fontNames", fontNames);
				model.put("currentFont", currentFont);
				model.put("scroll", scroll);
				// On success the whole map is nested under the "model" key, whereas the error
				// paths pass the map directly as the model.
				return new ModelAndView("displayOptions", "model", model);

			} catch (RepositoryAccessException e) {
				String errMessage = e.getMessage();
				this.logger.error(errMessage);
				model.put("error_title", getMessage("main.error.title"));
				model.put("error_desc", errMessage);

				// Credential failures keep the same message and add help text to it, so error_desc
				// is overwritten with the longer text.
				if (e instanceof InvalidRepositoryCredentialsException) {
					errMessage = errMessage + " " + getMessage("error.xi.wrong.credentials.help");
					model.put("error_desc", errMessage);
				}
				return new ModelAndView("error", model);
			} catch (Exception e) {
				String errMessage = "Display Options Error: " + e.toString();
				String causeText = "";
				if(e.getCause() != null) {
					causeText = getMessage("err.caused.by", new String[]{e.getCause().toString()});
				}
				// The array has three values for two placeholders; SLF4J treats the trailing
				// exception as the throwable and logs its stack trace.
				logger.error("{} {}", new Object[] {errMessage, causeText, e});
				model.put("error_title", getMessage("main.error.title"));
				errMessage = errMessage.trim();
				model.put("error_desc", errMessage);
				causeText = causeText.trim();
				model.put("error_desc2", causeText);
				return new ModelAndView("error", model);
			}
		}
		return getNoUserModelAndView();
	}

	/**
	 * The chart has a bold 18-point title and plain 11-point axis labels in the chosen font, with
	 * no legend, tooltips or URLs.
	 */
	private static JFreeChart createTestChart(String currentFont) {
		Font titleFont = new Font(currentFont, Font.BOLD, 18);
		Font standardFont = new Font(currentFont, Font.PLAIN, 11);
		String title = "This Chart is Using '"+currentFont+"' Font";
		String valueAxisLabel = "Count";
		String categoryAxisLabel = "There are Dates on this Axis";

        JFreeChart chart = ChartFactory.createLineChart(title, categoryAxisLabel, valueAxisLabel, dataset, PlotOrientation.VERTICAL, false, false, false);
        chart.getTitle().setFont(titleFont);
        chart.setBackgroundPaint(Color.WHITE);
        CategoryPlot cplot = (CategoryPlot) chart.getPlot();
        cplot.setBackgroundPaint(Color.LIGHT_GRAY);
        cplot.setRangeGridlinePaint(Color.WHITE);
       	setLabelFontToAxis(cplot.getDomainAxis(), standardFont);

        NumberAxis axis = (NumberAxis) cplot.getRangeAxis();
       	setLabelFontToAxis(axis, standardFont);
        // Integer tick units keep the value axis on whole numbers, which suits the sample counts
        // 21, 50 and 152.
        axis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

        LineAndShapeRenderer lineandshaperenderer = (LineAndShapeRenderer) cplot.getRenderer();
        customizeTestChartRenderer(lineandshaperenderer);
        return chart;
	}

	/**
	 * Both the axis title and its tick labels get the font, so the whole axis shows the chosen
	 * face.
	 */
	private static void setLabelFontToAxis(Axis axis, Font font) {
		axis.setLabelFont(font);
		axis.setTickLabelFont(font);
	}

    /**
     * Series 0 is the dataset's only series; its points are drawn as white-filled shapes with
     * outlines on the line.
     */
    private static void customizeTestChartRenderer(LineAndShapeRenderer lineandshaperenderer) {
    	lineandshaperenderer.setUseFillPaint(true);
        lineandshaperenderer.setFillPaint(Color.WHITE);
        lineandshaperenderer.setDrawOutlines(true);
        lineandshaperenderer.setSeriesShapesVisible(0, true);
    }
}
