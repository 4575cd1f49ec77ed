/*
 * Builds a multipart email from a ChartMail: groups of charts, optional SQL text and optional
 * custom-event details. configureMimeMessage writes the header and then picks one of two bodies.
 * If licenses are over-allocated, it sends a short plain-text notice with no charts. Otherwise it
 * builds the full message. In HTML mode the message carries plain and HTML alternatives, and chart
 * images are embedded inline under content IDs that the HTML img tags reference. In plain mode the
 * charts, SQL tables and event tables go out as attachments. Both modes walk chartGroups in the
 * same order, and all state is fixed in the constructor.
 */
package com.zaltadex.iwc.mail.message;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.charts.ChartProperties;
import com.zaltadex.iwc.charts.ChartSize;
import com.zaltadex.iwc.charts.DataDimensionChartProperties;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.events.CustomEvent;
import com.zaltadex.iwc.mail.MailUtils;
import com.zaltadex.iwc.mail.charts.ChartMail;
import com.zaltadex.iwc.mail.charts.ChartMailChart;
import com.zaltadex.iwc.mail.charts.ChartMailChartData;
import com.zaltadex.iwc.mail.charts.ChartMailChartGroup;
import com.zaltadex.iwc.mail.charts.ChartMailEventData;
import com.zaltadex.iwc.mail.charts.ChartMailMetricsData;
import com.zaltadex.iwc.mail.charts.ChartMailSQLData;
import com.zaltadex.iwc.mail.charts.MailChartData;
import com.zaltadex.iwc.mail.charts.SQLSummaryMail;
import com.zaltadex.iwc.reports.Report;
import com.zaltadex.iwc.reports.WaitTimeReport;
import com.zaltadex.iwc.sqlstatement.SQLText;
import com.zaltadex.iwc.utils.DateFormatFactory;
import com.zaltadex.iwc.utils.FileUtils;
import com.zaltadex.iwc.utils.ServerInfoUtils;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

import org.springframework.core.io.FileSystemResource;
import org.springframework.mail.javamail.MimeMessageHelper;

/**
 * Every part of this message comes from the ChartMail given to the constructor, so the inherited
 * generic attachment and inline-resource methods are rejected below.
 */
public class ChartMailMessage extends MailMessage
{
	/**
	 * Shared by both bodies: appended as-is to the plain text, and with newlines turned into br
	 * tags in the HTML.
	 */
	private String header;
	/**
	 * Each body format has its own footer; only the one matching the body type is used.
	 */
	private String htmlFooter;
	private String plainTextFooter;
	/**
	 * Taken as returned by the mail; every body builder, flag check and attachment loop iterates
	 * it, so it must not be null.
	 */
	private List<ChartMailChartGroup> chartGroups;
	/**
	 * Set only for SQLSummaryMail; printed once after all groups rather than per chart.
	 */
	private SQLText sqlText;
	/**
	 * The constructor always overwrites this default.
	 */
	private boolean showSQLTextForCharts = true;
	private boolean showEventDetails = false;
	/**
	 * When true, configureMimeMessage sends only the over-allocation notice instead of any chart
	 * content.
	 */
	private boolean licensesOverallocated;
	
	/**
	 * Copies everything needed from the mail up front, so later changes to the mail object do not
	 * reach this message.
	 */
	public ChartMailMessage(ChartMail mail, boolean licensesOverallocated)
	{
		if(mail == null)throw new IllegalArgumentException("ChartMail argument cannot be null");
		this.licensesOverallocated = licensesOverallocated;
		chartGroups = mail.getChartGroups();
		setTo(mail.getRecipients());
		setFrom(mail.getFrom());
		
		String subject = mail.getSubject();
		// An empty or missing subject falls back to a fixed default.
		if(StringUtils.isEmpty(subject))
		{
			subject = "Database Performance Analyzer Report";
		}
		
		setSubject(subject);
		header = mail.getHeader();
		plainTextFooter = mail.getPlainTextFooter();
		htmlFooter = mail.getHTMLFooter();
		// textIsHTML is inherited from MailMessage; here embedImages decides it, and
		// buildNormalMimeMessage branches on isHTML() to choose inline images or attachments.
		textIsHTML = mail.embedImages();
		
		// A SQL summary carries one SQL text shown at the end, so per-chart SQL tables are
		// switched off for it.
		if(mail instanceof SQLSummaryMail)
		{
			SQLSummaryMail sqlSummary = (SQLSummaryMail) mail;
			sqlText = sqlSummary.getSQLText();
			showSQLTextForCharts = false;
		}
		else
		{
			showSQLTextForCharts = mail.getIncludeSQLText();
		}
		showEventDetails = mail.getIncludeEventDetails();
	}
	
