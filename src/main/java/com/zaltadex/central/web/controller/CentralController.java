/*
 * Serves the central page's requests. Each call first passes a repository-access check and a
 * license-overallocation check, then dispatches on the "action" parameter to save a refresh
 * interval, fetch or cancel a polled batch of remote repository results, search databases, or
 * render the main view. Results and cancel both feed doContentCentral, which sorts each remote
 * result into pending, active or inactive, sums active summaries into one totals row, collects
 * per-database search rows and fills the shared model map for the "central/content" view. The
 * instance field CumulativeStart is read and written across requests to time a whole poll cycle
 * for logging.
 */
package com.zaltadex.central.web.controller;

import com.zaltadex.central.CentralException;
import com.zaltadex.central.RemoteRepository;
import com.zaltadex.central.RemoteResultsRepository;
import com.zaltadex.central.RemoteResultsSearch;
import com.zaltadex.central.util.DatabaseDetailScore;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.webservice.model.DatabaseSummaries;
import com.zaltadex.iwc.webservice.model.DatabaseSummary;
import com.zaltadex.iwc.webservice.model.RepositorySummary;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;
import org.springframework.web.util.HtmlUtils;

/**
 * Extends AbstractCentralController, which supplies the logger, centralService, the logged-in user
 * helpers and handleException used below.
 */
public class CentralController extends AbstractCentralController implements CentralControllerConstants {

	/**
	 * Number of client poll retries during which a new-request result still counts as pending.
	 * From retryCount 5 on, such a result is classified by its success flag instead.
	 */
	private static final int RETRY_COUNT_LIMIT = 5;

    /**
     * Start of the current poll cycle in epoch milliseconds; zero means it has not been set yet.
     * It is shared by every request this instance handles and feeds only log messages.
     */
    long CumulativeStart = 0;



	@Override
	protected ModelAndView doHandleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		long time = System.currentTimeMillis();
		response.setCharacterEncoding("UTF-8");
		String action = request.getParameter("action");
		String pollId = request.getParameter("pollId");
		String refresh = request.getParameter("refresh");

		logger.trace("action= {} and pollId = {} and refresh = {}", action,pollId,refresh);

        // The timer restarts on the first request, on any request without an action (a fresh page
        // load) and on a results request with refresh=true. Other requests measure against the
        // earlier start. A restart happens only while trace or info logging is enabled.
        if(logger.isTraceEnabled()||logger.isInfoEnabled()) {
			if(CumulativeStart== 0||action==null||((action.equals("results") && ("true".equals(refresh))))) {
				CumulativeStart = System.currentTimeMillis();
				logger.trace("CumulativeStart value = {}", CumulativeStart);

			}
        }
		// The model map is obtained before the checks so that the error views and the dispatched
		// handlers all use the same map.
		Map<String, Object> modelMap = getModelMap(request, response);

		// A repository access failure here is logged and the error view is returned.
		try {
			// User-manager-only accounts are refused with the error view before any action runs.
			if (getRepository().isUserManagerOnly()) {
				modelMap.put("error_title", getMessage("main.error.title"));
				modelMap.put("error_desc", "You do not have permission to view central.");
				return new ModelAndView("error", modelMap);
			}
		} catch (RepositoryNotAccessibleException | RepositoryAccessException e) {
			logger.error("Unable to authenticate. Repository not accessible.", e);
			modelMap.put("error_title", getMessage("main.error.title"));
			modelMap.put("error_desc", "You do not have permission to view central.");
			return new ModelAndView("error", modelMap);
		}

		// License overallocation blocks every action, including the refresh-interval save, once
		// the permission check has passed.
		if (getLicenseStateService().getLicenseOverallocationExists()) {
			setOverallocationMessage(getMessage("main.error.title"), modelMap);
			return new ModelAndView("error", modelMap);
		}

