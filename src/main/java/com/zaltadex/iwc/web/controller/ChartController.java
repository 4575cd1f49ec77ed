/*
 * Serves a chart image: the chart_id parameter is turned into a file name by chartServices, and
 * that file is opened as a stream and placed under "image" in the model for the injected view to
 * render.
 */
package com.zaltadex.iwc.web.controller;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

public class ChartController extends AbstractChartController {
	/**
	 * Injected through setView; every request renders with it.
	 */
	View chartView;

	public void setView(View chartView) {
		this.chartView = chartView;
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String chatId = request.getParameter("chart_id");
		logger.debug("Chart ID is {}", chatId);
		String chartFileName = chartServices.getChartFileName(chatId);
		logger.debug("Looking for chart {}", chartFileName);
		File file = new File(chartFileName);
		if (!file.exists()) {
			logger.error("The chart {} does not exist.", file.getName());
		}
		// The stream is passed to the view still open, and this method never closes it.
		FileInputStream fis = new FileInputStream(file);
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("image", fis);
		return new ModelAndView(chartView, model);
	}

}
