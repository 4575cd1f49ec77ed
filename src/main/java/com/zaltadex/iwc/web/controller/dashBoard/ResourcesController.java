/*
 * Serves a monitored database's resource charts as an HTML fragment, or the information dialog for
 * one metric when an information page is asked for. handleRequest checks the user and repository,
 * then picks the metrics to chart: from a per-database cookie, or from the service's defaults when
 * the cookie is absent. It generates one chart per metric and passes everything to ResourcesView
 * through the model map, under keys such as "err", "database", "allMetrics", "metricNames" and
 * "chartResults". ResourcesView renders those keys. Any error stored under "err" replaces the
 * whole table with that message. The three setters must run before any request is handled.
 */
package com.zaltadex.iwc.web.controller.dashBoard;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.charts.metrics.MetricTrendChartProperties;
import com.zaltadex.iwc.charts.metrics.SingleMetricChartResult;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.events.EventRequestType;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricName;
import com.zaltadex.iwc.metrics.domain.MetricSource;
import com.zaltadex.iwc.metrics.service.MetricDataProviderService;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InvalidRepositoryCredentialsException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.services.ChartServices;
import com.zaltadex.iwc.user.IgniteUserDetails;
import com.zaltadex.iwc.utils.ArrayUtils;
import com.zaltadex.iwc.web.controller.AbstractRepoController;
import com.zaltadex.iwc.web.utils.CookieUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

//=================================================================================================
// File: ResourcesController.java
//
//
// This class handles requests for showing the resource charts for a server.
//=================================================================================================
public class ResourcesController extends AbstractRepoController {

	//=========================================================================
	// Constants
	//=========================================================================

	private static final int INVALID_PUBLISHED_TIME = -1;

	//=========================================================================
	// Instance Data
	//=========================================================================

	private ChartServices chartServices;
	/**
	 * Supplies the full metric list for a database, its default resource metrics, and lookups of
	 * single metrics by hash.
	 */
	private MetricDataProviderService metricDataProviderService;
	/**
	 * One view instance serves every request; render keeps all of its working data in locals, so
	 * nothing carries over between requests.
	 */
	private final ResourcesView resourcesView = new ResourcesView();
	/**
	 * Used only for the information-page path, which returns before any chart is built.
	 */
	private View infoDialogView; 
	
	//-------------------------------------------------------------------------
	// Method: setChartServices
	//
	// This method sets the value in the chartServices property.
	//-------------------------------------------------------------------------
	public void setChartServices(ChartServices chartServices)
	{
		// Used in the chart loop; if it is never set, the NullPointerException is caught by the
		// inner handler and shown as "Unable to get the resource charts".
		this.chartServices = chartServices;
	}

	//-------------------------------------------------------------------------
	// Method: setMetricDataProviderService
	//
	// This method sets the value in the metricDataProviderService property.
	//-------------------------------------------------------------------------
	public void setMetricDataProviderService(MetricDataProviderService metricDataProviderService)
	{
		this.metricDataProviderService = metricDataProviderService;
	}

	//-------------------------------------------------------------------------
	// Method: setInfoDialogView
	//
	// This method sets the value in the infoDialogView property.
	//-------------------------------------------------------------------------
	public void setInfoDialogView(View infoDialogView)
	{
		this.infoDialogView = infoDialogView;
	}

