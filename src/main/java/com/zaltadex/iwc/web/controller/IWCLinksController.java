/*
 * Turns a "page" request parameter into a redirect inside the application's context path, using a
 * configured entry that gives the target page, an optional admin flag and parameter renames. Admin
 * pages first check the signed-in user: with no user the request goes to login.iwc, and a
 * non-admin sees the iwcLinks warning with a confirm link. On that confirm link, the security
 * context and session are cleared and the page reloads. For sqlDisplay and performanceDetail, the
 * helpers rewrite this request's parameter copy and entry copy with a time window looked up from
 * the repository, and fall back to main.iwc on any failure.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.service.DataAnalysisService;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.MonitoredDay;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.security.WebUtils;
import com.zaltadex.iwc.user.IgniteUserDetails;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

/** Controller for IWCUrl Builder requests */
public class IWCLinksController extends AbstractRepoController {
	/**
	 * Entry key whose value, parsed with Boolean.parseBoolean, marks a page as needing a
	 * repository administrator; any value other than "true" (ignoring case) counts as false.
	 */
	private static final String IS_ADMIN_PAGE = "isAdminPage";
	/**
	 * Maps each accepted "page" value to its entry; in an entry, "page" is the target path, and
	 * other keys rename request parameters in the generated query.
	 */
	private Map<String, Map<String, String>> linkMap;
	private DataAnalysisService dataAnalysisService;

	public void setLinkMap(Map<String, Map<String, String>> linkMap) {
		this.linkMap = linkMap;
	}

	/** The data analysis service */
	public void setDataAnalysisService(DataAnalysisService dataAnalysisService) {
		this.dataAnalysisService = dataAnalysisService;
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// With no link map or an empty "page" parameter, nothing is written and null is returned,
		// so the response stays empty.
		if (linkMap != null) {
			
			String page = request.getParameter("page");
			if (StringUtils.isNotEmpty(page)) {
				// The entry is copied so the helpers' put and clear calls change only this
				// request's copy, never the shared linkMap.
				Map<String,String> linkParams = new HashMap<String,String>();
				if (linkMap.containsKey(page))
					linkParams.putAll(linkMap.get(page));
				StringBuilder redirectUrl = new StringBuilder(request.getContextPath());
				
				// An unknown page leaves linkParams empty, so the redirect is just the bare
				// context path.
				if (!linkParams.isEmpty()) {
					// admin pages require a repository administrator
					if (Boolean.parseBoolean(linkParams.get(IS_ADMIN_PAGE))) {
						Map<String,Object> modelMap = getModelMap(request,response);
						String invalidateSession = request.getParameter("invalidateSession");
						
						IgniteUserDetails igniteUserDetails = SecurityUtils.getIgniteUserDetails();
						Repository repository = getRepository();
						
						if (igniteUserDetails == null) {
							logger.debug("The user has no repos go to page login.iwc");
							return new ModelAndView(new RedirectView("login.iwc"));
							
						} else if (!repository.getIsRepositoryAdministrator()) {
							// Check if user agrees to login as repo admin
							if ("1".equals(invalidateSession)) {	
								logger.debug("The user have insufficient rights for this page, but confirmed login as admin. Go to page login.iwc");
								SecurityContextHolder.clearContext();
								request.getSession().removeAttribute("userSession");
								String currentURL = WebUtils.getCurrentURL(request, "invalidateSession");
								return new ModelAndView(new RedirectView(currentURL));
								
							} else {
								logger.debug("The user is not an admin for the repo, display the privileges warning iwcLinks");
								String currentURL = WebUtils.getCurrentURL(request);
								StringBuilder confirmUrl = new StringBuilder(currentURL);
								// Uses "&" when the URL already has a query, so
								// ".../links.iwc?page=x" becomes
								// ".../links.iwc?page=x&invalidateSession=1" and ".../links.iwc"
								// becomes ".../links.iwc?invalidateSession=1".
								confirmUrl.append(confirmUrl.indexOf("?") > -1 ? "&" : "?").append("invalidateSession=1");

								// Set modelMap properties
								modelMap.put("confirmUrl", confirmUrl.toString());
							
								// Go to the main dashboard when login is canceled
								modelMap.put("cancelUrl", "main.iwc");

								// Show warning & ask if they want to login as admin
								return new ModelAndView("iwcLinks", "model", modelMap);
							}
						} else {
							logger.debug("The user is an admin, proceed to requested page");
						}
					}
					
					// The servlet parameter map is immutable, so a mutable copy is needed for the
					// helpers to add and remove entries.
					Map<String,String[]> requestParams = new HashMap<String,String[]>();
					requestParams.putAll(request.getParameterMap());
					
					
					// agDetail builds its URL by hand: db_id=5 and ag_group_id=7 give
					// "<context>/<page>?db_id=5#/agStatusDetail/7", and any other parameters are
					// dropped.
					if ("agDetail".equals(page)) {
						if (requestParams.containsKey("db_id"))
							redirectUrl.append('/').append(linkParams.get("page")).append('?')
									.append("db_id").append('=').append(URLEncoder.encode(request.getParameter("db_id"), StandardCharsets.UTF_8));
						if (requestParams.containsKey("ag_group_id"))
							redirectUrl.append("#/agStatusDetail/").append(request.getParameter("ag_group_id"));
					} else {
						if ("sqlDisplay".equals(page))
							updateQpaParamsForSqlDetail(requestParams, linkParams);
						else if ("performanceDetail".equals(page))
							updateQpaParamsForAdviceDetail(requestParams, linkParams);
						
						// Read after the helpers run, so a fallback to the dashboard already shows
						// here as "main.iwc".
						redirectUrl.append('/').append(linkParams.get("page"));
						
						StringBuilder query = generateQuery(requestParams, linkParams);						
						if (query.length()>0) {
							redirectUrl.append('?').append(query);
						}
					}
				}
				response.sendRedirect(redirectUrl.toString());
			}
		}
		return null;
	}

