package com.zaltadex.iwc.mail.charts;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.utils.FileUtils;

/**
 * Object holding the output chart data generated for a mail message. 
 *
 */
public class MailChartData {

	private String 		chartFilePath;
	private String 		chartName;
	private String		chartIdentifier; // filename + extension
	private int			chartHeight;
	private int 		chartWidth;
	private Exception 	chartGenerationError;
	private String 		chartGenerationErrorMessage;


	/**
	 * Set any error which occurred during chart generation. 
	 */
	public void setChartGenerationError(String errorMessage, Exception error) {
		chartGenerationError = error;
		if (errorMessage!=null) {
			chartGenerationErrorMessage = errorMessage;
		} else {
			// A null message with a null error throws NullPointerException here, so callers must
			// pass at least one of the two.
			chartGenerationErrorMessage = error.toString();
		}
	}


	/**
	 * The error which occurred generating the chart, if any
	 */
	public Exception getChartGenerationError() {
		return chartGenerationError;
	}


	/**
	 * The error message generated during chart generation, if any
	 */
	public String getChartGenerationErrorMessage() {
		return chartGenerationErrorMessage;
	}


	/**
	 * The full path of the chart file generated
	 */
	public String getChartFilePath() {
		return chartFilePath;
	}


	/**
	 * The name of the chart image
	 * This may differ from the name of the file on disk
	 */
	public String getChartName() {
		return chartName;
	}


	/**
	 * The identifier (short name) of the chart
	 */
	public String getChartIdentifier() {
		return chartIdentifier;
	}


	/**
	 * The identifier takes the extension from the path but the stem from chartName, e.g. path
	 * "/tmp/a1.jpg" with name "cpu" gives "cpu.jpg"; with no extension it falls back to "cpu.png".
	 */
	public void setChartFilePathAndName(String filePath, String chartName) {
		this.chartFilePath = filePath;
		this.chartName = chartName;
		String extension = FileUtils.getFileExtension(filePath);
		if (StringUtils.isEmpty(extension)) {
			extension = "png"; 
		}
		this.chartIdentifier = chartName + "." + extension;
	}


	public int getChartHeight() {
		return chartHeight;
	}


	public int getChartWidth() {
		return chartWidth;
	}


	/**
	 * Note the argument order is height first, then width.
	 */
	public void setChartSize(int chartHeight, int chartWidth) {
		this.chartHeight = chartHeight;
		this.chartWidth = chartWidth;
	}


	/**
	 * Keyed on the message, not the exception, so an error recorded with only a message still
	 * counts.
	 */
	public boolean hasError() {
		return (chartGenerationErrorMessage != null);
	}


	/**
	 * Only the path is checked, so data set with a null path reads as having none.
	 */
	public boolean hasData() {
		return (chartFilePath!=null);
	}


}