	/**
	 * Rejected because all parts are generated from chart data in configureMimeMessage.
	 */
	@Override
	public void addAttachment(String fileName, String file)
	{
		throw new UnsupportedOperationException("Attachments not supported for ChartMailMessages");
	}
	
	@Override
	public void addInlineResource(String fileName, String file)
	{
		throw new UnsupportedOperationException("Inline Resources not supported for ChartMailMessages");
	}
	
	/**
	 * The header is added before either body is built; the over-allocation flag alone selects
	 * which body follows.
	 */
	@Override
	public void configureMimeMessage(MimeMessage message) throws MessagingException
	{
		// Multipart mode is needed because the normal body adds inline parts and attachments
		// through this helper; UTF-8 sets the text encoding.
		MimeMessageHelper messageHelper = new MimeMessageHelper(message, true, "UTF-8");
		addHeader(messageHelper);
		
		if (licensesOverallocated)
		{
			buildOverallocatedMimeMessage(messageHelper);
		}
		else
		{
			buildNormalMimeMessage(messageHelper);			
		}
	}

	/**
	 * Reduced body: a plain-text notice only, with no chart files read and no parts added.
	 */
	private void buildOverallocatedMimeMessage(MimeMessageHelper messageHelper) throws MessagingException
	{
		String url = null;
		// The link to the license page is added only when the server URL is known; otherwise the
		// sentence just ends with a period.
		String iwcUrl = ServerInfoUtils.getUrl();
		
		if(iwcUrl!=null)
		{
		    url = iwcUrl + "/instanceManager.iwc";
		}
		StringBuilder bld = new StringBuilder();
		bld.append("Database Performance Analyzer capabilities are limited due to license over-allocation. ");
		bld.append("DPA email will resume full content when over-allocation is corrected. ");
		bld.append("To correct over-allocation, remove licensing from some DB instances on the License Allocation Page");
		if(url != null)
		{
			bld.append(" (");
			bld.append(url);
			bld.append(").");
		}
		else
		{
			bld.append(".");	
		}
		// Two CRLFs separate the notice from the standard generation line.
		bld.append(StringUtils.getCarriageReturnLineFeed()).append(StringUtils.getCarriageReturnLineFeed());
		bld.append(MessageUtils.getPlainGenerationText());
		messageHelper.setText(bld.toString());
	}