	/**
	 * Builds "name=value&name=value" from the first value of each request parameter, with names
	 * renamed through linkParams. Values are URL encoded as UTF-8. The
	 * order follows HashMap iteration, so it is not stable.
	 */
	private StringBuilder generateQuery(Map<String,String[]> requestParams, Map<String,String> linkParams) {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String,String[]> entry : requestParams.entrySet()) {
			String key = entry.getKey();

			// Only the first value of a repeated parameter is used. For example, with renames
			// {db_id: dbid}, a request of page=x&db_id=5 yields "dbid=5".
			String value = customParamValueHandling(key, entry.getValue()[0]);
			
			// "page" picks the link entry and is never passed on; "isAdminPage" is dropped the
			// same way.
			if ("page".equals(key))
				continue;
			
			if ("isAdminPage".equals(key))
				continue;

			String paramName = key;
			if (linkParams.containsKey(key))
				paramName = linkParams.get(key);
			
			if (query.length() != 0)
				query.append('&');
			query.append(paramName).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
		}
		return query;
	}

	private String customParamValueHandling(String key, String value) {
		if ("customUtcTime".equals(key)) {
			// The value holds a start and an end joined by ";99"; anything that does not split
			// into exactly two parts is passed through unchanged.
			String[] values = value.split(";99");
			if (values.length == 2) {
				try {
					DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMM dd, yyyy h:mma");
					ZonedDateTime startTime = DateTimeUtils.zdtFromUtcString(values[0], formatter);
					ZonedDateTime endTime = DateTimeUtils.zdtFromUtcString(values[1], formatter);
					
					// Converts both ends from UTC to the server's default zone in the same
					// pattern; 9:00AM UTC becomes 11:00AM on a server two hours ahead.
					ZonedDateTime localStartTime = startTime.withZoneSameInstant(ZoneId.systemDefault());
					ZonedDateTime localEndTime = endTime.withZoneSameInstant(ZoneId.systemDefault());
					return formatter.format(localStartTime) + ";99" + formatter.format(localEndTime);
				} catch (DateTimeParseException e) {
					// If parsing fails, the original UTC text is forwarded as it was.
					logger.error("Cannot parse Custom UTC time. It does not follow pattern: MMM dd, yyyy h:mma", e);
				}
			}
		}
		return value;
	}

	private void updateQpaParamsForSqlDetail(Map<String,String[]> requestParams, Map<String,String> linkParams) {
		try {
			// no sql specified: fall back to the main dashboard
			if (!requestParams.containsKey("sql")) {
				linkToMainDashboard(requestParams, linkParams);
				return;
			}

			// A missing db_id, unknown database or failing lookup throws, and the catch below
			// sends the user to the dashboard instead.
			Integer dbId = tryParseInt(requestParams.get("db_id")[0]);
			MonitoredDatabase database = getRepository().getDatabaseById(dbId);			
			MonitoredDay[] days = database.getMonitoredDays();

			// Identity renames make the window go out as "startTime" and "endTime", even if the
			// configured entry renamed those names.
			linkParams.put("startTime","startTime");
			linkParams.put("endTime","endTime");
			
			if (days != null && days.length != 0) {
				// The window runs from the last monitored day's time to one day past the first
				// day's time.
				requestParams.put("startTime", new String[]{DateTimeUtils.millisToIsoOffsetString(days[days.length-1].getTime())});
				requestParams.put("endTime", new String[]{DateTimeUtils.millisToIsoOffsetString(days[0].getTime() + Duration.ofDays(1).toMillis())});
			} else {
				// With no monitored days, the last hour is used, ending at UTC now rounded to a
				// 10-minute step.
				ZonedDateTime utcNow = DateTimeUtils.roundTime(ZonedDateTime.now(ZoneOffset.UTC), Duration.ofMinutes(10).toMillis(), true);
				requestParams.put("startTime", new String[]{DateTimeUtils.zdtToIsoOffsetString(utcNow.minusHours(1))});
				requestParams.put("endTime", new String[]{DateTimeUtils.zdtToIsoOffsetString(utcNow)});
			}
		} catch (Exception e) {
			logger.error("Failed to get monitoring days, redirecting to main dashboard.", e);
			linkToMainDashboard(requestParams, linkParams);
		}
	}

	private void updateQpaParamsForAdviceDetail(Map<String,String[]> requestParams, Map<String,String> linkParams) {
		try {
			Integer dbId = tryParseInt(requestParams.get("db_id")[0]);
			MonitoredDatabase database = getRepository().getDatabaseById(dbId);
			
			Problem problem = dataAnalysisService.getDatabaseProblem(database, requestParams.get("problem_id")[0]);

            // problem_id is replaced by the problem's SQL hash and analysis window, so it does not
            // reach the target query.
            requestParams.remove("problem_id");
			
			linkParams.put("sqlHash","sqlHash");
			requestParams.put("sqlHash", new String[]{problem.getItem()});
			linkParams.put("startTime","startTime");
			requestParams.put("startTime", new String[]{DateTimeUtils.millisToIsoOffsetString(problem.getAnalysisStartTime())});
			linkParams.put("endTime","endTime");
			requestParams.put("endTime", new String[]{DateTimeUtils.millisToIsoOffsetString(problem.getAnalysisEndTime())});
		} catch (Exception e) {
			logger.error("Failed to get problem analysis, redirecting to main dashboard.", e);
			linkToMainDashboard(requestParams, linkParams);
		}
	}
	
	private void linkToMainDashboard(Map<String,String[]> requestParams, Map<String,String> linkParams) {
		// Clearing both maps makes generateQuery return nothing, so the redirect becomes
		// "<context>/main.iwc".
		requestParams.clear();
		linkParams.clear();
		linkParams.put("page", "main.iwc");
	}
}