	//-------------------------------------------------------------------------
	// Method: handleRequest
	//
	// Builds the model for the resource charts of a monitored database, or
	// for its information dialog when an information page is requested.
	//--------------------------------------------------------------------------
	@Override
	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception
	{
		// A null id, from a missing or unparseable "db_id", leads to the "no database id" error
		// further down.
		Integer databaseId = getDatabaseId(request, "db_id");
		String startTime = request.getParameter("startTime");
		String endTime = request.getParameter("endTime");
		// Baseline data is requested only when this is exactly "true"; any other value, or no
		// value, means no baseline.
		String showBaseline = request.getParameter("showBaseline");
		// Only the value "1" turns on the flag passed to each chart's properties.
		String cs = request.getParameter("cs");
		// Any non-null value, even an empty string, switches the request to the information dialog
		// path.
		String infoPage = request.getParameter("infoPage");
		
		logger.debug("Database Id [{}] startTime [{}] endTime [{}]",databaseId, startTime, endTime);
		
		// Make sure the user is logged in.
		IgniteUserDetails igniteUserDetails = getIgniteUserDetails();
		// The model map is obtained before the user check, but the no-user path returns its own
		// model and view and does not use it.
		Map modelMap = getModelMap(request, response);
		if (igniteUserDetails != null)
		{
			modelMap.put("user", igniteUserDetails.getUsername());
		}
		else
		{
			// Returning here means an anonymous request never touches the repository.
			return getNoUserModelAndView();
		}		
		
		try
		{
			Repository repository = getRepository();
			if (repository == null)
			{
				String msg = getMessage("err.repo.null");
				logger.error(msg);
				modelMap.put("err", msg);
				// A missing repository still renders through resourcesView, which prints only the
				// "err" text.
				return new ModelAndView(resourcesView, modelMap);			
			}

			modelMap.put("repo", repository);
			
			// Demo mode always asks for baseline data, but the baseline button is hidden later for
			// the same mode.
			if (repository.isDemoMode())
			{
				showBaseline = "true";
			}
			
			if (databaseId != null)
			{
				MonitoredDatabase database = repository.getDatabaseById(databaseId);
				modelMap.put("database", database);

				// Generate the information page html content and return it
				// inside a view suitable for rendering a dialog.
				if (infoPage != null)
				{
					// The dialog path returns before the time range or any chart is computed.
					String informationHtml = getInformationHtml(request);
					if (StringUtils.hasText(informationHtml))
					{
						modelMap.put("informationHtml", informationHtml);
					}
					else
					{
						// The requested file name is HTML-escaped before it is echoed back in the
						// message.
						modelMap.put("err", "The solution file " + StringUtils.escapeHTML(request.getParameter("infoPage")) + " does not exist or was unable to be read.");
					}
					return new ModelAndView(infoDialogView, modelMap);
				}

				// Both times start at -1. Parsing is done end first, then start, so a partial
				// failure leaves a mix. For example, endTime "5000" with startTime missing gives
				// lEndTime 5000 and lStartTime -1.
				long lEndTime            = INVALID_PUBLISHED_TIME;
				long lStartTime          = INVALID_PUBLISHED_TIME;

				try
				{
					lEndTime            = Long.parseLong(endTime);
					lStartTime          = Long.parseLong(startTime);
				}
				catch (Exception e)
				{
					// Ignore exceptions.  Defaults have been set.
				}

				try
				{
					Parameter resourceChartMaximumParam = Parameter.RESOURCE_CHART_MAXIMUM;
					// Integer.parseInt throws NumberFormatException on both null and non-numeric
					// text, so a missing or malformed value such as "abc" falls back to 14.
					String resourceChartMaximumString = getIgniteParameterService().getRepositoryParameterValue(resourceChartMaximumParam).getValue();
					int resourceChartMaximum = 14;
					try
					{
						resourceChartMaximum = Integer.parseInt(resourceChartMaximumString);
					}
					catch (NumberFormatException nfe)
					{
						// Use the default value.
					}
					// Stored as text; the view parses it again and uses 1 if that fails.
					modelMap.put("maxCharts", String.valueOf(resourceChartMaximum));

					// Databases not linked to a virtual machine always use NONE. Linked ones
					// default to VM_AND_HOST, and a cookie may override that with a constant name.
					// An unknown name makes valueOf throw, so the default is kept.
					EventRequestType vmEventRequestType = EventRequestType.NONE;
					if (database.isLinkedToVirtualMachine())
					{
						String vmEventRequestTypeParam = CookieUtils.getVMEventRequestTypeCookieValue(request.getCookies());
						vmEventRequestType = EventRequestType.VM_AND_HOST;
						if (StringUtils.hasText(vmEventRequestTypeParam))
						{
							try
							{
								vmEventRequestType = EventRequestType.valueOf(vmEventRequestTypeParam);
							}
							catch (Exception e)
							{
								// Keep the default event request type.
							}
						}
					}
					modelMap.put("vmEventRequestType", vmEventRequestType);

					// The cookie name is derived from the database, so each database keeps its own
					// chart selection.
					String displayMetricsCookieName = CookieUtils.getMetricChartCookieName(database);
					modelMap.put("displayMetricsCookieName", displayMetricsCookieName);
					logger.debug("Resource Chart Display Cookie [{}]",displayMetricsCookieName);
					
					// Every chartable metric for the database, used by the view for the hidden
					// "allMetrics" field and for the add-chart menu.
					MetricInstance[] allPossibleCharts = metricDataProviderService.getMetricProperties(database);
					modelMap.put("allMetrics", allPossibleCharts);

					MetricInstance[] metricInstances = null;

					// Three cookie cases. Absent or empty means the service defaults are used. A
					// blank first entry means an empty selection, so no charts are shown and the
					// defaults are not restored. Otherwise each entry is read as a hash; a
					// non-numeric entry makes Long.valueOf throw, which reaches the inner catch as
					// a chart error.
					String[] displayMetricHashes = CookieUtils.getMetricChartCookieValue(request.getCookies(), displayMetricsCookieName);
					if (displayMetricHashes != null && displayMetricHashes.length > 0)
					{
						if (logger.isDebugEnabled())
							logger.debug("Resource Chart Display Cookie Value [{}]",ArrayUtils.delimit(displayMetricHashes,","));
						
						if (displayMetricHashes[0].trim().isEmpty())
						{
							metricInstances = new MetricInstance[0];
						}
						else
						{
							List<MetricInstance> metricInstanceList = new ArrayList<MetricInstance>();
							for (String displayMetricHash : displayMetricHashes)
							{
								MetricInstance metricInstance = metricDataProviderService.getMetricPropertiesByHash(database, Long.valueOf(displayMetricHash));
								// Hashes that no longer resolve are dropped silently, so fewer
								// charts can be shown than the cookie lists.
								if (metricInstance == null)
								{
									logger.debug("No metric properties returned for metrics hash [{}]", displayMetricHash);
								}
								if (metricInstance != null)
								{
									metricInstanceList.add(metricInstance);
								}
							}
							metricInstances = metricInstanceList.toArray(new MetricInstance[metricInstanceList.size()]);
						}
					}
					// Still null only when the cookie was missing or had no entries.
					if (metricInstances == null)
					{
						metricInstances = metricDataProviderService.getResourcesMetricProperties(database);
					}

					// metricNames, metricInstances and chartResults share the same index, and the
					// view relies on that index to match hidden fields, information pages and slot
					// controls.
					MetricName[] metricNames = new MetricName[metricInstances.length];
					for (int i = 0; i < metricInstances.length; i++)
					{
						metricNames[i] = metricInstances[i].getMetricName();
					}
					
					boolean showCS = "1".equals(cs);
					// Becomes true as soon as one chart allows baselines while the database's
					// baseline parameter is on, and stays true after that.
					boolean isBaselineParamterEnabled = false;					
					
					// An entry stays null when its instance is null, or when a VSPHERE-source
					// metric belongs to a database not linked to a virtual machine; the view skips
					// null entries.
					SingleMetricChartResult[] chartResults = new SingleMetricChartResult[metricNames.length];
					for ( int i = 0; i < metricNames.length; i++ )
					{
						if ( metricInstances[i] != null )
						{
							MetricTrendChartProperties chartProperties = new MetricTrendChartProperties(database, metricInstances[i], lStartTime, lEndTime, showCS);
							
							// Read once per chart, always for the same database id.
							boolean baselineEnabled = getIgniteParameterService().getDatabaseParameterValue(database.getId(), Parameter.METRICS_BASELINE_ENABLED).getBoolean();
									
							// Baselines are available once a chart allows them and they are enabled for the database
							if (isBaselineParamterEnabled==false && chartProperties.getBaselinesAllowed() && baselineEnabled)
							{
								isBaselineParamterEnabled = true;
							}
							if ( database.isLinkedToVirtualMachine())
							{
								chartProperties.setEventRequestType(vmEventRequestType);
							}
							chartProperties.setProductMode(getProductMode(request, repository));
							// Metrics from the VSPHERE source are charted only for databases
							// linked to a virtual machine; all other sources are always charted.
							if (MetricSource.VSPHERE != chartProperties.getMetricInstance().getMetricSource() || database.isLinkedToVirtualMachine())
							{
								// Baseline data needs both the database parameter and an explicit
								// showBaseline of "true", which demo mode forces.
								boolean incBaseline = baselineEnabled && showBaseline!=null && showBaseline.equals("true");
								if ( incBaseline )
									chartProperties.setIncludeBaselineData(true);
								else
									chartProperties.setIncludeBaselineData(false);
								chartResults[i] = chartServices.generateSingleMetricChart(chartProperties);
							}
						}
					}			

					// Always set the show baseline button to false for demo mode
					if ( repository.isDemoMode() )
					{
						// Demo mode hides the button even though it forced baseline data on above.
						isBaselineParamterEnabled = false;
					}
					
					modelMap.put("showBaselineBtn", isBaselineParamterEnabled);
					modelMap.put("metricNames",metricNames);
					modelMap.put("chartResults",chartResults);
				}
				catch (Exception e)
				{
					// The exception text is HTML-escaped, and then any remaining double quote gets
					// a backslash in front of it, so a message containing "x" is stored as \"x\".
					String errorMessage = StringUtils.escapeHTML("Unable to get the resource charts: " + e).replaceAll("\"", "\\\\\"");
					String errorCauseMessage = "";
					if (e.getCause()!= null)
					{
						errorCauseMessage = getMessage("err.caused.by",new String[]{StringUtils.escapeHTML(e.getCause().toString())}).replaceAll("\"", "\\\\\"");
					}
					logger.error("{} {}", errorMessage, errorCauseMessage, e);
					modelMap.put("err",errorMessage + " " + errorCauseMessage);
				}
			}
			else
			{
				// Reached when "db_id" was missing or not a number.
				modelMap.put("err","Illegal argument, there is no database id.");
			}

		}
		catch (RepositoryAccessException e)
		{
			String msg = e.getMessage();
			logger.error(msg);
			modelMap.put("err", msg);
			// Invalid credentials replace the exception message with the localized help text.
			if (e instanceof InvalidRepositoryCredentialsException)
			{
				modelMap.put("err", getMessage("error.wrong.credentials.help"));
			}
		}
		catch (IgniteSecurityException e)
		{
			// Access errors get a fixed message and do not echo the exception.
			String msg = "You do not have permission to view dashboard.";
			logger.error(msg);
			modelMap.put("err", msg.trim());
		}
		catch (Exception e)
		{
			// Catches anything else from the repository or the dialog path; unlike the inner
			// handler, this text is not HTML-escaped.
			String msg = "Dashboard error: " + e.toString();
			String cause = "";
			if (e.getCause()!= null)
			{
				cause = getMessage("err.caused.by",new String[]{e.getCause().toString()});
			}
			logger.error("{} {}", msg, cause, e);
			modelMap.put("err", msg.trim() + " " + cause.trim());
		}


		// Every path except the two early returns ends here, with "err" set or with the chart keys
		// filled.
		return new ModelAndView(resourcesView, modelMap);
	}