	/**
	 * Both flags are computed once here, so the HTML text and the attachment loop agree on whether
	 * SQL and event tables exist.
	 */
	private void buildNormalMimeMessage(MimeMessageHelper messageHelper) throws MessagingException
	{
		boolean displayingSQLTextTables = getDisplayingSQLTextTables();
		boolean displayingEventTextDetails = getDisplayingEventTextDetails();
		if(isHTML())
		{
			// Text and HTML alternatives are set before any inline part is added, the order
			// MimeMessageHelper needs for mail readers to resolve cid references.
			messageHelper.setText(getPlainText(), getHTMLText(displayingSQLTextTables, displayingEventTextDetails));
			// Adds one inline image per chart that has data, keyed by its chart identifier, which
			// getHTMLText uses as the img src cid.
			for(ChartMailChartGroup chartGroup : chartGroups)
			{
				List<ChartMailChart> charts = chartGroup.getCharts();
				for(ChartMailChart chart : charts)
				{
					addChartInline(messageHelper, chart);
				}
				// Anomaly and blocking charts may be null; addChartInline skips them then.
				addChartInline(messageHelper, chartGroup.getAnomalyChart());
				addChartInline(messageHelper, chartGroup.getBlockingChart());
				
				ChartMailMetricsData metricsData = chartGroup.getMetricsData();
				if(metricsData!=null)
				{
					List<MailChartData> metricChartData = metricsData.getMetricChartData();
					for(MailChartData current : metricChartData)
					{
						addChartDataInline(messageHelper, current);
					}
				}
			}
		}
		else
		{
			// Plain mode: the text body lists the chart identifiers as file names, and the
			// matching attachments follow.
			messageHelper.setText(getPlainText());
			for(ChartMailChartGroup chartGroup : chartGroups)
			{
				// Counts charts within this group so the anomaly and blocking charts are attached
				// right after their host chart; e.g. blocking index 1 places the blocking image
				// after the second chart. An index that matches no chart means that extra chart is
				// never attached.
				int chartIndex = 0;
				List<ChartMailChart> charts = chartGroup.getCharts();
				for(ChartMailChart chart : charts)
				{
					ChartMailChartData chartData = chart.getChartData();
					addChartAttachment(chartData, messageHelper);
					ChartMailChart anomalyChart = chartGroup.getAnomalyChart();
					if(anomalyChart != null && chartGroup.getAnomalyChartIndex() == chartIndex)
					{
						addChartAttachment(anomalyChart.getChartData(), messageHelper);
					}
					
					ChartMailChart blockingChart = chartGroup.getBlockingChart();
					// Reset for each chart and set only when this chart hosts the blocking chart,
					// so its SQL is merged into this chart's table.
					ChartMailChartData blockingChartData = null;
					if(blockingChart != null && chartGroup.getBlockingChartIndex() == chartIndex)
					{
						blockingChartData = blockingChart.getChartData();
						addChartAttachment(blockingChartData, messageHelper);
					}
					
					if(displayingSQLTextTables)
					{
						// LinkedHashMap keeps first-seen order, so the host chart's SQL comes
						// before the blocking chart's.
						Map<String, SQLText> sqlTextMap = new LinkedHashMap<String, SQLText>();
						sqlDataToSqlTextMap(chartData.getSQLData(), sqlTextMap);
						if (blockingChartData!=null)
						{
							sqlDataToSqlTextMap(blockingChartData.getSQLData(),sqlTextMap);
						}
						
						// The SQL attachment is written only when at least one SQL entry was
						// collected, and is named after the chart identifier.
						if(!sqlTextMap.isEmpty())
						{
							String html = getSQLTextHTMLFileContents(chart.getChartProperties(), sqlTextMap);
							messageHelper.addAttachment(chartData.getChartIdentifier() + "-sqltext.html", new ByteArrayDataSource(html.getBytes(), "text/html")); 
						}
					}
					
					if(displayingEventTextDetails)
					{
						// Event details are attached per chart only when that chart carries event
						// data.
						ChartMailEventData eventData = chartData.getEventData();
						if(eventData != null)
						{
							String html = getEventTextHTMLFileContents(chart.getChartProperties(), eventData);
							messageHelper.addAttachment(chartData.getChartIdentifier() + "-eventtext.html", new ByteArrayDataSource(html.getBytes(), "text/html")); 
						}
					}
					chartIndex++;
				}
				
				// Metric charts are attached after all of the group's charts, one attachment each.
				ChartMailMetricsData metricsData = chartGroup.getMetricsData();
				if(metricsData!=null)
				{
					List<MailChartData> metricChartData = metricsData.getMetricChartData();
					for(MailChartData current : metricChartData)
					{
						addChartAttachment(current, messageHelper);
					}
				}
			}
		}
	}

	/**
	 * Null-safe wrapper, so optional anomaly and blocking charts can be passed directly.
	 */
	private void addChartInline(MimeMessageHelper messageHelper, ChartMailChart chart) throws MessagingException
	{
		if(chart != null)
		{
			addChartDataInline(messageHelper, chart.getChartData());
		}
	}

	/**
	 * Only charts with data get an inline part, and a null path adds nothing. If the file is gone,
	 * a plain-text note with the path is added under the chart name instead of the image.
	 */
	private void addChartDataInline(MimeMessageHelper messageHelper, MailChartData chartData) throws MessagingException
	{
		if(chartData != null && chartData.hasData())
		{
			String chartFilePath = chartData.getChartFilePath();
			if(chartFilePath != null)
			{
				if(FileUtils.fileExists(chartFilePath))
				{
					messageHelper.addInline(chartData.getChartIdentifier(), MailUtils.getFileDataSourceWithCorrectMimeType(chartFilePath));
				}
				else
				{
					String chartGroupName = chartData.getChartName();
					String message = "Chart Image File [" + chartFilePath + "] could not be found.\n\nThe chart file may have been deleted because the data in the chart is now out of date.";
					messageHelper.addInline(chartGroupName,  new ByteArrayDataSource(message.getBytes(), "text/plain"));
				}
			}
		}
	}
	

