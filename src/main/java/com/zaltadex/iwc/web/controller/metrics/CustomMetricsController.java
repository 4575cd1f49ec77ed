/*
 * Serves the custom-metrics pages of a repository web UI: a management list, a configuration form,
 * and AJAX actions that list candidate databases, search wait names, test a metric definition
 * against databases, save it and delete it. handleRequest first checks for a logged-in user,
 * blocks user-manager-only access and license overallocation, then dispatches on the action
 * parameter. Every branch except the default list page requires repository administrator rights.
 * Each process method reads and validates request parameters, calls CustomMetricsService or
 * SearchService, and writes either its result or a single err string into the shared model map.
 * CustomMetricsAjaxView then reads the same action value back from the model to choose a
 * plain-text reply format, where fields are split by |99 and items by !99.
 */
package com.zaltadex.iwc.web.controller.metrics;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.metrics.domain.MetricsQueryTarget;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.security.sql.SQLSecurityStatus;
import com.zaltadex.ignite.common.utils.ListUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.metrics.custom.CustomMetric;
import com.zaltadex.iwc.metrics.custom.CustomMetricQueryType;
import com.zaltadex.iwc.metrics.custom.CustomMetricType;
import com.zaltadex.iwc.metrics.custom.CustomMetricsService;
import com.zaltadex.iwc.metrics.custom.CustomWaitTimeMetric;
import com.zaltadex.iwc.metrics.custom.exceptions.CustomMetricException;
import com.zaltadex.iwc.metrics.custom.exceptions.CustomMetricTestException;
import com.zaltadex.iwc.metrics.custom.exceptions.InvalidMetricPropertyException;
import com.zaltadex.iwc.metrics.domain.MetricThreshold;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InsufficientRepositoryPrivilegesException;
import com.zaltadex.iwc.search.SearchResult;
import com.zaltadex.iwc.search.SearchResults;
import com.zaltadex.iwc.search.SearchScope;
import com.zaltadex.iwc.services.SearchService;
import com.zaltadex.iwc.web.controller.AbstractRepoController;
import com.zaltadex.iwc.web.view.SqlSecurityView;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

/**
 * Keeps no per-request state in fields: each request's data lives in the model map from
 * getModelMap, which the chosen view reads back.
 */
public class CustomMetricsController extends AbstractRepoController {
	
    /**
     * Set through the setter below and must be set before requests arrive, since the default list
     * path and the create, edit, test, save and delete paths all call it.
     */
    private CustomMetricsService customMetricsService;
    /**
     * Used only by the wait-name search action.
     */
    private SearchService searchService;
    /**
     * One instance is shared by all requests; it has no fields and takes everything from the model
     * it is given.
     */
    private View ajaxView = new CustomMetricsAjaxView();
    /**
     * Returned instead of the AJAX reply when a CUSTOM_QUERY request fails the SQL security check
     * in the databaseList, test or save actions.
     */
    private View securityView = new SqlSecurityView();

    public void setCustomMetricsService(CustomMetricsService customMetricsService) {
        this.customMetricsService = customMetricsService;
    }
    
    public void setSearchService(SearchService searchService) {
    	this.searchService = searchService;
    }
	
	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		// Checks run in this order: user present, not user-manager-only, no license
		// overallocation; only then is the action looked at, so even an administrator gets the
		// error page while overallocation exists.
		if(getIgniteUserDetails() == null) { return getNoUserModelAndView(); }
		
		Map<String, Object> model = this.getModelMap(request, response);
		Repository repo = getRepository();
		if(repo.isUserManagerOnly()) {
			model.put("error_title", getMessage("main.error.title"));
			model.put("error_desc", "You do not have permission to view custom metrics.");
			return new ModelAndView("error", model);
		}
		
		if(getLicenseStateService().getLicenseOverallocationExists()) {
			setOverallocationMessage(getMessage("main.error.title"), model);
			return new ModelAndView("error", model);
		}
		
		model.put("isFreeware", "0");
		
    	// Computed once and reused by every branch below; each action branch throws
    	// InsufficientRepositoryPrivilegesException for non-administrators.
    	boolean isAdmin = repo.getIsRepositoryAdministrator();
    	model.put("adminUser", (isAdmin ? "1" : "0"));
    	
    	// First determine the action requested by the user.
    	String action = request.getParameter("action");
    	// Stored because CustomMetricsAjaxView reads it back to choose the reply format; a null or
    	// unknown action leads to the default list page.
    	model.put("action", action);
    	
    	// Determine if repository 'back' navigation can be used on this page
    	model.put("navBack", (StringUtils.hasText(request.getParameter("navBack")) ? "1" : "0"));
    	