	//=========================================================================
	//
	// Views to produce the html output of this controller.


	//-------------------------------------------------------------------------
	// Class: ResourcesView
	//
	// Renders the resource charts table, or the error message if one is set.
	//-------------------------------------------------------------------------
	private final class ResourcesView implements View
	{
		//---------------------------------------------------------------------
		// Method: getContentType
		//
		//---------------------------------------------------------------------
		@Override
		public String getContentType()
		{
			// render sets the same type on the response, even though the body is HTML markup.
			return "text/plain";
		}

		//---------------------------------------------------------------------
		// Method: render
		//
		//---------------------------------------------------------------------
		@SuppressWarnings("unchecked")
		@Override
		public void render(Map<String, ?> model, HttpServletRequest request,
				HttpServletResponse response) throws Exception
				{
			response.setContentType("text/plain");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();

			// A non-blank "err" suppresses all chart output; only the centered message is written.
			String errMsg = (String) model.get("err");
			if (!StringUtils.hasText(errMsg))
			{
				// Name of the cookie that remembers the metrics displayed in each slot.
				out.println("<input type=\"hidden\" id=\"displayMetricsCookieName\" value=\"" + (String) model.get("displayMetricsCookieName") + "\"/>");

				MonitoredDatabase database = (MonitoredDatabase) model.get("database");

				MetricInstance[] allPossibleCharts = (MetricInstance[]) model.get("allMetrics");
				// Sorts the array held in the model by display name, in place; the menu built
				// later sorts a filtered copy again by category.
				Arrays.sort(allPossibleCharts, Comparator.comparing(MetricInstance::getDisplayName));

				Map<Long,Long> entityIdsForChartedMetricHashes = new HashMap<Long,Long>();
				Map<Long,String> informationPagesForChartedMetricHashes = new HashMap<Long,String>();
				
				StringBuilder allMetrics = new StringBuilder();
				// Builds hash!99name entries joined by |99 and skips multi-value metrics. For
				// example, hashes 11 and 22 named CPU and Disk give "11!99CPU|9922!99Disk".
				for (int i = 0; i < allPossibleCharts.length; i++)
				{
					MetricInstance instance = allPossibleCharts[i];
					
                    // Don't include multi-value metrics (which have special purposes in charts)

                    if ( instance.isMultiValueMetric() ) continue;

                    // The separator is added for every index above 0, counted over the whole
                    // array, including skipped metrics.
                    if (i > 0)
                        allMetrics.append( "|99" );

                    // For repeated hashes, HashMap.put keeps the last entity id and information
                    // page seen.
                    Long hash = instance.getMetricName().getHash();

					allMetrics.append(instance.getMetricName().getHash()).append("!99").append(instance.getDisplayName());
					entityIdsForChartedMetricHashes.put(hash, instance.getEntityId());
					if (StringUtils.hasText(instance.getInformationPage()))
					{
						informationPagesForChartedMetricHashes.put(hash, instance.getInformationPage());
					}
				}
				// Hidden field listing all metrics that can be displayed.
				out.println("<input type=\"hidden\" id=\"allMetrics\" value=\"" + allMetrics + "\"/>");

				MetricName[] chartedMetricNames = (MetricName[]) model.get("metricNames");
				SingleMetricChartResult[] chartResults = (SingleMetricChartResult[]) model.get("chartResults");

				// chartResults was built with the same length as the names, so one count covers
				// both arrays.
				int metricCount = chartedMetricNames.length;

				// Hidden fields for the metrics currently displayed in the slots.
				List<Long> chartedMetricHashes = new ArrayList<Long>();
				List<String> informationPagesForDisplayedCharts = new ArrayList<String>();
				out.println("<input type=\"hidden\" id=\"metricCount\" value=\"" + metricCount + "\"/>");
				// Writes hidden fields chartedMetric0, chartedMetric1 and so on. An entity id
				// field is added only when the hash matched a non-multi-value metric above.
				for (int i = 0; i < metricCount; i++)
				{
					Long chartedMetricHash = chartedMetricNames[i].getHash();
					chartedMetricHashes.add(chartedMetricHash);
					out.println("<input type=\"hidden\" id=\"chartedMetric"+i+"\" value=\"" + chartedMetricHash + "\"/>");
					Long entityId = entityIdsForChartedMetricHashes.get(chartedMetricHash);
					if (entityId != null)
					{
						out.println("<input type=\"hidden\" id=\"chartedMetricEntityId"+i+"\" value=\"" + entityId + "\"/>");
					}
					String infoPage = informationPagesForChartedMetricHashes.get(chartedMetricHash);					
					// A null is added when there is no information page, so this list stays
					// indexed like the charts.
					informationPagesForDisplayedCharts.add(infoPage);
				}


				out.println("<table border='0' id=\"resourceChartsTable\" name=\"resourceChartsTable\" style=\"table-layout: fixed\">");
				// Disabled collection takes priority over the empty-selection warning; the chart
				// loop still runs afterwards.
				if (!database.isMetricsCollectionEnabled())
				{
					out.print("<tr><td colspan='4'><div class='alert-box alert-box-warning'>Resource monitoring has been disabled by user for this monitored instance.</div></td></tr>");
				}
				else if (metricCount == 0)
				{
					out.print("<tr><td colspan='4'><div class='alert-box alert-box-warning'>No resources have been selected for display.</div></td></tr>");
				}

				// Cycle through the chart results generating the chart image links.
				String suffix = "";
				// The header row is written once, just before the first chart that has a result,
				// so no header appears when every result is null.
				boolean headerDisplayed = false;
				for (int i = 0; i < chartedMetricNames.length; i++)
				{
					SingleMetricChartResult chartResult = chartResults[i];
					if (chartResult != null)
					{
						if (!headerDisplayed)
						{
							headerDisplayed = true;
							out.print("<tr>");
							if (database.isLinkedToVirtualMachine())
							{
								out.print("<td align='right' valign='bottom' style='font-weight: 700;width:35px'>VM:</td>");
								out.print("<td valign='bottom' style='padding-left: 10px;'>" + database.getVirtualMachineName() + "</td>");
							}
							else
							{
								out.print("<td colspan='2'>&nbsp;</td>");
							}

							// Falls back to 1 if the model value is missing or not a number.
							int maxCharts = 1;
							String maxChartsStr = (String) model.get("maxCharts");
							try
							{
								maxCharts = Integer.parseInt(maxChartsStr);
							}
							catch (NumberFormatException nfe)
							{
								// Use the default value.
							}
							// Below the limit the add menu is offered; at or above it, for example
							// 14 charted with a maximum of 14, a button that only shows a limit
							// warning appears instead.
							if (metricCount < maxCharts)
							{
								// Create the Add Resource Group button & menu.
								List<MetricInstance> filteredCharts = new ArrayList<MetricInstance>();
								for (MetricInstance chart : allPossibleCharts)
								{
					                // Don't include multi-value metrics (which have special purposes in charts)
					                if ( chart.isMultiValueMetric() )
										continue;
									
									Long chartHash = chart.getMetricName().getHash();
									// List.contains compares the Long hashes with equals, so
									// metrics already charted are left out of the menu.
									if (!chartedMetricHashes.contains(chartHash))
									{
										filteredCharts.add(chart);
									}
								}
								// When every metric is already charted, neither the baseline cell
								// nor the menu cell is written.
								if (!filteredCharts.isEmpty())
								{
									// Sort the filteredCharts by category, then by display name.
									Comparator<MetricInstance> comparator =
										(MetricInstance instance1, MetricInstance instance2) ->
										{
											// Orders the menu by category first and display name
											// second, which the submenu renderer needs so that
											// each category forms one contiguous group.
											int compareResult = instance1.getCategory().compareTo(instance2.getCategory());
											if ( compareResult != 0 )
										        return compareResult;

											return instance1.getDisplayName().compareTo(instance2.getDisplayName());
										};

									filteredCharts.sort(comparator);

									// Build/render the menu.
									String thisCategory = "";
									
									// BooleanUtils.isTrue treats a missing flag as false.
									if (BooleanUtils.isTrue((Boolean)model.get("showBaselineBtn")))
									{
										// Reads the raw request parameter, not the value forced by
										// demo mode, to decide which toggle starts active.
										String isShowBaseline = request.getParameter("showBaseline");
										boolean showBaselinePressed = false;
										if (isShowBaseline != null && isShowBaseline.equals("true"))
										{
											showBaselinePressed = true;
										}
										if (showBaselinePressed)
										{
											out.print("<td align='right'><div class='btn-group'><a href='#' id='show-baseline-btn' class='btn btn-mini active'>Show baseline</a><a href='#' id='hide-baseline-btn' class='btn btn-mini'>Hide baseline</a></div><a href='javascript:showMessageWideOnClick(\"metric-baseline-help\",\"Baseline Help\",\"\");' id='metric-baseline-help' class='help-popup io-rating-help' data-original-title='' style='margin:0 20px 0 8px;'>Help</a></td>");
										}
										else
										{
											out.print("<td align='right'><div class='btn-group'><a href='#' id='show-baseline-btn' class='btn btn-mini'>Show baseline</a><a href='#' id='hide-baseline-btn' class='btn btn-mini active'>Hide baseline</a></div><a href='javascript:showMessageWideOnClick(\"metric-baseline-help\",\"Baseline Help\",\"\");' id='metric-baseline-help' class='help-popup io-rating-help' data-original-title='' style='margin:0 20px 0 8px;'>Help</a></td>");
										}
									}
									else
									{
										out.print("<td align='right'>&nbsp;</td>");
									}

									out.print("<td class='yui-skin-zaltadex' style='width:160px; padding-right: 2px'>");
									// An empty starting category makes the first menu item open a
									// category group.
									renderAddResourceChartButtonSubmenu(out, filteredCharts, thisCategory);
									out.print("</td>");
								}
							}
							else
							{
								out.print("<td class='yui-skin-zaltadex' width='215px' style='padding-left: 5px;'><input type='submit' id='addResourcebutton' name='addResourcebutton_button' value='Add Resource Chart' onclick='showErrorMessage(\"Add Resource Chart Warning\",\"You have reached the chart display limit.  To display other charts, you can either remove or replace an existing one.\")';></td>");
							}
							out.print("</tr>");

							// Linked databases get extra rows for the current host and the server.
							if (database.isLinkedToVirtualMachine())
							{
								out.print("<tr><td align='right' style='font-weight: 700;width:35px'>Host:</td>");
								out.print("<td style='padding-left: 10px;'>" + database.getVirtualMachineCurrentHostName() + "</td></tr>");

								out.print("<tr><td align='right' style='font-weight: 700;width:35px'>Server:</td>");
								out.print("<td style='padding-left: 10px;'>" + database.getVsphereServerName() + "</td></tr>");
							}

							// Opens the cell for the first chart; each later chart gets a spacer
							// row and its own cell instead.
							out.print("<tr><td colspan='4'>");

						}
						else
						{
							out.print("<tr><td></td></tr>");
							out.print("<tr><td colspan='4'>");
						}

						//
						// Generate the resource chart.
						out.print("<img class=\"chartImage\" title=\"\" style=\"margin-left:50px;\" usemap=\"#" + chartResult.getImageMapName() + "\"  alt=\"Unable to load image.  Try refreshing this page.  This may be a network problem or the server running DPA is overloaded.  If the image still does not display, check the DPA logs.\" src=\"chart.iwc?chart_id="
								+ chartResult.getId() + "\"/>");
						// Writes the image map named in the usemap attribute above, which supplies
						// the chart's clickable areas.
						out.print(chartResult.getImageMap());
						out.print("</td>");
						out.println("<td valign=\"top\">" +
									"<table>" +
									"<tr><td>&nbsp;</td></tr>");


						// Indexed by the slot i, which matches the hidden chartedMetric fields
						// written earlier.
						String informationPage = informationPagesForDisplayedCharts.get(i);
						if (informationPage != null)
						{
							// Add the information link.
							out.println("<tr><td><a href=\"#\" onclick=\"showInformation('" + informationPage + "');return false;\">" +
									"<img width=\"16\" border=\"0\" src=\"/iwc/pages/images/svg/severity_info.svg\" " +
									"onmouseover=\"return showDBToolTip('Click to view information for this resource')\" " +
									"onmouseout=\"return nd();\"/></a></td></tr>");
						}

						// Link to the metric settings.
						if (database.getUserCanManageMonitoring())
						{
							// The settings link appears only when the database allows the user to
							// manage monitoring.
							out.println("<tr><td><a href=\"#\" onclick=\"showMetricSettings(" + i + ");return false;\">" +
									"<img width=\"16\" border=\"0\" src=\"/iwc/pages/images/svg/gear.svg\" onmouseover=\"return showDBToolTip('Click to view/change the settings for this resource')\" onmouseout=\"return nd();\"/></a></td></tr>");
						}

						// The suffix is always empty here, so the handlers are changeMetric,
						// moveUpMetric and so on, and the icon is switch.svg.
						out.println("<tr><td><a href=\"#\" onclick=\"changeMetric" + suffix + "(" + i + ");return false;\">" +
								"<img width=\"16\" border=\"0\" src=\"/iwc/pages/images/svg/switch" + suffix +".svg\" " +
								"onmouseover=\"return showDBToolTip('Click to change the resource displayed')\" " +
								"onmouseout=\"return nd();\"/></a></td></tr>");

						// The first slot has no move-up link.
						if (i > 0)
						{
							out.println("<tr><td><a href=\"#\" onclick=\"moveUpMetric" + suffix + "(" + i + ");return false;\">" +
									"<img width=\"16\" border=\"0\" src=\"/iwc/pages/images/svg/move_up" + suffix +".svg\" " +
									"onmouseover=\"return showDBToolTip('Click to move resource chart up one position')\"" +
									" onmouseout=\"return nd();\"/></a></td></tr>");
						}

						// The last slot has no move-down link, judged by the full array length,
						// not by the last non-null result.
						if (i < chartResults.length - 1)
						{
							out.println("<tr><td><a href=\"#\" onclick=\"moveDownMetric" + suffix + "(" + i + ");return false;\">" +
									"<img width=\"16\" border=\"0\" src=\"/iwc/pages/images/svg/move_down" + suffix +".svg\"" +
									" onmouseover=\"return showDBToolTip('Click to move resource chart down one position')\" " +
									"onmouseout=\"return nd();\"/></a></td></tr>");
						}

						out.println("<tr><td><a href=\"#\" onclick=\"removeMetric" + suffix + "(" + i + ");return false;\">" +
								"<img width=\"16\" border=\"0\" src=\"/iwc/pages/images/svg/close" + suffix +".svg\" " +
								"onmouseover=\"return showDBToolTip('Click to remove this resource chart')\" " +
								"onmouseout=\"return nd();\"/></a></td></tr>");

						out.println("</table></td>");

						// A disabled metric is still charted, with a note under it.
						if (chartResult.getMetricInstance().isDisabled())
						{
							out.println("<tr><td colspan='3' align=\"right\"><b>"+chartResult.getMetricInstance().getDisplayName()+" is currently disabled</b></td></tr>");
						}
					}
				}

				// Warns for two version ranges of this database type: 8.0 when
				// getRevisionNumber(3) is below 2039, and 9.0 when it is below 3175.
				if (database.getDatabaseType() == DatabaseType.SQLSERVER)
				{
					DatabaseVersion version = database.getDatabaseVersion();
					if (version.getMajorVersionNumber() == 8 && version.getMinorVersionNumber() == 0 && version.getRevisionNumber(3) < 2039)
					{
						out.print("<tr><td>&nbsp;</td></tr><tr><td colspan='4'><b>" + getMessage("metrics.sql.server.2000.warning") + "</b></td></tr>");
					}
					else if (version.getMajorVersionNumber() == 9 && version.getMinorVersionNumber() == 0 && version.getRevisionNumber(3) < 3175)
					{
						out.print("<tr><td>&nbsp;</td></tr><tr><td colspan='4'><b>" + getMessage("metrics.sql.server.2005.warning") + "</b></td></tr>");
					}
				}

				// The restore link is always written, even when there are no charts.
				out.print("<tr><td>&nbsp;</td></tr><tr><td colspan='4'><a href=\"#\" onclick=\"restoreDefaultMetrics();return false;\">Restore Default Resource Charts</a></td></tr>");

				out.println("</table>");

			}
			else
			{
				// The message is written as stored; handleRequest escapes some messages and not
				// others.
				out.print("<br><br><center>" + errMsg + "</center>");
			}

			// Pushes the buffered writer output to the response.
			out.flush();
		}