	/**
	 * Unlike the inline version, this does not check hasData; any chart data with a file path
	 * produces an attachment named by its chart identifier.
	 */
	private void addChartAttachment(MailChartData chartData, MimeMessageHelper messageHelper) throws MessagingException
	{
		if(chartData != null)
		{
			String chartFilePath = chartData.getChartFilePath();
			if(chartFilePath != null)
			{
				if(FileUtils.fileExists(chartFilePath))
				{
					FileSystemResource file = new FileSystemResource(new File(chartFilePath));
					String chartName = chartData.getChartIdentifier();
					messageHelper.addAttachment(chartName, file);
				}
				else
				{
					// A missing image file becomes a text attachment named identifier plus
					// "-notfound.txt", so the recipient still sees which chart failed.
					String message = "Chart Image File [" + chartFilePath + "] could not be found.\n\nThe chart file may have been deleted because the data in the chart is now out of date.";
					messageHelper.addAttachment(chartData.getChartIdentifier() + "-notfound.txt", new ByteArrayDataSource(message.getBytes(), "text/plain"));
				}
			}
		}
	}
	
	
	/**
	 * Plain-text body: the optional header, one block per group with its charts, optional SQL text
	 * and footer, and always the generation line last.
	 */
	private String getPlainText()
	{
		StringBuilder plainText = new StringBuilder();
		if(!StringUtils.isEmpty(header))
		{
			plainText.append(header);
		}
		for(ChartMailChartGroup chartGroup : chartGroups)
		{
			// A blank line separates each group block from what precedes it.
			plainText.append("\n\n");
			String url = chartGroup.getURL();
			String type = null;
			// Label order: a report group wins, then a group with more than one chart is a "Chart
			// Group", and a single-chart group takes "Report" or "Chart" from its first chart.
			if(chartGroup.isReportGroup())
			{
				type = "Report Group";
			}
			else if(chartGroup.getNumberOfCharts() > 1)
			{
				type = "Chart Group";
			}
			else
			{
				type = chartGroup.getChart(0).isReport() ? "Report" : "Chart";
			}
			plainText.append(type);
			String chartGroupName = chartGroup.getName();
			if(!StringUtils.isEmpty(chartGroupName))
			{
				plainText.append(": ").append(chartGroupName);
			}
			String chartGroupDescription = chartGroup.getDescription();
			if(!StringUtils.isEmpty(chartGroupDescription))
			{
				plainText.append("\n  Description: ").append(chartGroupDescription);
			}
			
			if(!StringUtils.isEmpty(url))
			{
				plainText.append("\n  Link: ").append(url);
			}

			List<ChartMailChart> charts = chartGroup.getCharts();
			for(ChartMailChart chart : charts)
			{
				String chartDescription = null;
				ChartMailChartData chartData = chart.getChartData();
				// A report with a non-blank name is listed under that name; otherwise the chart
				// properties' description is used.
				if(chart.isReport() && StringUtils.hasText(chart.getReport().getName()))
				{
					chartDescription = chart.getReport().getName();
				}
				else
				{
					chartDescription = chart.getChartProperties().getChartDescription();
				}
				plainText.append("\n\n  ").append(chartDescription);
				
				Map<DataDimension, String> filters = chartData.getFilters();
				// Filters print one per line as "description: value", indented under the chart.
				if(filters != null && !filters.isEmpty())
				{
					plainText.append("\n    Filters:");
					Set<Entry<DataDimension, String>> entrySet = filters.entrySet();
					for(Entry<DataDimension, String> entry : entrySet)
					{
						DataDimension dataDimension = entry.getKey();
						String value = entry.getValue();
						plainText.append("\n      ").append(dataDimension.getDescription()).append(": ").append(value);
					}
				}
				
				String chartStatus = null;
				// Status precedence: data first, then a generation error, otherwise a no-data
				// note. With data, the line names the chart identifier, which is also the
				// attachment or inline name.
				if(chartData.hasData())
				{
					chartStatus = "File: " + chartData.getChartIdentifier();
				}
				else if(chartData.hasError())
				{
					chartStatus = "Error generating chart: " + chartData.getChartGenerationErrorMessage();
				}
				else 
				{
					chartStatus = "No data was available for the chart";
				}
				plainText.append("\n    ").append(chartStatus);
			}
		}
		// Only SQL summary mails set sqlText, so this block appears once after all groups.
		if(this.sqlText != null)
		{
			String sqlTextStr = sqlText.getFormattedText();
			if(!StringUtils.isEmpty(sqlTextStr))
			{
				plainText.append("\n\n").append("SQL Text:\n").append(sqlTextStr);
			}
		}
		if(!StringUtils.isEmpty(plainTextFooter))
		{
			plainText.append("\n\n").append(plainTextFooter);
		}
		plainText.append("\n\n").append(MessageUtils.getPlainGenerationText());
		return plainText.toString();
	}