    	// Create and edit are answered for any HTTP method, while delete, waitNameSearch, test and
    	// save require POST; a non-POST request for those four falls through to the default list
    	// page.
    	if("create".equals(action) || "edit".equals(action)) {
    		
    		if(! isAdmin) {
        		throw new InsufficientRepositoryPrivilegesException(repo, "Create/Edit Custom Metrics");
    		}

    		// The flag picks between loading an existing metric by metricId and building a blank
    		// one of the requested type.
    		processMetricConfigurationRequest(request, model, "edit".equals(action));
    		return new ModelAndView("customMetricsConfigure", "model", model);
    		
    	} else if("delete".equals(action) && isPost(request)) {
    		
    		if(! isAdmin) {
        		throw new InsufficientRepositoryPrivilegesException(repo, "Delete Custom Metrics");
    		}
    		
    		processMetricDeleteRequest(request, model, repo);
    		
    		// Return to the view
    		return new ModelAndView(ajaxView, model);
    		
    	} else if("databaseList".equals(action)) {

    		if(! isAdmin) {
        		throw new InsufficientRepositoryPrivilegesException(repo, "Test Custom Metrics");
    		}
    		
    		// getMetricType runs outside any try block here, so a missing or bad type parameter
    		// propagates out of handleRequest as IllegalArgumentException instead of becoming an
    		// err reply.
    		CustomMetricType metricType = getMetricType(request);
    		if(metricType == CustomMetricType.CUSTOM_QUERY) {
    			// Validate SQL security before testing to ensure authentication has been configured
    			SQLSecurityStatus sqlSecurityStatus = getSqlSecurityStatus(request, model);
    			// This branch turns away only statuses for which preventsAuthentication is true,
    			// whereas test and save below accept only AUTHENTICATED or
    			// AUTHENTICATION_DISABLED.
    			if(sqlSecurityStatus.preventsAuthentication()) {
    				return new ModelAndView(securityView, model);
    			}
    			processDatabaseListRequest(request, model, repo);
    		} else { // metricType == CustomMetricType.WAIT_TIME
    			processDatabaseListRequest(request, model, repo);
    		}
    		return new ModelAndView(ajaxView, model);
    		
    	} else if("waitNameSearch".equals(action) && isPost(request)) {
    		
    		if(! isAdmin) {
        		throw new InsufficientRepositoryPrivilegesException(repo, "Custom Metric Wait Name Search");
    		}
    		
    		processWaitNameSearchRequest(request, model, repo);
    		
    		// Return to the view
    		return new ModelAndView(ajaxView, model);
    		
    	} else if("test".equals(action) && isPost(request)) {
    		
    		if(! isAdmin) {
        		throw new InsufficientRepositoryPrivilegesException(repo, "Test Custom Metrics");
    		}
    		
    		CustomMetricType metricType = getMetricType(request);
    		if(metricType == CustomMetricType.CUSTOM_QUERY) {
    			// Validate SQL security before testing to ensure authentication has been configured
    			SQLSecurityStatus sqlSecurityStatus = getSqlSecurityStatus(request, model);
    			// Any other status returns the security view, so the metric is not run against any
    			// database.
    			if(sqlSecurityStatus == SQLSecurityStatus.AUTHENTICATED || sqlSecurityStatus == SQLSecurityStatus.AUTHENTICATION_DISABLED) {
    				processMetricTestRequest(request, model, repo);
    			} else {
    				return new ModelAndView(securityView, model);
    			}
    		} else { // metricType == CustomMetricType.WAIT_TIME
    			processMetricTestRequest(request, model, repo);
    		}
    		
    		// Return to the view
    		return new ModelAndView(ajaxView, model);
    		
    	} else if("save".equals(action) && isPost(request)) {
    		
    		if(! isAdmin) {
        		throw new InsufficientRepositoryPrivilegesException(repo, "Create/Edit Custom Metrics");
    		}
    		
    		CustomMetricType metricType = getMetricType(request);
    		if(metricType == CustomMetricType.CUSTOM_QUERY) {
    			// Validate SQL security before saving to prevent saving a new metric without authentication configured
    			SQLSecurityStatus sqlSecurityStatus = getSqlSecurityStatus(request, model);
    			// Same gate as the test action: nothing is saved unless the status is
    			// AUTHENTICATED or AUTHENTICATION_DISABLED.
    			if(sqlSecurityStatus == SQLSecurityStatus.AUTHENTICATED || sqlSecurityStatus == SQLSecurityStatus.AUTHENTICATION_DISABLED) {
    				processMetricSaveRequest(request, model, repo);
    			} else {
    				return new ModelAndView(securityView, model);
    			}
    		} else { // metricType == CustomMetricType.WAIT_TIME
    			processMetricSaveRequest(request, model, repo);
    		}
    		
    		// Return to the view
    		return new ModelAndView(ajaxView, model);
    		
    	} else {
	    	
	    	// Put the list of custom metric properties in the model to be displayed
	    	List<?> propertiesList = customMetricsService.getCustomDatabaseMetricProperties();
	    	// '1' when the service returns at least one entry, otherwise '0'.
	    	model.put("metricsPropsExist", (! propertiesList.isEmpty() ? "1" : "0"));
	    	model.put("metricsPropsList", propertiesList);
	    	
			return new ModelAndView("customMetricsManagement", "model", model);
    	}
	}
	
	/**
	 * Reads the numeric type parameter and maps it through CustomMetricType.fromId; any failure
	 * while parsing or mapping, e.g. type=abc, is rethrown as IllegalArgumentException naming the
	 * raw value.
	 */
	private CustomMetricType getMetricType(HttpServletRequest request) {
		String metricType = request.getParameter("type");
		if(StringUtils.isEmpty(metricType)) {
			throw new IllegalArgumentException("CustomMetricType parameter [type] not set");
		}
		try {
			return CustomMetricType.fromId(Integer.parseInt(metricType));
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid CustomMetricType parameter [" + metricType + "]");
		}
	}
	
	/**
	 * Fills the model for the configuration form with the stored metric for edit or a fresh one
	 * for create, plus the lookup lists the form offers. Exceptions are not caught here and
	 * propagate out of handleRequest.
	 */
	private void processMetricConfigurationRequest(
			HttpServletRequest request, 
			Map<String, Object> model,  
			boolean isEdit) throws Exception {
		
		CustomMetric customMetric;
		
		if(isEdit) {
			// Edit resolves the metric in two steps, id to name and then name to metric, since
			// getCustomMetric takes a name.
			String metricId = request.getParameter("metricId");
			String metricName = customMetricsService.getMetricName(metricId);
			customMetric = customMetricsService.getCustomMetric(metricName);
		} else {
			// isCreate
			customMetric = CustomMetric.getCustomMetric(getMetricType(request));
		}
		model.put("customMetric", customMetric);
		model.put("metricCategories", customMetricsService.getMetricCategories());
		model.put("databaseTypes", DatabaseType.getValidTypes());
		model.put("metricQueryTypes", CustomMetricQueryType.getTypesAvailableToUser());
		
		// Called for both metric types and given the model, although only a CUSTOM_QUERY metric
		// uses the returned status below.
		SQLSecurityStatus sqlSecurityStatus = getSqlSecurityStatus(request, model);

		// Check if this is a CUSTOM_QUERY metric and SQL authentication is disabled.  If so
		// ensure the user is informed before attempting to create/edit the metric.
		if(customMetric.getType() == CustomMetricType.CUSTOM_QUERY && sqlSecurityStatus == SQLSecurityStatus.AUTHENTICATION_DISABLED) {
			// These entries only warn; the form is still returned, and save later accepts
			// AUTHENTICATION_DISABLED.
			model.put("sqlSecurityDisabled", "1");
			model.put("sqlSecurityMessage", getMessage("sqlauth.msg.config", new Object[] {getMessage("sqlauth.msg.filePath")}));
		}
	}
	
	/**
	 * Looks up the database named by the databaseId parameter and runs a WAIT-dimension LOOKUP
	 * search for searchString; any exception becomes an err entry instead of propagating.
	 */
	private void processWaitNameSearchRequest(HttpServletRequest request, Map<String, Object> model, Repository repo) {
		try {
			MonitoredDatabase db = repo.getDatabaseById(getDatabaseId(request, "databaseId"));
			String searchString = request.getParameter("searchString");
			SearchResults searchResults = searchService.search(db, DataDimension.WAIT, searchString, SearchScope.LOOKUP);
			model.put("waitNameSearchResults", searchResults);
		} catch(Exception e) {
			model.put("err", "An error occurred searching wait names [" + e.toString() + "]");
		}
	}
	
	/**
	 * Builds the id-to-name map of repository databases that match the requested type and optional
	 * version bounds, to offer as test targets. Any exception becomes an err entry, which the AJAX
	 * view prints instead of the list.
	 */
	private void processDatabaseListRequest(HttpServletRequest request, Map<String, Object> model, Repository repo) {
		try {
			String databaseType = request.getParameter("databaseType");
			if(StringUtils.isEmpty(databaseType)) {
				throw new IllegalArgumentException("Missing or empty database type parameter in request");
			}
			DatabaseType dbType = DatabaseType.fromString(databaseType);
			// An UNKNOWN type is rejected outright rather than being used to filter the database
			// list.
			if(dbType == DatabaseType.UNKNOWN) {
				throw new IllegalArgumentException("Invalid database type [" + databaseType + "]");
			}
			
			String minVersionStr = request.getParameter("minimumVersion");
			DatabaseVersion minVersion = null;
			if(StringUtils.hasText(minVersionStr)) {
				// The raw string is stored before parsing so the empty-result message can echo it;
				// a blank or absent bound stays null and is passed as null to
				// meetsVersionRequirements.
				model.put("minVersion", minVersionStr);
				minVersion = new DatabaseVersion(dbType, minVersionStr);
			}
			
			String maxVersionStr = request.getParameter("maximumVersion");
			DatabaseVersion maxVersion = null;
			if(StringUtils.hasText(maxVersionStr)) {
				model.put("maxVersion", maxVersionStr);
				maxVersion = new DatabaseVersion(dbType, maxVersionStr);
			}
			
			// Get the list of databases of the selected type that meet the min/max version requirements
			Map<String, String> databaseMap = new HashMap<>();
			for(MonitoredDatabase database : repo.getDatabases()) {
				if(database.getDatabaseType() == dbType && database.meetsVersionRequirements(minVersion, maxVersion)) {
					databaseMap.put(database.getId().toString(), database.getName());
				}
			}
			
			// Stored only on success; the view's empty-list message reads the type from here.
			model.put("databaseType", databaseType);
			model.put("databaseMap", databaseMap);
		} catch(Exception e) {
			model.put("err", "An error occurred retrieving database to use for testing the metric [" + e.toString() + "]");
		}
	}
	
	/**
	 * Validates the test form, then runs the metric once against each requested database and
	 * stores a CustomMetricTestResults in the model. A validation failure aborts the whole test as
	 * one err entry, while a failure on a single database is recorded as that database's result
	 * and the loop continues.
	 */
	private void processMetricTestRequest(HttpServletRequest request, Map<String, Object> model, Repository repo) {
		try {
			
			CustomMetricType metricType = getMetricType(request);
			
			String metricQueryTypeId = request.getParameter("metricQueryTypeId");
			if(StringUtils.isEmpty(metricQueryTypeId)) {
				throw new IllegalArgumentException("Missing metric type parameter");
			}
			CustomMetricQueryType metricQueryType = CustomMetricQueryType.fromId(metricQueryTypeId);
			if(metricQueryType == null) {
				throw new IllegalArgumentException("Invalid metric query type [" + metricQueryTypeId + "]");
			}
			
			int queryInterval = 0;
			// Only delta query types need an interval; other types keep 0.
			if(metricQueryType.isDeltaQueryType()) {
				String queryIntervalString = request.getParameter("queryInterval");
				// The range check throws inside this try, so the catch below replaces its message:
				// queryInterval=700 and queryInterval=abc both report Invalid query interval.
				try {
					queryInterval = Integer.parseInt(queryIntervalString);
					if(queryInterval < 1 || queryInterval > 600) {
						throw new IllegalArgumentException("Query interval must be between 1 and 600 [value=" + queryIntervalString + "]");
					}
				} catch (Exception e) {
					throw new IllegalArgumentException("Invalid query interval [" + queryIntervalString + "]");
				}
			}
			
			String queryTimeoutStr = request.getParameter("queryTimeout");
			if(StringUtils.isEmpty(queryTimeoutStr)) {
				throw new IllegalArgumentException("Missing or empty metric query timeout parameter");
			}
			int queryTimeout;
			try {
				queryTimeout = Integer.parseInt(queryTimeoutStr);
			} catch (Exception e) {
				throw new IllegalArgumentException("Invalid metric query timeout [" + queryTimeoutStr + "]");
			}
			// Enforce min/max query timeout values of 5 and 60 seconds, respectively
			if (queryTimeout < 5 || queryTimeout > 60) {
				throw new IllegalArgumentException("Invalid metric query timeout [" + queryTimeoutStr + "]: Must be between 5 and 60 seconds.");
			}
			
			// Required for both metric types; a non-numeric id or any exception from fromId is
			// reported as an invalid Query Target.
			String queryTargetIdString = request.getParameter("queryTargetId");
			if (StringUtils.isEmpty(queryTargetIdString)) {
				throw new InvalidMetricPropertyException("Query Target");
			}
			MetricsQueryTarget queryTarget;
			try {
				queryTarget = MetricsQueryTarget.fromId(Integer.parseInt(queryTargetIdString));
			} catch (Exception e) {
				throw new InvalidMetricPropertyException("Query Target", queryTargetIdString);
			}
			
			String sql = null, waitName = null;
			// Exactly one of sql and waitName is filled to match the metric type; the other stays
			// null and is not passed to the service.
			if(metricType == CustomMetricType.CUSTOM_QUERY) {
				sql = request.getParameter("sql");
				if(StringUtils.isEmpty(sql)) {
					throw new IllegalArgumentException("Missing or empty metric sql parameter");
				}
			} else if(metricType == CustomMetricType.WAIT_TIME) {
				waitName = request.getParameter("waitName");
				if(StringUtils.isEmpty(waitName)) {
					throw new IllegalArgumentException("Missing or empty wait name parameter");
				}
			} else {
				throw new IllegalArgumentException("Unsupported CustomMetricType [" + metricType + "]");
			}
			
			// Thresholds are parsed leniently here: an unparsable bound makes that threshold null
			// instead of failing the test, whereas save rejects it.
			CustomMetricTestResults testResults = new CustomMetricTestResults(request.getParameter("critMin"), request.getParameter("critMax"), request.getParameter("warnMin"), request.getParameter("warnMax"));
			
			String databaseIds = request.getParameter("dbIds");
			if(StringUtils.isEmpty(databaseIds)) {
				throw new IllegalArgumentException("Missing or empty database list parameter");
			}
			
			// Ids whose lookup throws or returns null are skipped without a result row; if every
			// id is skipped, the view reports that no test results were returned.
			List<Integer> idList = ListUtils.asIntegerList(databaseIds);
			for(Integer dbId : idList) {
				
				MonitoredDatabase db = null;
				
				try {
					db = repo.getDatabaseById(dbId);
				} catch (Exception e) {
					// Unknown databases are skipped
				}
				
				if(db == null) continue;
				
				try {
					Long result;
					if(metricType == CustomMetricType.CUSTOM_QUERY) {
						// A null result is kept and later rendered as none; an exception is stored
						// against the database name instead of a value.
						result = customMetricsService.runQueryMetricTest(db, sql, queryTimeout, metricQueryType, queryInterval, queryTarget);
					} else {
						result = customMetricsService.runWaitMetricTest(db, waitName, queryTimeout, queryTarget);
					}
					testResults.addTestResult(db.getName(), result);
				} catch (Exception e) {
					testResults.addTestResult(db.getName(), e);
				}
				
			}
			
			model.put("testResults", testResults);
			
		} catch(Exception e) {
			model.put("err", "An error occurred testing the metric [" + e.toString() + "]");
		}
	}
	
	/**
	 * Resolves metricId to a name and deletes by name. CustomMetricException text is passed
	 * through as it is, other exceptions are wrapped with a generic prefix, and on success no err
	 * is set, so the view prints success.
	 */
	private void processMetricDeleteRequest(HttpServletRequest request, Map<String, Object> model, Repository repo) {
		try {
			String id = request.getParameter("metricId");
			if(StringUtils.isEmpty(id)) {
				throw new IllegalArgumentException("Metric id not provided");
			}
			String metricName = customMetricsService.getMetricName(id);
			customMetricsService.deleteMetric(metricName);
		} catch(CustomMetricException e) {
			model.put("err", e.toString());
		} catch(Exception e) {
			model.put("err", "An error occurred while deleting the metric [" + e + "]");
		}
	}
	
	/**
	 * Builds a CustomMetric from the form fields and hands it to saveMetric. Fields are checked in
	 * turn and the first bad one aborts the save with an err entry, so saveMetric is reached only
	 * when every check passes.
	 */
	private void processMetricSaveRequest(HttpServletRequest request, Map<String, Object> model, Repository repo) {
		
		try {
			
			CustomMetric customMetric;
			
			CustomMetricType metricType = getMetricType(request);
			
			// Get the metric name
			String metricName = request.getParameter("metricName");
			// An empty metricName means a new metric; otherwise the name and queryId identify the
			// metric being edited. A missing queryId makes Integer.valueOf throw
			// NumberFormatException, which is reported as an invalid query ID.
			if(StringUtils.isEmpty(metricName)) {
				customMetric = CustomMetric.getCustomMetric(metricType);
			} else {
				// Determine the query id
				String queryIdString = request.getParameter("queryId");
				Integer queryId = null;
				try {
					queryId = Integer.valueOf(queryIdString);
				} catch(NumberFormatException e) {
					throw new IllegalArgumentException("Invalid query ID [" + queryIdString + "]");
				}
				customMetric = CustomMetric.getCustomMetric(metricType, metricName, queryId);
			}
			
			// Set the database type
			String databaseTypeStr = request.getParameter("databaseType");
			DatabaseType databaseType = DatabaseType.fromString(databaseTypeStr);
			if(databaseType == DatabaseType.UNKNOWN) {
				throw new InvalidMetricPropertyException("Database Type", databaseTypeStr);
			}
			// After the type, the versions, display name, description, category and units are
			// copied from the request unchecked; enabled and percent become true only for the text
			// true in any case, so an absent parameter means false.
			customMetric.setDatabaseType(databaseType);

			// Set the minimum version
			customMetric.setMinimumVersion(request.getParameter("minVersion"));

			// Set the maximum version
			customMetric.setMaximumVersion(request.getParameter("maxVersion"));

			// Set whether or not enabled
			customMetric.setEnabled("true".equalsIgnoreCase(request.getParameter("enabled")));
			
			// Set the display name
			customMetric.setDisplayName(request.getParameter("displayName"));
			
			// Set the description
			customMetric.setDescription(request.getParameter("description"));
			
			// Set the category
			customMetric.setCategory(request.getParameter("category"));
			
			// Set the units
			customMetric.setUnits(request.getParameter("units"));
			
			// Set the percent flag
			customMetric.setPercent("true".equalsIgnoreCase(request.getParameter("percent")));
			
			// Set the warning threshold
			String minWarningStr = request.getParameter("warnMin");
			String maxWarningStr = request.getParameter("warnMax");
			// setWarningThreshold is called only when at least one bound has text, and the blank
			// side stays null, e.g. warnMin=80 with warnMax blank gives (80, null); a non-numeric
			// bound aborts the save.
			if(StringUtils.hasText(minWarningStr) || StringUtils.hasText(maxWarningStr)) {
				Long minWarning = null, maxWarning = null;
				if(StringUtils.hasText(minWarningStr)) {
					try {
						minWarning = Long.valueOf(minWarningStr);
					} catch (Exception e) {
						throw new InvalidMetricPropertyException("Warning Threshold Minimum", minWarningStr);
					}
				}
				if(StringUtils.hasText(maxWarningStr)) {
					try {
						maxWarning = Long.valueOf(maxWarningStr);
					} catch (Exception e) {
						throw new InvalidMetricPropertyException("Warning Threshold Maximum", maxWarningStr);
					}
				}
				customMetric.setWarningThreshold(minWarning, maxWarning);
			}
			
			// Set the critical threshold
			String minCriticalStr = request.getParameter("critMin");
			String maxCriticalStr = request.getParameter("critMax");
			// Same rules as the warning threshold, applied to critMin and critMax.
			if(StringUtils.hasText(minCriticalStr) || StringUtils.hasText(maxCriticalStr)) {
				Long minCritical = null, maxCritical = null;
				if(StringUtils.hasText(minCriticalStr)) {
					try {
						minCritical = Long.valueOf(minCriticalStr);
					} catch (Exception e) {
						throw new InvalidMetricPropertyException("Critical Threshold Minimum", minCriticalStr);
					}
				}
				if(StringUtils.hasText(maxCriticalStr)) {
					try {
						maxCritical = Long.valueOf(maxCriticalStr);
					} catch (Exception e) {
						throw new InvalidMetricPropertyException("Critical Threshold Maximum", maxCriticalStr);
					}
				}
				customMetric.setCriticalThreshold(minCritical, maxCritical);
			}
			
			// Set or validate the query type
			String queryTypeIdStr = request.getParameter("queryTypeId");
			// A null from fromId, meaning the id was not recognised, is reported as an invalid
			// query type.
			CustomMetricQueryType queryType = CustomMetricQueryType.fromId(queryTypeIdStr);
			if(queryType == null) {
				throw new InvalidMetricPropertyException("Custom Metric Query Type ID", queryTypeIdStr);
			}
			customMetric.setQueryType(queryType);
			
			// Set the query frequency
			String queryFrequencyStr = request.getParameter("queryFrequency");
			// Any parse failure, including an absent parameter, is reported as invalid; no range
			// is checked here, unlike the timeout below.
			try {
				customMetric.setQueryFrequency(Integer.parseInt(queryFrequencyStr));
			} catch (Exception e) {
				throw new InvalidMetricPropertyException("Query Frequency", queryFrequencyStr);
			}
			
			// Set the query timeout
			String queryTimeoutStr = request.getParameter("queryTimeout");
			int queryTimeout;
			try {
				queryTimeout = Integer.parseInt(queryTimeoutStr);
			} catch (Exception e) {
				throw new InvalidMetricPropertyException("Query Timeout", queryTimeoutStr);
			}
			// Enforce min/max query timeout values of 5 and 60 seconds, respectively
			if (queryTimeout < 5 || queryTimeout > 60) {
				throw new InvalidMetricPropertyException("Query Timeout", queryTimeoutStr);
			}
			customMetric.setQueryTimeout(queryTimeout);

			// Set the query target
			String queryTargetIdString = request.getParameter("queryTargetId");
			// Same checks as in the test action, but here the parsed target is stored on the
			// metric.
			if (StringUtils.isEmpty(queryTargetIdString)) {
				throw new InvalidMetricPropertyException("Query Target");
			}
			try {
				customMetric.setQueryTarget(MetricsQueryTarget.fromId(Integer.parseInt(queryTargetIdString)));
			} catch (Exception e) {
				throw new InvalidMetricPropertyException("Query Target", queryTargetIdString);
			}
			
			// Any type other than CUSTOM_QUERY takes a wait event name; the cast relies on
			// CustomMetric.getCustomMetric having built a CustomWaitTimeMetric for that type.
			if(metricType == CustomMetricType.CUSTOM_QUERY) {
				String sql = request.getParameter("sql");
				if(StringUtils.isEmpty(sql)) {
					throw new InvalidMetricPropertyException("SQL");
				}
				customMetric.setSql(sql);
			} else { // metricType is WAIT_TIME
				String waitName = request.getParameter("waitName");
				if(StringUtils.isEmpty(waitName)) {
					throw new InvalidMetricPropertyException("Wait Name");
				}
				((CustomWaitTimeMetric)customMetric).setWaitEventName(waitName);
			}

			// A CustomMetricException thrown here or above is reported with its own text; any
			// other exception gets a generic prefix.
			customMetricsService.saveMetric(customMetric);
			
		} catch(CustomMetricException e) {
			model.put("err", e.toString());
		} catch(Exception e) {
			model.put("err", "An error occurred while saving the metric [" + e.toString() + "]");
		}
	}
	
	/**
	 * A class that accepts test results and the database they're from, wraps that up in a {@link CustomMetricTestResult},
	 * and calculates the warning or critical alert level based on user provided thresholds
	 * 
	 * @see CustomMetricTestResult
	 * 
	 */
	private static class CustomMetricTestResults {
		
		/**
		 * Either may be null when both of its bounds were blank or one was unparsable; a null
		 * threshold never matches a value.
		 */
		private MetricThreshold criticalThreshold, warningThreshold;
		/**
		 * Kept in insertion order until getTestResults sorts it in place.
		 */
		private List<CustomMetricTestResult> results = new ArrayList<>();
		
		CustomMetricTestResults(String criticalMin, String criticalMax, String warningMin, String warningMax) {
			this.criticalThreshold = getThreshold(AlarmLevel.CRITICAL, criticalMin, criticalMax);
			this.warningThreshold = getThreshold(AlarmLevel.WARNING, warningMin, warningMax);
		}
		
		/**
		 * Returns null when either bound has text that is not a whole number, or when both are
		 * blank; otherwise a threshold with the parsed bounds, one of which may be null.
		 */
		private MetricThreshold getThreshold(AlarmLevel level, String minString, String maxString) {

			Long min = null, max = null;
			
			try {
				if(StringUtils.hasText(minString)) {
					min = Long.valueOf(minString);
				}
			} catch (Exception e) {
				return null;
			}
			
			try {
				if(StringUtils.hasText(maxString)) {
					max = Long.valueOf(maxString);
				}
			} catch (Exception e) {
				return null;
			}

			return (min == null && max == null) ? null : new MetricThreshold(level, min, max);
		}
		
		/**
		 * Critical wins over warning, and a value matching neither becomes NORMAL only when some
		 * threshold exists. Example: with both thresholds containing 150 the level is CRITICAL;
		 * with no thresholds the level stays null, and a null value is never graded.
		 */
		void addTestResult(String databaseName, Long value) {
			AlarmLevel level = null;
			if(value != null) {
				if(criticalThreshold != null && criticalThreshold.contains(value.doubleValue())) {
					level = AlarmLevel.CRITICAL;
				}
				if(level == null && warningThreshold != null && warningThreshold.contains(value.doubleValue())) {
					level = AlarmLevel.WARNING;
				}
				if(level == null && (warningThreshold != null || criticalThreshold != null)) {
					level = AlarmLevel.NORMAL;
				}
			}
			results.add(new CustomMetricTestResult(databaseName, value, level));
		}
		
		/**
		 * Error results carry no value and no level.
		 */
		void addTestResult(String databaseName, Exception error) {
			results.add(new CustomMetricTestResult(databaseName, error));
		}
		
		/**
		 * Sorts the list in place on each call, so the view sees results ordered by database name
		 * whatever the order they were tested in.
		 */
		List<CustomMetricTestResult> getTestResults() {
			Collections.sort(results);
			return results;
		}
	}
	
	/**
	 * Holds either a value with an optional alarm level or an error; isError tells which, and the
	 * renderer uses it to choose the record format.
	 */
	private static class CustomMetricTestResult implements Comparable<CustomMetricTestResult> {
		private String databaseName;
		private Long value;
		private Exception error;
		private AlarmLevel level;
		
		CustomMetricTestResult(String databaseName, Long value, AlarmLevel level) {
			this.databaseName = databaseName;
			this.value = value;
			this.level = level;
		}
		
		CustomMetricTestResult(String databaseName, Exception error) {
			this.databaseName = databaseName;
			this.error = error;
		}
		
		public String getDatabaseName() { return this.databaseName; }
		public Long getValue() { return this.value; }
		public Exception getError() { return this.error; }
		public AlarmLevel getLevel() { return this.level; }
		boolean isError() { return this.error != null; }
		
		@Override
		public int compareTo(CustomMetricTestResult o) {
			// Case-insensitive, so alpha sorts before Beta.
			return (this.databaseName.compareToIgnoreCase(o.databaseName));
		}
	}
	
	/**
	 * Plain text view rendering the responses to the AJAX actions
	 * 
	 */
	private class CustomMetricsAjaxView implements View {
    	
        /**
         * Reports the same plain-text type that render sets on the response.
         */
        public String getContentType() {
            return "text/plain";
        }
        
		@Override
		public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response)
						throws Exception {
			
			response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            
            // An err entry wins and is written as err|99 followed by the message; the action is
            // consulted only when no error was recorded, and an action with no branch here writes
            // an empty body.
            String err = (String)model.get("err");
            
            if(StringUtils.hasText(err)) {
            	out.print("err|99" + err);
            } else {
            	String action = (String)model.get("action");
            	if("databaseList".equals(action)) {
            		renderDatabaseListView(model, out);
            	} else if("test".equals(action)) {
            		renderMetricTestView(model, out);
            	} else if("save".equals(action) || "delete".equals(action)) {
            		// Save and delete carry no payload beyond the word success.
            		out.print("success");
            	} else if("waitNameSearch".equals(action)) {
            		renderWaitNameSearchView(model, out);
            	}
            }

            out.flush();
			
		}
		
		/**
		 * Writes searchResults followed by one |99name!99name pair per hit, e.g. hits a and b give
		 * searchResults|99a!99a|99b!99b, while no hits give searchResults|99null.
		 */
		private void renderWaitNameSearchView(Map<String, ?> model, PrintWriter out) {
			
			SearchResults results = (SearchResults)model.get("waitNameSearchResults");
			List<SearchResult> searchResults = results.getSearchResults();

			// Render the search results list
			out.write("searchResults");
			if(! searchResults.isEmpty()) {
				searchResults.forEach(r -> {
					out.write("|99");
					out.write(r.getName());
                    out.write("!99");
                    // The name is written again as the value
                    out.write(r.getName());
				});
			} else {
				out.write("|99");
				out.write("null");
			}
			
		}
		
		/**
		 * Writes a message reply when no databases matched, otherwise databaseList|99 followed by
		 * alternating ids and names separated by !99.
		 */
		private void renderDatabaseListView(Map<String, ?> model, PrintWriter out) {
			
			@SuppressWarnings("unchecked")
			Map<String, String> databaseMap = (Map<String, String>)model.get("databaseMap");
			
			StringBuilder builder = new StringBuilder();
			
			// Example: type T with neither version bound gives message|99No Database Instances
			// Found|99No T database instances were found.
			if(databaseMap == null || databaseMap.isEmpty()) {
				builder.append("No ").append(model.get("databaseType")).append(" database instances");
				String minVersion = (String)model.get("minVersion");
				String maxVersion = (String)model.get("maxVersion");
				if(minVersion != null && maxVersion != null) {
					builder.append(" with versons between ").append(minVersion).append(" and ").append(maxVersion);
				} else if (minVersion != null) {
					builder.append(" with versons at or above ").append(minVersion);
				} else if (maxVersion != null) {
					builder.append(" with versons at or below ").append(maxVersion);
				}
				builder.append(" were found.");
				out.print("message|99No Database Instances Found|99" + builder.toString());
			} else {
				for(Map.Entry<String, String> entry : databaseMap.entrySet()) {
					builder.append("!99").append(entry.getKey());
		            builder.append("!99").append(entry.getValue());
		        }
				// Each entry was prefixed with !99, so cutting the first one leaves
				// id!99name!99id!99name, e.g. databaseList|993!99Sales for one database with id 3.
				out.print("databaseList|99" + builder.toString().substring("!99".length()));
			}
			
		}
		
		/**
		 * Writes testResults|99 followed by one record per database in name order; when there are
		 * no results it sends the same message header as the empty database list.
		 */
		private void renderMetricTestView(Map<String, ?> model, PrintWriter out) {
			
			CustomMetricTestResults testResults = (CustomMetricTestResults)model.get("testResults");
			List<CustomMetricTestResult> results = testResults.getTestResults();
			
			StringBuilder builder = new StringBuilder();
			
			if(results.isEmpty()) {
				builder.append("No test results were returned.");
				out.print("message|99No Database Instances Found|99" + builder.toString());
			} else {
				for(CustomMetricTestResult result : results) {
					// Each record is name!99 then a kind: error!99message!99, none!99No result was
					// returned.!99, or value!99number!99 followed by a level letter N, W or C, or
					// no letter when no threshold applied.
					builder.append("!99").append(result.getDatabaseName()).append("!99");
					if(result.isError()) {
						builder.append("error").append("!99");
						Exception error = result.getError();
						if(StringUtils.hasText(error.getMessage())) {
							// CustomMetricTestException text is shown bare, other exceptions get
							// an Error: prefix, and an exception with no message falls back to its
							// toString.
							if(error instanceof CustomMetricTestException) {
								builder.append(error.getMessage());
							} else {
								builder.append("Error: " + error.getMessage());
							}
						} else {
							builder.append("Error: " + error);
						}
						builder.append("!99");
					} else {
						Long value = result.getValue();
						if(value == null) {
							builder.append("none").append("!99").append("No result was returned.").append("!99");
						} else {
							builder.append("value").append("!99").append(value).append("!99");
							String level = "";
							AlarmLevel alarmLevel = result.getLevel();
							if(alarmLevel == AlarmLevel.NORMAL) {
								level = "N";
							} else if(alarmLevel == AlarmLevel.WARNING) {
								level = "W";
							} else if(alarmLevel == AlarmLevel.CRITICAL) {
								level = "C";
							}
							builder.append(level);
						}
					}
				}
				// Example: A valued 5 at NORMAL, then B failing with a plain exception whose
				// message is Timeout, builds !99A!99value!995!99N!99B!99error!99Error: Timeout!99,
				// and the cut drops the leading !99.
				out.print("testResults|99" + builder.toString().substring("!99".length()));
			}
			
		}
	}

}