		// Results and cancel need a non-empty pollId, and search needs a POST. A request that
		// fails those conditions, or that has an unknown action, falls through to the main view.
		if ("refreshInterval".equals(action)) {
			return doRefreshIntervalSaveCentral(request);
		} else if ("results".equals(action) && StringUtils.isNotEmpty(pollId)) {
			ModelAndView mav = doResultsCentral(request, modelMap);
            // The info-level total is measured from CumulativeStart, so it spans every poll since
            // the last restart, not just this request.
            if(logger.isTraceEnabled() || logger.isInfoEnabled()) {
				logger.trace("CumulativeStart value for poll id {} = {}", pollId, CumulativeStart);
				logger.trace("Time to fetch the final central result for poll id {} : {} ms", pollId, (System.currentTimeMillis() - time));
				logger.info("Total time taken to get data from all DPA servers is {} milliseconds", (System.currentTimeMillis()-CumulativeStart));
			}
            return mav;
		} else if ("cancel".equals(action) && StringUtils.isNotEmpty(pollId)) {
			ModelAndView mav = doCancelCentral(request, pollId, modelMap);
            if(logger.isTraceEnabled()) {
				logger.trace("Time to get cancel the central request for poll id {}: {} ms", pollId, (System.currentTimeMillis() - time));
				logger.trace("Total Time to get cancel the central request for poll id {} : {} ms", pollId, (System.currentTimeMillis() - CumulativeStart));
			}
            return mav;
		} else if ("search".equals(action) && isPost(request)) {
			ModelAndView mav = doSearch(request, modelMap);
            if(logger.isTraceEnabled()) {
				logger.trace("Time to get search data for poll id {}: {} ms", pollId, (System.currentTimeMillis() - time));
				logger.trace("Total Time to get search data: for poll id {} is {} ms", pollId, (System.currentTimeMillis() - CumulativeStart));
			}
            return mav;
		} else {
			ModelAndView mav = new ModelAndView(CENTRAL_MAIN_VIEW, "model", modelMap);
            if(logger.isTraceEnabled()) {
				logger.trace("Time to load initial central data for poll id {}: {} ms", pollId, (System.currentTimeMillis() - time));
				logger.trace("Total Time to get initial central data for poll id {}: {} ms", pollId, (System.currentTimeMillis() - CumulativeStart));
			}
            return mav;
		}


	}

	@Override
	protected boolean isAjaxCall(HttpServletRequest req) {
		// A request counts as AJAX when it carries any non-empty action, or when its lower-cased
		// URI contains the search URL. A plain load of the main page returns false.
		if (StringUtils.isNotEmpty(req.getParameter("action"))) {
			return true;
		} else if (req.getRequestURI().toLowerCase().contains(CENTRAL_SEARCH_URL)) {
			return true;
		}
		return false;
	}

	/**
	 * Persist the refresh interval.
	 * 
	 * @param request - the http request
	 * @return the modelAndView
	 */
	private ModelAndView doRefreshIntervalSaveCentral(HttpServletRequest request) {
		long time = System.currentTimeMillis();
		Map<String, Object> modelMap = new HashMap<>();
		String username = getLoggedInUsername(request);
		String refreshVal = request.getParameter("refreshVal");
		logger.trace("doRefreshIntervalSaveCentral starting: {} {}", username, refreshVal);
		// A failed save is only logged, and the JSON response below is built the same way in both
		// cases.
		try {
			centralService.saveRefreshInterval(username, refreshVal);
		} catch (Exception e) {
			logger.warn("Error doRefreshIntervalSaveCentral job results. {}", e);
		}

		// The JSON view serializes a model with one key, savedRefreshInterval, holding the empty
		// map created above.
		ModelAndView modelAndView = new ModelAndView(new MappingJackson2JsonView(), "savedRefreshInterval", modelMap);
		long currentTime = System.currentTimeMillis();
		logger.info("doRefreshIntervalSaveCentral ended: {} {} {}", (currentTime-time), username, refreshVal);
		return modelAndView;
	}

	/**
	 * Fetch central results data and return back to the interface.
	 * 
	 * @param request - the http request
	 * @param modelMap - the model map
	 * @return the ModelAndView
	 */
	private ModelAndView doResultsCentral(HttpServletRequest request, Map<String, Object> modelMap) {
		long time1 = System.currentTimeMillis();
		List<RemoteResultsRepository> remoteResultsRepositoryList = null;
		boolean update = false;
		String username = getLoggedInUsername(request);
		String password = getLoggedInPassword(request);
		String updateCacheStr = request.getParameter("updateCache");
		String retryCountStr = request.getParameter("retryCount");
		int retryCount = 0;
		// A missing or non-numeric retryCount leaves 0, and a negative one is clamped to 0. For
		// example, "-3" and "abc" both give 0, and "2" gives 2.
		try {
			retryCount = Integer.parseInt(retryCountStr);
			if (retryCount < 0) {
				retryCount = 0;
			}
		} catch (Exception e) {
			logger.warn("doResultsCentral issue: {}", e);
		}

		logger.trace("doResultsCentral starting: {} {} {} {}", time1, username, updateCacheStr, retryCount);
		try {
			// The cache is checked only when updateCache is "true". In that case update carries
			// doCacheTimedOut's answer into the fetch; otherwise it stays false.
			if ("true".equals(updateCacheStr)) {
				update = centralService.doCacheTimedOut(username, password);
			}
			remoteResultsRepositoryList = centralService.getRemoteRepositoriesData(username, password, update);
		} catch (Exception ex) {
			logger.warn("doResultsCentral failed fetching remote repositories job results. {}", ex);
		}
		long time2 = System.currentTimeMillis();
		logger.trace("doResultsCentral ending : {} {} {}==?{} {} {}", time2, username, updateCacheStr, update, retryCount, (time2 - time1));
        if(logger.isTraceEnabled()) {
			ZonedDateTime endTime = ZonedDateTime.now();
			logger.trace("doResultsCentral- computation time : took {} milliseconds.", (endTime.toInstant().toEpochMilli() - time1));
		}

		long time3 = System.currentTimeMillis();
		logger.trace("doContentCentral starting : {} {} {}==?{} {}", time3, username, updateCacheStr, update, retryCount);
		ModelAndView modelAndView = doContentCentral(request, remoteResultsRepositoryList, modelMap, retryCount);
		long time4 = System.currentTimeMillis();
		logger.trace("doContentCentral ended : {} {} {}==?{} {} {}", time4, username, updateCacheStr, update, retryCount, (time4 - time3));

		logger.info("doResultsCentral ended : {} {} {}==?{} {}", time2, username, updateCacheStr, update, retryCount);
		return modelAndView;
	}

	/**
	 * Cancel the remote repositories job for the poll id.
	 * 
	 * @param request - the http request
	 * @param pollId - the poll id
	 * @param modelMap - the model map
	 * @return the ModelAndView
	 */
	private ModelAndView doCancelCentral(HttpServletRequest request, String pollId, Map<String, Object> modelMap) {
		// Dispatch has already ensured pollId is non-empty before it is parsed here.
		Integer id = Integer.valueOf(pollId);
		List<RemoteResultsRepository> remoteResultsRepositoryList = null;

		try {
			remoteResultsRepositoryList = centralService.cancelRemoteRepositoriesJob(id);
		} catch (Exception ex) {
			logger.error("Error cancelling web service requests.", ex);
		}

		// A retry count of -1 is below the limit, so any result still flagged as a new request
		// after cancelling is counted as pending.
		return doContentCentral(request, remoteResultsRepositoryList, modelMap, -1);

	}

	/**
	 * Each result goes to at most one of three groups: pending (only counted), active or inactive.
	 * Active results add to the totals and to the set of database types. Any exception in the body
	 * is handed to handleException, and the content view is still returned with whatever the model
	 * holds by then.
	 */
	private ModelAndView doContentCentral(HttpServletRequest request, List<RemoteResultsRepository> remoteResultsRepositoryList, Map<String, Object> modelMap, int retryCount) {
		long time = System.currentTimeMillis();
		Set<DatabaseType> dbTypes = new HashSet<>();
		RepositorySummary totals = new RepositorySummary();
		try {
			String username =  getLoggedInUsername(request);
			List<RemoteResultsRepository> activeRepositories = new ArrayList<>();
			List<RemoteResultsRepository> inactiveRepositories = new ArrayList<>();
			List<RemoteResultsSearch> remoteResultsSearches = new ArrayList<>();
			RemoteResultsRepository remoteResultsRepository;
			int newReqCount = 0;
			// Starts at the current time and is lowered to the earliest response time among
			// successful results that have a summary. With none, the view shows the current time.
			long oldestRefreshTimeStamp = System.currentTimeMillis();

			// Process each remote result
			for (int i = 0; i < remoteResultsRepositoryList.size(); i++) {
				remoteResultsRepository = remoteResultsRepositoryList.get(i);

				// The order of the branches decides the group. With retryCount 5 or more, a new
				// request is no longer pending and moves to the success or error branches. A
				// failed result that displayError rejects is left out of every list.
				if (remoteResultsRepository.isNewReq() && retryCount < RETRY_COUNT_LIMIT) {
					newReqCount++;

					RemoteRepository remoteRepository = remoteResultsRepository.getRemoteRepository();
					logger.trace("doContentCentral NEW_REQUEST submitted for repo {} {} {}", username, remoteRepository.getServer(), remoteRepository.getPort()); 

				} else if (remoteResultsRepository.getSuccess()) {
					activeRepositories.add(remoteResultsRepository);
					updateTotals(totals, remoteResultsRepository);
					updateDatabaseTypes(dbTypes, remoteResultsRepository);
				} else if (displayError(modelMap, remoteResultsRepository)) {
					inactiveRepositories.add(remoteResultsRepository);
				}

				// This block runs whichever branch above was taken, so a successful result still
				// flagged as a new request also contributes its database rows and its response
				// time.
				if (remoteResultsRepository.getSuccess() && remoteResultsRepository.getRepositorySummary() != null) {
					long responseReceivedTime = remoteResultsRepository.getRepositorySummary().getResponseReceivedTime();
					if (oldestRefreshTimeStamp > responseReceivedTime) {
						oldestRefreshTimeStamp = responseReceivedTime;
					}
					DatabaseSummaries databaseSummaries = remoteResultsRepository.getRepositorySummary().getDatabaseSummaries();

					if (databaseSummaries != null) {
						boolean repositoryAlertsCompatible = databaseSummaries.getAlertsCompatibility();			
						// Builds one search row per database summary. Each row carries its
						// repository's alerts-compatibility flag and gets its domain from
						// addDomain before it is listed.
						for (DatabaseSummary databaseSummary : databaseSummaries.getDatabaseSummaries()) {
							RemoteResultsSearch rrs = new RemoteResultsSearch(remoteResultsRepository.getRemoteRepository(), true, databaseSummary, repositoryAlertsCompatible);
							centralService.addDomain(rrs, remoteResultsRepository.getRemoteRepository());
							remoteResultsSearches.add(rrs);
						}
					}
				}
			}

			// A non-admin with no active or pending repository is sent a JSON redirect to the logout page
			// with nouser=true instead of content. Admins still get the page.
			if (activeRepositories.isEmpty() && newReqCount == 0 && !isAdminUser()) {
				Map<String, String> map = new HashMap<>();
				map.put("status", "error");
				map.put("page", CENTRAL_LOGOUT_URL + "?nouser=true");
				return new ModelAndView(new MappingJackson2JsonView(), map);
			}

			// Clear out the last exception
			request.getSession().removeAttribute("SPRING_SECURITY_LAST_EXCEPTION");

			// Rows are limited to the configured detail count only when there are more. The
			// detailCount key is therefore present in the model only when the list exceeded the
			// limit, for example 120 rows against a count of 100.
			if (remoteResultsSearches.size() > centralService.getDetailCount()) {
				DatabaseDetailScore.sortAndLimit(remoteResultsSearches, centralService.getDetailCount());
				modelMap.put("detailCount", centralService.getDetailCount());
			}
			centralService.addDbTypeSort(remoteResultsSearches);
			modelMap.put("activeResults", activeRepositories);
			modelMap.put("inactiveResults", inactiveRepositories);
			modelMap.put("pendingCount", newReqCount);
			modelMap.put("earliestTimeStamp", new Date(oldestRefreshTimeStamp));
			// The totals are wrapped in a RemoteResultsRepository with a null remote repository
			// and a success flag of true.
			modelMap.put("totals", new RemoteResultsRepository(null, true, totals));
			modelMap.put("searchType", "BAD");
			modelMap.put("searchResults", remoteResultsSearches);
			modelMap.put("detailEnabled", centralService.hasDetailAlarmLevel());
			modelMap.put("dbTypes", dbTypes);

			// Each flag is true when any active repository reported a positive total for that
			// type, as collected by updateDatabaseTypes.
			modelMap.put("dbOracle",     dbTypes.contains(DatabaseType.ORACLE));
			modelMap.put("dbSqlServer",  dbTypes.contains(DatabaseType.SQLSERVER));
			modelMap.put("dbAzure",      dbTypes.contains(DatabaseType.AZURESQLDB));
			modelMap.put("dbSybase",     dbTypes.contains(DatabaseType.SYBASE));
			modelMap.put("dbDb2",        dbTypes.contains(DatabaseType.DB2));
			modelMap.put("dbMySql",      dbTypes.contains(DatabaseType.MYSQL));
			modelMap.put("dbAzureSMI",   dbTypes.contains(DatabaseType.AZURESQLMI));
			modelMap.put("dbPostgreSQL", dbTypes.contains(DatabaseType.POSTGRESQL));

		} catch(Exception e) {
			handleException(e, modelMap);
		}

        if(logger.isTraceEnabled()) {
			ZonedDateTime endTime = ZonedDateTime.now();
			logger.trace("doContentCentral- computation time : took {} milliseconds.", (endTime.toInstant().toEpochMilli() - time));
		}

		return new ModelAndView("central/content", "model", modelMap);

	}

	/**
	 * Validates the term, searches all repositories by term and database type, and renders
	 * "central/search". Input errors instead return a JSON map with a single "error" key. A
	 * CentralException from the search is passed to handleException, and the search view is still
	 * rendered.
	 */
	private ModelAndView doSearch(HttpServletRequest request, Map<String, Object> modelMap) throws UnsupportedEncodingException {
		ModelAndView mv;
		String term = request.getParameter("term");
		String dbType = request.getParameter("dbType");

		// Either a term or a database type is enough; the request is rejected here only when both
		// are empty.
		if (StringUtils.isEmpty(term) && StringUtils.isEmpty(dbType)) {
			Map<String, String> errorMap = new HashMap<>();
			errorMap.put("error", "Error, no search term provided.");
			mv = new ModelAndView(new MappingJackson2JsonView(), errorMap);
		} else if (invalidSearchTerm(term)) {
			Map<String, String> errorMap = new HashMap<>();
			errorMap.put("error", "Error, search term contains invalid characters.");
			mv = new ModelAndView(new MappingJackson2JsonView(), errorMap);
		} else {

			try {
				List<RemoteResultsSearch> searchResults;
				String username = getLoggedInUsername(request);
				String password = getLoggedInPassword(request);

				// The raw type parameter is normalised through DatabaseType and passed on to the
				// service as its string form.
				DatabaseType databaseType = DatabaseType.fromString(dbType);

				searchResults = centralService.searchForDatabaseAll(username, password, term, databaseType.toString());

				// Same limit as in doContentCentral: detailCount is put in the model only when the
				// rows were more than the limit.
				if (searchResults.size() > centralService.getDetailCount()) {
					DatabaseDetailScore.sortAndLimit(searchResults, centralService.getDetailCount());
					modelMap.put("detailCount", centralService.getDetailCount());
				}

				// The model gets the decoded term, so "sales%20db" is stored as "sales db".
				modelMap.put("searchTerm", decodeString(term));
				modelMap.put("searchResults", searchResults);
			} catch (CentralException ex) {
				handleException(ex, modelMap);
			}

			mv = new ModelAndView("central/search", "model", modelMap);
		}
		return mv;
	}

	private boolean displayError(Map<String, Object> modelMap, RemoteResultsRepository remoteResultsRepository) {
		// Admins, and every user when showAllErrors is set, see all failed repositories. Otherwise
		// only a failure with error code 101 is listed.
		if (isAdminUser() || centralService.getShowAllErrors()) {
			return true;
		} else {
			// Not an admin and not showing all errors
			if (remoteResultsRepository.getErrorCode() != null) {
				if (101 == remoteResultsRepository.getErrorCode()) {
						return true;
				}
			}
		}

		return false;
	}

	private void updateTotals(RepositorySummary total, RemoteResultsRepository item) {
		// Adds one repository summary into the running totals field by field, treating a null on
		// either side as 0. A repository without a summary adds nothing.
		RepositorySummary vals = item.getRepositorySummary();
		if (vals != null) {
			total.setDatabases(sum(total.getDatabases(), vals.getDatabases()));
			total.setRunning(sum(total.getRunning(), vals.getRunning()));
			total.setWaitTime(sum(total.getWaitTime(), vals.getWaitTime()));

			/**
			 * The sum for wait time must handle older data that only included a single wait time count,
			 * which is added to the critical count.
			 */
			if (item.isLegacyWaitTimeCount()) {
				total.setWaitTimeCriticalCount(sum(total.getWaitTimeCriticalCount(), vals.getWaitTime()));
			} else {
				total.setWaitTimeCriticalCount(sum(total.getWaitTimeCriticalCount(), vals.getWaitTimeCriticalCount()));
				total.setWaitTimeWarningCount(sum(total.getWaitTimeWarningCount(), vals.getWaitTimeWarningCount()));
				// This flag is not summed: the totals take the value from the last non-legacy
				// repository processed.
				total.setUsingAnomalyDetection(vals.isUsingAnomalyDetection());
			}
			/**
			 * The sum for tuning advice count must handle older data that only included the query warning and critical counts.
			 */
			if (item.isTuningAdviceAvailable()) {
				total.setTuningWarningCount(sum(total.getTuningWarningCount(), vals.getTuningWarningCount()));
				total.setTuningCriticalCount(sum(total.getTuningCriticalCount(), vals.getTuningCriticalCount()));
			} else {
				total.setTuningWarningCount(sum(total.getTuningWarningCount(), vals.getQueryWarningCount()));
				total.setTuningCriticalCount(sum(total.getTuningCriticalCount(), vals.getQueryCriticalCount()));
			}
			total.setCpuWarningCount(sum(total.getCpuWarningCount(), vals.getCpuWarningCount()));
			total.setCpuCriticalCount(sum(total.getCpuCriticalCount(), vals.getCpuCriticalCount()));
			total.setMemWarningCount(sum(total.getMemWarningCount(), vals.getMemWarningCount()));
			total.setMemCriticalCount(sum(total.getMemCriticalCount(), vals.getMemCriticalCount()));
			total.setDiskWarningCount(sum(total.getDiskWarningCount(), vals.getDiskWarningCount()));
			total.setDiskCriticalCount(sum(total.getDiskCriticalCount(), vals.getDiskCriticalCount()));
			total.setSessWarningCount(sum(total.getSessWarningCount(), vals.getSessWarningCount()));
			total.setSessCriticalCount(sum(total.getSessCriticalCount(), vals.getSessCriticalCount()));
			total.setNetWarningCount(sum(total.getNetWarningCount(), vals.getNetWarningCount()));
			total.setNetCriticalCount(sum(total.getNetCriticalCount(), vals.getNetCriticalCount()));

			total.setOracleActive(sum(total.getOracleActive(), vals.getOracleActive()));
			total.setOracleTotal(sum(total.getOracleTotal(), vals.getOracleTotal()));
			total.setSqlServerActive(sum(total.getSqlServerActive(), vals.getSqlServerActive()));
			total.setSqlServerTotal(sum(total.getSqlServerTotal(), vals.getSqlServerTotal()));
			total.setAzureSqlDbActive(sum(total.getAzureSqlDbActive(), vals.getAzureSqlDbActive()));
			total.setAzureSqlDbTotal(sum(total.getAzureSqlDbTotal(), vals.getAzureSqlDbTotal()));
			total.setAzureSqlMIActive(sum(total.getAzureSqlMIActive(), vals.getAzureSqlMIActive()));
			total.setAzureSqlMITotal(sum(total.getAzureSqlMITotal(), vals.getAzureSqlMITotal()));
			total.setSybaseActive(sum(total.getSybaseActive(), vals.getSybaseActive()));
			total.setSybaseTotal(sum(total.getSybaseTotal(), vals.getSybaseTotal()));
			total.setDb2Active(sum(total.getDb2Active(), vals.getDb2Active()));
			total.setDb2Total(sum(total.getDb2Total(), vals.getDb2Total()));
			total.setMySqlActive(sum(total.getMySqlActive(), vals.getMySqlActive()));
			total.setMySqlTotal(sum(total.getMySqlTotal(), vals.getMySqlTotal()));
			total.setPostgreSqlActive(sum(total.getPostgreSqlActive(), vals.getPostgreSqlActive()));
			total.setPostgreSqlTotal(sum(total.getPostgreSqlTotal(), vals.getPostgreSqlTotal()));

			// Alerts are summed through whichever sum overload matches their type, like the counts
			// above.
			total.setAlerts(sum(total.getAlerts(), vals.getAlerts()));
		}
	}

	private Integer sum(Integer i1, Integer i2) {
		// Addition that tolerates nulls: sum(null, 4) gives 4 and sum(null, null) gives 0, so the
		// result is never null.
		if (i1 == null) {
			i1 = 0;
		}
		if (i2 == null) {
			i2 = 0;
		}
		return i1 + i2;
	}

	private int[] sum(int[] arr1, int[] arr2) {
		// Adds arr2 into arr1 element by element, in place, and returns arr1. arr2 must be at
		// least as long as arr1, and any extra entries in a longer arr2 are ignored. For example,
		// {1,2} and {3,4} leave arr1 as {4,6}.
		for (int index =0; index < arr1.length; index++) {
			arr1[index] += arr2[index];
		}
		return arr1;
	}

	private void updateDatabaseTypes(Set<DatabaseType> databaseTypes, RemoteResultsRepository item) {
		// Adds each database type whose total in this repository's summary is above zero. Because
		// the target is a set, a type seen in several repositories appears once.
		RepositorySummary vals = item.getRepositorySummary();

		if (vals != null) {
			getDbTypeIfPresent(vals::getOracleTotal,     DatabaseType.ORACLE    ).ifPresent(databaseTypes::add);
			getDbTypeIfPresent(vals::getSqlServerTotal,  DatabaseType.SQLSERVER ).ifPresent(databaseTypes::add);
			getDbTypeIfPresent(vals::getAzureSqlDbTotal, DatabaseType.AZURESQLDB).ifPresent(databaseTypes::add);
			getDbTypeIfPresent(vals::getAzureSqlMITotal, DatabaseType.AZURESQLMI).ifPresent(databaseTypes::add);
			getDbTypeIfPresent(vals::getSybaseTotal,     DatabaseType.SYBASE    ).ifPresent(databaseTypes::add);
			getDbTypeIfPresent(vals::getDb2Total,        DatabaseType.DB2       ).ifPresent(databaseTypes::add);
			getDbTypeIfPresent(vals::getMySqlTotal,      DatabaseType.MYSQL     ).ifPresent(databaseTypes::add);
			getDbTypeIfPresent(vals::getPostgreSqlTotal, DatabaseType.POSTGRESQL).ifPresent(databaseTypes::add);
		}

	}

	private Optional<DatabaseType> getDbTypeIfPresent(Supplier<Integer> dbTGetter, DatabaseType databaseType) {
		// The getter is called twice, so it must return the same value each time. A null or 0
		// yields empty, and 3 yields the given type.
		return dbTGetter.get() != null && dbTGetter.get() > 0 ? Optional.of(databaseType) : Optional.empty();
	}

	private boolean invalidSearchTerm(String term) {

		// Decodes the term with the same routine doSearch uses for the model value, so the check
		// applies to exactly the text that is stored.
		try {
			String searchTerm = decodeString(term);
			// Angle brackets are checked after decoding, so both "%3C" and "&lt;" are caught as
			// "<". A term that cannot be decoded is also treated as invalid.
			if (searchTerm.contains("<")||searchTerm.contains(">")) {
				return true;
			}
		} catch (Exception e) {
			logger.error("Error decoding search string: {}", term, e);
			return true;
		}
		return false;
	}

	private String decodeString(String searchTerm) throws UnsupportedEncodingException {
		// URL-decodes as UTF-8 first, then unescapes HTML entities, so "%26lt%3B" becomes "&lt;"
		// and then "<". URL decoding also turns "+" into a space.
		return HtmlUtils.htmlUnescape(URLDecoder.decode(searchTerm, "UTF-8"));
	}

}