	/**
	 * HTML body. Each group sits in a bordered box sized to the widest main chart; e.g. a widest
	 * chart of 800 gives "800px", and 0 falls back to "100%".
	 */
	private String getHTMLText(boolean displayingSQLTextTables, boolean displayingEventTextDetails)
	{
		int maximumChartWidth = getMaximumChartWidth();
		String tableWidth;
		if(maximumChartWidth > 0)
		{
			tableWidth = maximumChartWidth + "px";
		}
		else
		{
			tableWidth = "100%";
		}
		
		// StringBuffer because addImageHtml takes one.
		StringBuffer htmlText = new StringBuffer();
		htmlText.append("<html><body style='font-family:Arial'>");
		
		if(!StringUtils.isEmpty(header))
		{
			// Newlines in the header become br tags; the rest of the header text is appended
			// unchanged.
			htmlText.append(header.replaceAll("\n", "<br/>")).append("<br/>");
		}
		
		for(ChartMailChartGroup chartGroup : chartGroups)
		{
			ChartMailMetricsData metricsData = chartGroup.getMetricsData();
			String url = chartGroup.getURL();
			htmlText.append("<br/>");
			htmlText.append("<div style='width:").append(tableWidth).append(";border-width:1px;border-style:solid;border-color:black;'>");
			// Records whether a title block was written, so the first chart's div also gets a top
			// border separating it from the title.
			boolean showChartGroupTitle = false;
			String chartGroupName = chartGroup.getName();
			String chartGroupDescription = chartGroup.getDescription();

			if(StringUtils.hasText(chartGroupName) || StringUtils.hasText(chartGroupDescription))
			{	
				if(StringUtils.hasText(chartGroupName))
				{
					htmlText.append("<br/><b>&nbsp;&nbsp;").append(escapeHtml(chartGroupName)).append("</b>");
				}
				if(StringUtils.hasText(chartGroupDescription))
				{
					String modifiedDescValue = escapeHtml(chartGroupDescription).replaceAll("\n", "<br/>");
					htmlText.append("<br/>&nbsp;&nbsp;").append(modifiedDescValue);
				}
				
				htmlText.append("<br/>&nbsp;");
				showChartGroupTitle = true;
			}
			
			boolean addedImageOrMetric = false;
			int currentChartIndex = 0;
			List<ChartMailChart> charts = chartGroup.getCharts();
			for(ChartMailChart chart : charts)
			{
				ChartMailChartData chartData = chart.getChartData();
				htmlText.append("<div");
				// Every chart after the first, or all charts when a title exists, gets a top
				// border as a divider.
				if(currentChartIndex > 0 || showChartGroupTitle)
				{
					htmlText.append(" style='border-top:1px solid black'");
				}
				htmlText.append(">");
				if(chart.isReport() && StringUtils.hasText(chart.getReport().getName()))
				{
					Report report = chart.getReport();
					htmlText.append("<br/><b>&nbsp;&nbsp;").append(escapeHtml(report.getName())).append("</b>");
					if(!StringUtils.isEmpty(report.getDescription()))
					{
						String modifiedDescrip = escapeHtml(report.getDescription()).replaceAll("\n", "<br>");
						htmlText.append("<br>&nbsp;&nbsp;").append(modifiedDescrip);
					}
					htmlText.append("<br/>&nbsp;");
				}
				
				Map<DataDimension, String> filters = chartData.getFilters();
				if(filters != null && filters.size() > 0)
				{
					htmlText.append("<br/>&nbsp;&nbsp;Filters:&nbsp;&nbsp;");
					// Entries are separated by a comma and line break, with none after the last,
					// using iter.hasNext.
					for(Iterator<Entry<DataDimension, String>> iter = filters.entrySet().iterator(); iter.hasNext();)
					{
						Entry<DataDimension, String> entry = iter.next();
						DataDimension dataDimension = entry.getKey();
						String value = entry.getValue();
						htmlText.append("<b>").append(escapeHtml(dataDimension.getDescription())).append("</b>=").append(escapeHtml(value));
						if(iter.hasNext())
						{
							htmlText.append(",&nbsp;<br/>");
						}
					}
				}
				// Set only when this chart hosts the blocking chart; it is used below to merge the
				// blocking chart's SQL.
				ChartMailChartData blockingChartData = null;
				if(chartData.hasData())
				{
					// Only a chart with data counts toward showing the group link at the bottom.
					addedImageOrMetric = true;
					addImageHtml(htmlText, chartData);
					ChartMailChart anomalyChart = chartGroup.getAnomalyChart();
					if(anomalyChart != null && chartGroup.getAnomalyChartIndex() == currentChartIndex)
					{
						addImageHtml(htmlText, anomalyChart.getChartData());
					}
					
					ChartMailChart blockingChart = chartGroup.getBlockingChart();
					if(blockingChart != null && chartGroup.getBlockingChartIndex() == currentChartIndex)
					{
						blockingChartData = blockingChart.getChartData();
						addImageHtml(htmlText, blockingChartData);
						// The change to url lasts for the rest of this group, and the contains
						// check keeps it from being added twice; e.g. "...?id=5" becomes
						// "...?id=5&sdTab=3".
						if (url != null && !url.contains("&sdTab="))
						{
							url = url + "&sdTab=3"; //Add a blocker tab param to the link
						}
					}
					
					if(metricsData != null)
					{
						// Metric images are drawn under the chart at the wait-time index, and only
						// when that chart has data. In plain mode, metric attachments are added
						// regardless.
						if(chartGroup.getMetricsWaitTimeChartIndex() == currentChartIndex)
						{
							htmlText.append("&nbsp;<br/>");
							List<MailChartData> metricChartData = metricsData.getMetricChartData();
							for(MailChartData current : metricChartData)
							{
								if(current != null)
								{
									addImageHtml(htmlText, current);
								}
							}
						}
					}
					
					// Same merge as the plain-mode attachment: host chart SQL first, then blocking
					// chart SQL, without repeating a name.
					if(displayingSQLTextTables)
					{
						Map<String, SQLText> sqlTextMap = new LinkedHashMap<String, SQLText>();
						sqlDataToSqlTextMap(chartData.getSQLData(), sqlTextMap);
						if (blockingChartData!=null)
						{
							sqlDataToSqlTextMap(blockingChartData.getSQLData(),sqlTextMap);
						}
						if(!sqlTextMap.isEmpty())
						{
							htmlText.append("<br/>");
							htmlText.append("<br/>");
							String sqlTextHTMLTable = getSQLTextHTMLTableElement(sqlTextMap);
							htmlText.append(sqlTextHTMLTable);
						}
					}
					
					if(displayingEventTextDetails)
					{
						ChartMailEventData eventData = chartData.getEventData();
						if(eventData != null)
						{
							htmlText.append("<br/>");
							htmlText.append("<br/>");
							String eventTextHTMLTable = getEventTextHTMLTableElement(eventData);
							htmlText.append(eventTextHTMLTable);
						}
					}
				}
				else if(chartData.hasError())
				{
					// Charts without data show either their generation error or a fixed no-data
					// line, in italics.
					String errorMessage = chartData.getChartGenerationErrorMessage();
					htmlText.append("<i>&nbsp;&nbsp;").append(errorMessage).append("</i>");
				}
				else
				{
					htmlText.append("<i>&nbsp;&nbsp;No data was available for the report</i>");
				}
				htmlText.append("</div>");
				
				currentChartIndex++;
			}
			// The link is written only when some chart in the group rendered, and its wording
			// depends on whether the group is a report.
			if(addedImageOrMetric && StringUtils.hasText(url))
			{			
				htmlText.append("<br/>&nbsp;&nbsp;<a href=");
				htmlText.append(url);
				if(chartGroup.isReport())
				{
					htmlText.append(">Run this report in DPA to see latest results</a><br/>&nbsp;<br/>");
				}
				else
				{
					htmlText.append(">View in Database Performance Analyzer</a><br/>&nbsp;<br/>");
				}
			}
			htmlText.append("</div>");
		}
		// The SQL summary text is escaped and shown in a read-only textarea after all groups.
		if(sqlText != null)
		{
			String sqlTextStr = sqlText.getFormattedText();
			if(!StringUtils.isEmpty(sqlTextStr))
			{
				htmlText.append("<br/><b>SQL Text</b><br/>");
                htmlText.append("<textarea type='textbox' readonly rows='20' cols='110' style='background:#F3F3F3;color:#000000;'>");
				htmlText.append(StringUtils.escapeHTML(sqlTextStr));
				htmlText.append("</textarea>");
			}
		}
		if(!StringUtils.isEmpty(htmlFooter))
		{
			String modifiedFooter = htmlFooter.replaceAll("\n", "<br/>");
			htmlText.append("<p><p>").append(modifiedFooter);
		}
		htmlText.append("<p><p><i>").append(MessageUtils.getHTMLGenerationText());
		htmlText.append("</i></body></html>");
		return htmlText.toString();
	}