		//---------------------------------------------------------------------
		// Method: renderAddResourceChartButtonSubmenu
		//
		//---------------------------------------------------------------------
		private void renderAddResourceChartButtonSubmenu(PrintWriter out, List<MetricInstance> filteredCharts, String thisCategory)
		{
			// Writes a button followed by nested menus. Each new category closes the previous
			// group and opens a new one, and the final tags close the last group and the outer
			// menu. Categories A, A, B give group A with two items, then group B with one item.
			// The caller only calls this with a non-empty list sorted by category, which keeps the
			// tags balanced.
			out.print("<input type='submit' id='addResourcebutton' name='addResourcebutton_button' value='Add&nbsp;Resource&nbsp;Chart'>");
			out.print("<div id='menuAddResourceButtonSelect' class='yuimenu'>");
			out.print("<div class='bd'>");
			out.print("<ul class='first-of-type'>");

			for (int i = 0; i < filteredCharts.size(); i++)
			{
				MetricInstance chartProperties = filteredCharts.get(i);
				// thisCategory is a parameter copy, so changing it here does not affect the
				// caller.
				if (!thisCategory.equals(chartProperties.getCategory()))
				{
					thisCategory = chartProperties.getCategory();
					// Close the previous category
					if (i != 0)
					{
						out.print("</ul>");
						out.print("</div>");
						out.print("</div>");
						out.print("</li>");
					}

					out.print("<li class='yuimenuitem'>");
					out.print("<a class='yuimenuitemlabel'>" + chartProperties.getCategory() + "</a>");
					out.print("<div class='yuimenu'>");
					out.print("<div class='bd'>");
					out.print("<ul>");
				}

				out.print("<li class='yuimenuitem'>");
				// The hash goes into the onclick call as is; the display name is HTML-escaped.
				out.print("<a class=\"yuimenuitemlabel\" href=\"#\" onclick=\"addResourceChart('" + chartProperties.getHash() + "')\">"
						+ StringUtils.escapeHTML(chartProperties.getDisplayName()) + "</a>");
				out.print("</li>");
			}

			out.print("</ul>");
			out.print("</div>");
			out.print("</div>");
			out.print("</li>");
			out.print("</ul>");
			out.print("</div>");
			out.print("</div>");

		}

	}

}
