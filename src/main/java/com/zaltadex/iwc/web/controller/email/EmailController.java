/*
 * Emails charts in response to a POST: request parameters become recipients, subject, description
 * and a link URL, and then one of four builders assembles a ChartMail. The four kinds are a
 * storage I/O file chart, a storage I/O trend set, a saved report group, or a single chart with
 * optional anomaly, blocking and resource-metric extras. The handler then sets the SQL-text and
 * event flags, subject and header, and passes the mail to the chart services. Failures become an
 * "err" model entry, while doubtful addresses only add "warn", and the mail is still sent. The I/O
 * builders may fill an empty subject on the shared properties object, so the subject is read after
 * the builder runs.
 */
package com.zaltadex.iwc.web.controller.email;

import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.EmailAddressUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.baselines.BaselineCalculation;
import com.zaltadex.iwc.charts.ChartAttributes;
import com.zaltadex.iwc.charts.ChartProperties;
import com.zaltadex.iwc.charts.ChartSize;
import com.zaltadex.iwc.charts.DataDimensionChartProperties;
import com.zaltadex.iwc.charts.TrendChartProperties;
import com.zaltadex.iwc.data.BlockingChartFilter;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.iostats.charts.IOFileDetailChartProperties;
import com.zaltadex.iwc.iostats.charts.IOFileDetailChartType;
import com.zaltadex.iwc.iostats.domain.IOProcess;
import com.zaltadex.iwc.iostats.domain.TopFileCalculation;
import com.zaltadex.iwc.iostats.service.IOPerformanceDataService;
import com.zaltadex.iwc.mail.charts.ChartMail;
import com.zaltadex.iwc.mail.charts.ChartMailChartGroup;
import com.zaltadex.iwc.mail.charts.ChartMailMetricsData;
import com.zaltadex.iwc.mail.charts.IOPerformanceChartMail;
import com.zaltadex.iwc.mail.exceptions.ChartMailException;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.reports.Report;
import com.zaltadex.iwc.reports.ReportGroup;
import com.zaltadex.iwc.reports.SavedReport;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.services.ReportService;
import com.zaltadex.iwc.utils.DateFormatFactory;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.zaltadex.iwc.web.controller.AbstractChartController;
import com.zaltadex.iwc.web.utils.CookieUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.mail.MailSendException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;
import org.springframework.web.util.HtmlUtils;

public class EmailController extends AbstractChartController {
	/**
	 * View rendered for every POST outcome, whether the mail succeeded, failed or was sent with
	 * warnings; the model's err/warn entries tell them apart.
	 */
	private View emailView;
	/**
	 * Used only by the storage I/O trend builder; the other three paths never touch it.
	 */
	private IOPerformanceDataService ioPerformanceService;
	/**
	 * Loaded once per controller instance; only the SMTP failure message comes from it, the other
	 * error texts are built inline.
	 */
	private final ResourceBundle resourceBundle = ResourceBundle.getBundle("iwcMessages");
	
	public View getEmailView() {
		return emailView;
	}

	public void setEmailView(View emailView) {
		this.emailView = emailView;
	}
	