	/**
	 * Emits an img sized from the chart data whose cid is the chart identifier, matching the
	 * inline part added in buildNormalMimeMessage. Null or empty data adds nothing.
	 */
	private void addImageHtml(StringBuffer htmlText, MailChartData chartData)
	{
		if(chartData != null && chartData.hasData())
		{
			htmlText.append("&nbsp;<br/>");
			htmlText.append("<img height='").append(chartData.getChartHeight());
			htmlText.append("' width='").append(chartData.getChartWidth());
			htmlText.append("' src='cid:").append(chartData.getChartIdentifier()).append("'/>");
			htmlText.append("&nbsp;<br/>");
		}
	}
	
	/**
	 * Pairs names with texts by array index, so the texts array must be at least as long as the
	 * names array. The first occurrence wins; e.g. host A,B plus blocking B,C gives A, host B, C.
	 */
	private void sqlDataToSqlTextMap(ChartMailSQLData sqlData, Map<String, SQLText> sqlTextMap)
	{
		if(sqlData != null)
		{
			String[] sqlNames = sqlData.getSqlNames();
			SQLText[] sqlTexts = sqlData.getSqlTexts();
			for(int i = 0; i < sqlNames.length; i ++)
			{
				if(!sqlTextMap.containsKey(sqlNames[i]))
				{
					sqlTextMap.put(sqlNames[i], sqlTexts[i]);
				}
			}
		}
	}
	
	
	/**
	 * Standalone HTML document for a SQL attachment: a bold heading, then the same table used
	 * inline.
	 */
	private String getSQLTextHTMLFileContents(ChartProperties chartProperties, Map<String, SQLText> sqlTextMap)
	{
		StringBuilder html = new StringBuilder();
		html.append("<html><body style='font-family:Arial'>");
		String name = null;
		// A WaitTimeReport with a non-blank name is headed by that name; otherwise the chart
		// description is used, and a blank result omits the heading.
		if(chartProperties instanceof WaitTimeReport && StringUtils.hasText(((WaitTimeReport)chartProperties).getName()))
		{
			name = ((WaitTimeReport)chartProperties).getName();
		}
		else
		{
			name = chartProperties.getChartDescription();
		}
		if(StringUtils.hasText(name))
		{
			html.append("<b>").append(escapeHtml(name)).append("</b><br/>");
		}
		html.append(getSQLTextHTMLTableElement(sqlTextMap));
		html.append("</body></html>");
		return html.toString();
	}
	/**
	 * Two-column table of SQL name and text, with its width taken from the email chart size; each
	 * text uses its own HTML table format.
	 */
	private String getSQLTextHTMLTableElement(Map<String, SQLText> sqlTextMap)
	{
		String tableHeaderStyle = "background-color:#909BA3; border-bottom:1px solid #FFFFFF; color:#FFFFFF; font-size:12px; padding:4px;";
		String tableEntryStyle =  "background-color:#d2d6d9;\tborder-bottom:1px solid #EBEBEB; border-right:1px solid #FFFFFF; font-size:12px; padding:4px;";
		
		StringBuilder html = new StringBuilder();
		html.append("<table width=\"").append(ChartSize.EMAIL_SIZE.getWidth()).append("px\">");
		html.append("<tr><th width=\"15%\" style=\"").append(tableHeaderStyle).append("\">SQL</th>");
		html.append("<th width=\"85%\" style=\"").append(tableHeaderStyle).append("\">Text</th></tr>");
		Set<Entry<String, SQLText>> entrySet = sqlTextMap.entrySet();
		for(Entry<String, SQLText> current : entrySet)
		{
			String sqlName = current.getKey();
			SQLText sqlText= current.getValue();
			String formattedSQLText = sqlText.getHTMLTableFormat();
			html.append("<tr><td valign=\"top\" style=\"").append(tableEntryStyle).append("\">").append(sqlName).append("</td>");
			html.append("<td style=\"").append(tableEntryStyle).append("\">").append(formattedSQLText).append("</td></tr>");
		}
		html.append("</table>");
		return html.toString();
	
	}
	/**
	 * True only when SQL text is enabled and at least one main chart has SQL data. The labeled
	 * break leaves both loops at the first hit, and anomaly and blocking charts are not checked.
	 */
	private boolean getDisplayingSQLTextTables()
	{
		boolean displayingSQLTextTables = false;
		if(showSQLTextForCharts)
		{
			loop1:
			for(ChartMailChartGroup chartGroup : chartGroups)
			{
				for(ChartMailChart chart : chartGroup.getCharts())
				{
					ChartMailChartData chartData = chart.getChartData();
					if(chartData.getSQLData() != null)
					{
						displayingSQLTextTables = true;
						break loop1;
					}
				}
			}
		}
		return displayingSQLTextTables;
	}
	/**
	 * Event attachment document: headed "Events for chart" plus the resolved name, chosen the same
	 * way as in the SQL file.
	 */
	private String getEventTextHTMLFileContents(ChartProperties chartProperties, ChartMailEventData eventData)
	{
		StringBuilder html = new StringBuilder();
		html.append("<html><body style='font-family:Arial'>");
		String name = null;
		if(chartProperties instanceof WaitTimeReport && StringUtils.hasText(((WaitTimeReport)chartProperties).getName()))
		{
			name = ((WaitTimeReport)chartProperties).getName();
		}
		else
		{
			name = chartProperties.getChartDescription();
		}
		if(StringUtils.hasText(name))
		{
			String text = "Events for chart "+name;
			html.append("<b>").append(escapeHtml(text)).append("</b><br/>");
		}
		html.append(getEventTextHTMLTableElement(eventData));
		html.append("</body></html>");
		return html.toString();
	}

	/**
	 * One row per custom event. The event time is turned into a Date from its millisecond value
	 * and formatted with the short day-time format; title, details and creator are escaped.
	 */
	private String getEventTextHTMLTableElement(ChartMailEventData eventData)
	{
		String tableHeaderStyle = "background-color:#909BA3; border-bottom:1px solid #FFFFFF; color:#FFFFFF; font-size:12px; padding:4px;";
		String tableEntryStyle =  "background-color:#d2d6d9;\tborder-bottom:1px solid #EBEBEB; border-right:1px solid #FFFFFF; font-size:12px; padding:4px;";
		
		StringBuilder html = new StringBuilder();
		html.append("<table width=\"").append(ChartSize.EMAIL_SIZE.getWidth()).append("px\">");
		html.append("<tr><th width=\"15%\" style=\"").append(tableHeaderStyle).append("\">Time of Event</th>");
		html.append("<th width=\"30%\" style=\"").append(tableHeaderStyle).append("\">Event Title</th>");
		html.append("<th width=\"40%\" style=\"").append(tableHeaderStyle).append("\">Details</th>");
		html.append("<th width=\"15%\" style=\"").append(tableHeaderStyle).append("\">Created By</th></tr>");
		
		for(CustomEvent current : eventData.getCustomEvents())
		{
			String time = DateFormatFactory.getShortDayTimeFormat().format(new Date(current.getEventTime()));
			String title = current.getEventTitle();
			String details = current.getDescription();
			String createdBy = current.getCreatedBy();
			
			html.append("<tr><td valign=\"top\" style=\"").append(tableEntryStyle).append("\">").append(time).append("</td>");
			html.append("<td valign=\"top\" style=\"").append(tableEntryStyle).append("\">").append(escapeHtml(title)).append("</td>");
			html.append("<td valign=\"top\" style=\"").append(tableEntryStyle).append("\">").append(escapeHtml(details)).append("</td>");
			html.append("<td valign=\"top\" style=\"").append(tableEntryStyle).append("\">").append(escapeHtml(createdBy)).append("</td></tr>");
		}
		html.append("</table>");
		return html.toString();
	}
	