	public void setIoPerformanceDataService(
			IOPerformanceDataService ioPerformanceService) {
		this.ioPerformanceService = ioPerformanceService;
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Built before the method check and outside the try block, so an exception here (for
		// example a missing emailTo parameter) propagates to the caller instead of becoming an err
		// entry.
		MailMessageProperties mailProps = new MailMessageProperties(request);
		Map<String,Object> model = getModelMap(request, response);

		if (isPost(request)) {
			try {
				ChartMail mail;
				Repository rep = getRepository();
				String reportGroupId = request.getParameter("rptGrpId");
				// Branch precedence: a storageIo flag wins over rptGrpId, which wins over the
				// plain chart path. For iorw, only "r" selects READ; any other value, including
				// none, selects WRITE.
				if(StringUtils.hasText(request.getParameter("storageIo"))) {
					boolean isRead = "r".equals(request.getParameter("iorw"));
					IOProcess process = isRead ? IOProcess.READ : IOProcess.WRITE;
					String ioFileMart = request.getParameter("ioFileId");
					if(StringUtils.hasText(ioFileMart)) {
						// A non-numeric ioFileId throws NumberFormatException here, which the
						// generic catch turns into an err message.
						mail = getIoPerformanceFileChartMail(request, rep, mailProps, process, Long.valueOf(ioFileMart));
					} else {
						mail = getIoPerformanceTrendChartMail(request,rep,mailProps,process);
					}
				} else if (StringUtils.hasText(reportGroupId)) {
					mail = getReportGroupChartMail(rep, mailProps,  reportGroupId);
				} else {
					mail = getChartMail(request, model, rep, mailProps);
				}
				// Both flags are on only for the exact string "true"; absent or any other value
				// leaves them off.
				mail.setIncludeSQLText("true".equals(request.getParameter("igniteEmailSqlText")));
				mail.setIncludeEventDetails("true".equals(request.getParameter("includeEventDetails")));
				// Read only after the builder has run, because the I/O builders replace an empty
				// subject with a default.
				mail.setSubject(mailProps.subject);
				mail.setHeader(mailProps.description);
				// Runs after the mail is built and before sending; it never throws, so
				// questionable addresses produce a warning but do not stop delivery.
				validateEmails(mailProps, model);
				getChartServices().mailChart(mail);
			} catch(MailSendException e) {
				logger.warn("Error sending mail",e);
				model.put("err", resourceBundle.getString("email.contacts.SMTP.Error"));
			} catch(ChartMailException e) {
				logger.warn("Error sending mail",e);
				model.put("err", "DPA encountered the following error while preparing the mail message:"+
						"<br/><br/>"+HtmlUtils.htmlEscape(e.toString())+".<br/><br/>"+"Check the DPA Web Client logs for more details.");
			} catch(Exception e) {
				logger.warn("Error sending mail",e);
				model.put("err", "DPA was unable to send the message due to the following error:"+
						"<br/><br/>"+HtmlUtils.htmlEscape(e.toString())+".<br/><br/>"+"Check the DPA Web Client logs for more details.");
			}
			
			return new ModelAndView(emailView,model);
		} else {
			return  methodNotAllowed(response, model);
		}
		
	}

	private void validateEmails(MailMessageProperties mailProps, Map<String, Object> model) {
		StringBuilder invalidEmails = null;
		
		for (String to : mailProps.toList) {
			try {
				EmailAddressUtils.validateEmail(to);
			} catch (Exception e) {
				if(invalidEmails == null) {
					invalidEmails = new StringBuilder();
				}
				logger.warn("'{}' may be an invalid email address. Error: {}", to, e.getMessage());
				// Both the address and the error text are escaped because the result is inserted
				// into the page as HTML.
				invalidEmails.append("<br>'").append(HtmlUtils.htmlEscape(to))
					.append("' may be an invalid email address.<br>Error: ").append(HtmlUtils.htmlEscape(e.getMessage())).append("<br>");
			}
		}
		if(invalidEmails != null) {
			model.put("warn", invalidEmails.toString());
		}
	}

	/**
	 * Two sources for the main chart: a "type" parameter means a saved report updated from the
	 * request, otherwise chart properties are built directly from the request. Only the direct
	 * path can add blocking, anomaly and resource-metric data; each extra is optional and its
	 * failure is logged without stopping the mail.
	 */
	private ChartMail getChartMail(HttpServletRequest request, Map<String, Object> model, Repository rep,
			MailMessageProperties mailProps) throws Exception {
		ChartMail mail = new ChartMail(mailProps.toList, mailProps.useEmbedded);
		String reportId = request.getParameter("type");
		ChartProperties cp = null;
		ChartProperties anomalyCp=null;
		ChartProperties blockingCp=null;
		ChartMailMetricsData metricsData=null;
		boolean isReport = false;
		if (reportId != null) {
			isReport = true;
			Report rptReq = updateReport(request, model);
			cp = rptReq.getChartProperties();
		} else {
			// BlockingChartFilter.NONE ensures base chart only
			cp = getChartProperties(request, BlockingChartFilter.NONE);
			// No chart could be built from the request, so the mail goes out with no chart group.
			if (cp == null) {
				return mail;
			}
			
			// Get blocking chart properties
			if (includeBlockingChart(request)) {
				BlockingChartFilter blockingChartFilter = getBlockingChartFilter(request);
				if (blockingChartFilter.isBlockingChart()) {
					DataDimensionChartProperties blockingCpTemp=null;
					try {
						blockingCpTemp = getChartProperties(request, blockingChartFilter);
						// Assigned to blockingCp only after both calls succeed, so an exception
						// leaves blockingCp null and the blocking chart is simply omitted.
						blockingCpTemp.setOverrideCache(true);
						blockingCp=blockingCpTemp;
					} catch (Exception e) {
						logger.warn("Error getting blocking chart properties. {}", e.toString());
					}
				}
			}
			
			// Get anomaly detection chart
			if (includeAnomalyChart(request)) {
				// This cast sits outside the try below, so if the base chart is not a
				// DataDimensionChartProperties the ClassCastException reaches handleRequest's
				// generic catch and the whole mail fails.
				DataDimensionChartProperties dcp = 
						(DataDimensionChartProperties) cp;
				boolean normalBars = true;
				String anomalyNBCookie =
						CookieUtils.getAnomalyNormalBarsCookieValue(request.getCookies());
				// With no cookie, normal bars default to true; any cookie value other than "true"
				// (case-insensitive) turns them off.
				if (anomalyNBCookie != null)
					normalBars = Boolean.parseBoolean(anomalyNBCookie);
				DataDimensionChartProperties anomalyCpTemp = null;

				try {
					anomalyCpTemp=getAnomalyChartProperties(rep, dcp, normalBars);
					
					if(anomalyCpTemp==null) {
						// A null anomaly result is logged and the mail is sent without the anomaly
						// chart.
						logger.warn("Error getting anomaly chart properties. No anomaly chart properties available");
					} else {
						// Modify chart title to show this is For Anomaly Detection. 
						ChartAttributes ca = anomalyCpTemp.getChartAttributes();
						if(ca!=null){
							// Prefixes the existing title, so a chart titled "X" becomes "Anomaly
							// Detection - X"; skipped when the chart has no attributes.
							ca.getChartTitle().setTitleText(
									"Anomaly Detection - " +
									ca.getChartTitle().getTitleText());
						}
						anomalyCpTemp.setOverrideCache(true);
						anomalyCp=anomalyCpTemp;
					}
				} catch (Exception e) {
					logger.warn("Error getting anomaly chart properties. {}", e.toString());
				}
			}
		
			MonitoredDatabase mdb = cp.getDatabase();
			// Resource metrics are attached only when the chart has a database,
			// igniteEmailResourceCharts is exactly "true" and a non-empty metric list is found;
			// they cover the same start and end time as the main chart.
			if (mdb != null) {
				String resourceChartsEnabled = request.getParameter("igniteEmailResourceCharts");
				if ("true".equals(resourceChartsEnabled)) {
					List<MetricInstance> metrics = getMetricInstances(mdb, request.getCookies());
					if (metrics != null && !metrics.isEmpty()) {
						boolean displayBaseline = "true".equals(request.getParameter("resourceBaseline")); 
						metricsData = new ChartMailMetricsData(mdb, metrics, cp.getStartTime(), cp.getEndTime(), displayBaseline);
					}
				}
			}
		}		
	
		// Show the title for the chart in the email.
		ChartAttributes ca = cp.getChartAttributes();
		// Applies to both the report and direct paths and assumes the main chart always has
		// attributes.
		ca.setShowTitle(true);
					
		ChartMailChartGroup chartGrp = new ChartMailChartGroup(cp, mailProps.url, isReport);
		if (anomalyCp != null){
			anomalyCp.getChartAttributes().setShowTitle(true);
			
			// The anomaly, blocking and metric extras are all attached at position 0 of the group.
			chartGrp.setAnomalyChart(anomalyCp, 0);
		}
		if (blockingCp != null){
			blockingCp.getChartAttributes().setShowTitle(true);
			
			chartGrp.setBlockingChart(blockingCp, 0);
		}
		// Called even when metricsData is null, that is, when no metric data was built.
		chartGrp.setMetricsData(metricsData, 0);
		mail.addChartGroup(chartGrp);
		return mail;
	}
	
	/**
	 * Loads the group, then fetches each saved report by id, so reports[i] lines up with
	 * savedReports[i]. A group with no saved reports yields an empty array.
	 */
	private ChartMail getReportGroupChartMail(Repository rep, MailMessageProperties mailProps, String reportGroupId) {
		ChartMail mail = new ChartMail(mailProps.toList, mailProps.useEmbedded);
		ReportService reportServices = getReportServices();
		ReportGroup reportGroup = reportServices.getReportGroup(rep, reportGroupId);
		
		SavedReport[] savedReports = reportGroup.getReports();
		
		Report[] reports = new Report[savedReports.length];
		for (int i=0; i<reports.length; i++) {
			reports[i] = reportServices.getReport(rep, savedReports[i].getReportId());
		}
		
		ChartMailChartGroup chartGrp = new ChartMailChartGroup(reportGroup, reports, mailProps.url);
		mail.addChartGroup(chartGrp);
		
		return mail;
	}
	
	private ChartMail getIoPerformanceFileChartMail(HttpServletRequest request, Repository rep,
			MailMessageProperties mailProps, IOProcess process, Long fileId) {
		// The database comes from the db_id parameter; the rest of this method dereferences mdb.
		MonitoredDatabase mdb = rep.getDatabaseById(getDatabaseId(request, "db_id"));
		String stime = request.getParameter("sTime");
		String etime = request.getParameter("eTime");
		// Both times are required; a missing one aborts with IllegalArgumentException, while a
		// non-numeric one fails in Long.parseLong.
		if(StringUtils.isEmpty(stime) || StringUtils.isEmpty(etime)) 
			throw new IllegalArgumentException("Start/End Times not provided");
		long sTime = Long.parseLong(stime);
		long eTime = Long.parseLong(etime);
        String chartIdStringTemp = request.getParameter("ioFileChartTypeId");
        IOFileDetailChartType chartType;
        try {
            chartType = IOFileDetailChartType.fromId(Integer.parseInt(chartIdStringTemp));
        } catch (Exception e) {
            // Any parse or lookup failure is rethrown with the raw id, so a missing parameter
            // shows as "[null]".
            throw new IllegalArgumentException("Invalid IOFileDetailChartType ID [" + chartIdStringTemp + "]");
        }
        IOFileDetailChartProperties cp = new IOFileDetailChartProperties(mdb, fileId, chartType);
        cp.setTimeRange(sTime, eTime);
        cp.setIoProcess(process);
        ChartAttributes attributes = cp.getChartAttributes();
        attributes.setChartSize(ChartSize.EMAIL_SIZE);
        cp.setShowFileNameInTitle(true);
        cp.setShowDateRangeInTitle(true);
        // The top-file calculation is read only when the chart type needs it, with the same error
        // wrapping as the chart type.
        if(chartType.getRequiresTopFileCalculation()) {
        	String calcId = request.getParameter("ioFileTopFileCalcId");
        	TopFileCalculation calc;
            try {
                calc = TopFileCalculation.fromId(Integer.parseInt(calcId));
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid TopFileCalculation ID [" + calcId + "]");
            }
            cp.setTopFileCalculation(calc);
        }
        if(chartType.getRequiresTypicalHourCalculations()) {
        	ParameterValue typicalHourValue = getIgniteParameterService().getDatabaseParameterValue(mdb.getId(), Parameter.IO_TYPICAL_HOUR_CALCULATION);
        	try {
        		// An unrecognised parameter value is only logged, so the calculation keeps
        		// whatever the properties already held, and the time-frame choice below uses that
        		// value.
        		BaselineCalculation typicalHourCalc = BaselineCalculation.valueOf(typicalHourValue.getString());
                cp.setTypicalHourCalculation(typicalHourCalc);
			} catch (Exception e) {
				logger.warn("Invalid value for parameter [{}]: {}", Parameter.IO_TYPICAL_HOUR_CALCULATION, typicalHourValue.getString());
			}
            int timeFrameInDays;
            // SAME_DAY_OF_WEEK counts back in whole weeks, so 4 weeks back gives 28 days; any
            // other calculation reads the days-back parameter directly.
            if(cp.getTypicalHourCalculation() == BaselineCalculation.SAME_DAY_OF_WEEK) {
            	ParameterValue weeksBack = getIgniteParameterService().getDatabaseParameterValue(mdb.getId(), Parameter.IO_TYPICAL_HOUR_WEEKS_BACK);
            	timeFrameInDays = weeksBack.getInteger() * 7;
            } else {
            	ParameterValue daysBack = getIgniteParameterService().getDatabaseParameterValue(mdb.getId(), Parameter.IO_TYPICAL_HOUR_DAYS_BACK);
                timeFrameInDays = daysBack.getInteger(); 
            }
            cp.setTypicalHourTimeFrameInDays(timeFrameInDays);
            
            // Percentile
            ParameterValue prctTile = getIgniteParameterService().getDatabaseParameterValue(mdb.getId(), Parameter.IO_TYPICAL_HOUR_PERCENTILE);
            int percentile = prctTile.getInteger(); 
            // Only values from 1 to 99 are applied; 0, 100 or anything outside keeps the
            // properties' default percentile.
            if(percentile > 0 && percentile < 100) cp.setTypicalHourPercentile(percentile);
        }
        if(chartType == IOFileDetailChartType.THROUGHPUT_ANALYSIS) {
        	String showAvgThroughputStr = request.getParameter("ioFileShowAvgThrpt");
        	// When the parameter is absent the properties keep their default; when it is present,
        	// only "true" turns average throughput on.
        	if(StringUtils.hasText(showAvgThroughputStr)) {
        		cp.setShowAverageThroughputData("true".equals(showAvgThroughputStr));
        	}
        }
        ChartMail mail = new IOPerformanceChartMail(mdb, mailProps.toList, mailProps.useEmbedded);
        ChartMailChartGroup chartGrp = new ChartMailChartGroup(cp, mailProps.url);
    	// Written back to the shared properties so that handleRequest uses this default as the
    	// mail subject.
    	if(StringUtils.isEmpty(mailProps.subject)) {
    		mailProps.subject = "DPA File I/O Chart for " + mdb.getName();
    	}
        mail.addChartGroup(chartGrp);
        return mail;
	}
	
	private ChartMail getIoPerformanceTrendChartMail(HttpServletRequest request, Repository rep,
			MailMessageProperties mailProps, IOProcess process) {
		MonitoredDatabase mdb = rep.getDatabaseById(getDatabaseId(request, "db_id"));
		String stime = request.getParameter("sTime");
		String etime = request.getParameter("eTime");
		if(StringUtils.isEmpty(stime) || StringUtils.isEmpty(etime)) 
			throw new IllegalArgumentException("Start/End Times not provided");
		long sTime = Long.parseLong(stime);
		long eTime = Long.parseLong(etime);
		ChartMail mail = new IOPerformanceChartMail(mdb, mailProps.toList, mailProps.useEmbedded);
		List<TrendChartProperties> charts = 
				ioPerformanceService.getIOPerformanceTrendChartProperties(mdb, process, sTime, eTime);
		String chartGroupTitle = "Storage I/O Charts for " + mdb.getName();
		String chartGroupSubtitle;
		// eTime - 1 treats the end as exclusive: a range from midnight to the next midnight counts
		// as one day and gets a single long date, while a longer range gets "start - end" with the
		// end shown one millisecond before eTime.
		if(DateTimeUtils.inSameDay(sTime, eTime - 1)) {
			chartGroupSubtitle = DateFormatFactory.getLongDayFormat().format(new Date(sTime));
		} else {
			DateFormat df = DateFormatFactory.getShortHourDayFormat();
			chartGroupSubtitle = df.format(new Date(sTime)) + " - " + df.format(new Date(eTime - 1));
		}
        
        ChartMailChartGroup chartGrp = new ChartMailChartGroup(
        		charts.toArray(new TrendChartProperties[charts.size()]), chartGroupTitle, chartGroupSubtitle, mailProps.url);
        if(StringUtils.isEmpty(mailProps.subject)) {
        	mailProps.subject = "DPA Storage I/O Charts for " + mdb.getName();
        }
        
        mail.addChartGroup(chartGrp);
        return mail;
	}
	
	/**
	 * Resolves the metrics to chart from a per-database cookie of metric hashes. A hash that
	 * resolves to nothing is skipped. A cookie whose first entry is blank yields an empty list,
	 * which means no resource charts. A missing cookie falls back to the database's full resource
	 * metric list.
	 */
	private List<MetricInstance> getMetricInstances(MonitoredDatabase mdb, Cookie[] cookies) {
		List<MetricInstance> metrics=null;
		// get the metrics from cookie.
		//the metric instance for each selected metric was stored in a cookie for chart plotting
		String cookieID= CookieUtils.getMetricChartCookieName(mdb);
		String[] metricHashes=CookieUtils.getMetricChartCookieValue(cookies, cookieID);
		if(metricHashes != null && metricHashes.length > 0){
			metrics = new ArrayList<MetricInstance>();
			if(!metricHashes[0].trim().isEmpty()){
				for(String metricHashValue: metricHashes){
					// A non-numeric hash throws NumberFormatException, which ends the whole mail
					// in handleRequest's generic catch.
					MetricInstance mi=metricDataProviderService.getMetricPropertiesByHash(mdb, Long.valueOf(metricHashValue));
					if(mi!=null){
						metrics.add(mi); 
					}
				}
			}
		}
		if (metrics==null){
			//cookie is null, load metric from database. 
			metrics= Arrays.asList(metricDataProviderService.getResourcesMetricProperties(mdb));
		}
		
		return metrics;
		
	}

	/**
	 * Rewrites the link so it points at the configured server. Everything up to and including the
	 * first "/iwc" is replaced by ServerInfoUtils.getUrl(), for example ".../iwc/page?a=b c" with
	 * server URL S becomes "S/page?a=b%20c". The length check requires at least one character
	 * after "/iwc", and an empty server URL leaves the host part unchanged.
	 */
	private String processUrl(String urlStr) {
		if(StringUtils.isEmpty(urlStr)) return urlStr;

		String iwcUrl = urlStr;
		try {
			int index = iwcUrl.indexOf("/iwc");
			if(index > -1 && index + 4 < iwcUrl.length()) {
				// Replace everything up to and including "/iwc" with the configured server URL
				String serverUrl = ServerInfoUtils.getUrl();
				if(StringUtils.hasText(serverUrl)) {
					iwcUrl = serverUrl + urlStr.substring(index + 4);
				}
			}
		} catch(Exception e) {
			// Any failure falls back to the unmodified URL rather than dropping the link.
			logger.debug("Error processing URL for email: {}", e.toString());
			iwcUrl = urlStr;
		}

		// Only spaces are encoded; other characters pass through unchanged.
		if(iwcUrl.contains(" ")) {
			// Replace spaces in the URL with %20
			iwcUrl = iwcUrl.replaceAll(" ", "%20");
		}

		return iwcUrl;
	}
	
	private boolean includeBlockingChart(HttpServletRequest request) {
		// Exact "true" only; absence or any other value leaves the blocking chart out.
		return "true".equals(request.getParameter("includeBlockingChart"));
	}

	private boolean includeAnomalyChart(HttpServletRequest request) {
		// Exact "true" only, matching the blocking-chart flag.
		return "true".equals(request.getParameter("includeAnomalyChart"));
	}

	/**
	 * Helper class for mail message properties
	 */
	private class MailMessageProperties {
		/**
		 * Split on ";", so "a@x;b@y" yields two recipients; a trailing ";" adds nothing, but an
		 * empty middle entry (";;") becomes an empty address that validation warns about.
		 */
		private final String[] toList;
		/**
		 * Not final because the I/O builders may fill it in when it is empty.
		 */
		private String subject;
		private final String description;
		private final boolean useEmbedded; // embed images
		private final String url;

		MailMessageProperties(HttpServletRequest request) {
			this.toList = request.getParameter("emailTo").split(";");
			this.subject = request.getParameter("emailSubject");
			this.description = request.getParameter("emailDescription");
			String msgType = request.getParameter("messageType");
			String url = request.getParameter("url");

			// Append the url suffix that has information for opening email pages
			String urlSuffix = request.getParameter("urlSuffix");
			if(StringUtils.hasText(urlSuffix)) {
				// The suffix is joined with "&", so "page?x=1" plus "y=2" becomes "page?x=1&y=2"
				// before the URL rewrite.
				url += "&" + urlSuffix;
			}
			this.url = processUrl(url);

			// Determine whether to use embedded images for the charts for the email
			this.useEmbedded = !"text".equals(msgType);
		}
	}

}