	/**
	 * Null stays null instead of being passed to StringUtils.escapeHTML.
	 */
	private static String escapeHtml(String value)
	{
		return value == null ? null : StringUtils.escapeHTML(value);
	}
	
	/**
	 * True only when event details are enabled and some main chart uses
	 * DataDimensionChartProperties with custom events shown.
	 */
	private boolean getDisplayingEventTextDetails()
	{
		boolean displayingEventTextDetails = false;
		if(showEventDetails)
		{
			loop1:
			for(ChartMailChartGroup chartGroup : chartGroups)
			{
				for(ChartMailChart chart : chartGroup.getCharts())
				{
					ChartProperties chartProperties = chart.getChartProperties();
					if(chartProperties instanceof DataDimensionChartProperties &&
					   ((DataDimensionChartProperties) chartProperties).getShowCustomEvents())
					{
						displayingEventTextDetails = true;
						break loop1;
					}
				}
			}
		}
		return displayingEventTextDetails;
	}
	
	/**
	 * Scans only the main charts of each group, not anomaly, blocking or metric charts, and
	 * returns 0 when there are no charts.
	 */
	private int getMaximumChartWidth()
	{
		int maxWidth = 0;
		for(ChartMailChartGroup chartGroup : chartGroups)
		{
			for(ChartMailChart chart : chartGroup.getCharts())
			{
				ChartMailChartData chartData = chart.getChartData();
				int width = chartData.getChartWidth();
				if(width > maxWidth)
				{
				    maxWidth = width;
				}
			}
		}
		return maxWidth;
	}
}
