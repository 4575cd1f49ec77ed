/*
 * Builds the model for comparing the historical execution plans of one SQL statement. For a
 * logged-in user, handleRequest loads the database by db_id from the repository. It then gets the
 * plan samples and SQL properties for the sql hash from the two injected services and builds
 * ExplainPlanProperties from the formatted SQL text. With at least one plan it renders
 * "comparePlans" with two plan indexes preselected. With no plans, or on repository, permission or
 * other failures, it renders "error" with error_title and error_desc.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.explainplans.ExplainPlanProperties;
import com.zaltadex.iwc.explainplans.ExplainPlanUtils;
import com.zaltadex.iwc.explainplans.domain.HistoricalPlanSample;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InvalidRepositoryCredentialsException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.services.ExplainPlanService;
import com.zaltadex.iwc.services.SqlStatementService;
import com.zaltadex.iwc.sqlstatement.SQLProperties;
import com.zaltadex.iwc.user.IgniteUserDetails;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public class ComparePlansController extends AbstractRepoController {

	private ExplainPlanService explainPlanService;
	private SqlStatementService sqlStmtService;
	
	public void setSqlStatementService(SqlStatementService service) {
		this.sqlStmtService = service;
	}
	
	public void setExplainPlanService(ExplainPlanService explainPlanService) {
		this.explainPlanService = explainPlanService;
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Integer databaseId = getDatabaseId(request, "db_id");
		String repoId = request.getParameter("repo_id");
		String sqlHash = request.getParameter("sql");
		String chartSize = request.getParameter("cs");
		logger.debug("DatabaseId {}", databaseId);
		logger.debug("SQL hash: {}", sqlHash);

		try {
			// A missing or non-numeric cs makes parseInt throw, which is ignored, so the chart
			// size stored in the user session stays as it was.
			getUserSession(request).setChartSize(Integer.parseInt(chartSize));
		} catch (Exception e) {
			// do nothing
		}

		IgniteUserDetails iud = getIgniteUserDetails();
		if (iud != null) {
			Map<String, Object> modelMap = getModelMap(request, response);
			modelMap.put("user", iud.getUsername());
			HistoricalPlanSample[] histPlans = null;
			SQLProperties sqlProps = null;
			try {
				Repository repo = getRepository();
				modelMap.put("repo", repo);
				MonitoredDatabase dbi = repo.getDatabaseById(databaseId);

				modelMap.put("repo_id", repoId);
				modelMap.put("db", dbi);
				// Display name is the database name followed by its type in parentheses.
				modelMap.put("dbName", dbi.getName() + "(" + dbi.getDatabaseType().toString() + ")");

				// Get plan locator info
				histPlans = this.explainPlanService.getHistoricalPlanSamples(dbi, sqlHash);
				modelMap.put("historicalExplainPlans",histPlans);
				
				sqlProps = this.sqlStmtService.getSQLProperties(dbi, sqlHash);
				modelMap.put("sqlProps", sqlProps);
				modelMap.put("sqlHash", sqlHash);
				// Passed to the view as the string "1" when the stored SQL text is truncated, else
				// "0".
				String isTruncated = "0";
				if (sqlProps.getSQLText().isTruncated()) {
					isTruncated = "1";
				}
				modelMap.put("isTruncated", isTruncated);
				String changedSQL = sqlProps.getSQLText()
						.getFormattedText();

				ExplainPlanProperties epp = new ExplainPlanProperties(
						dbi, sqlHash,
						changedSQL, false);
				modelMap.put("explainPlanProps", epp);
				modelMap.put("invalidPlanUserCharacters", ExplainPlanUtils.getInvalidOracleExplainPlanUserCharacters());
				modelMap.put("printableInvalidPlanUserCharacters", ExplainPlanUtils.getPrintableInvalidOracleExplainPlanUserCharacters());

				if (histPlans.length > 0) {
		        	modelMap.put("userDatabaseUsage", getUserDatabaseUsage(dbi));
		        	// Schema and database names come from the first sample only; nulls become
		        	// empty strings so the view always gets strings.
		        	String lastPlanUser = histPlans[0].getPlanSchemaName();
		        	String lastPlanDatabase = histPlans[0].getPlanDatabaseName();
		        	modelMap.put("lastPlanUser", lastPlanUser != null ? lastPlanUser : "");
		        	modelMap.put("lastPlanDatabase", lastPlanDatabase != null ? lastPlanDatabase : "");
		        	// Side A is always plan 0. Side B is plan 1 when there are two or more plans,
		        	// else also plan 0, so a single plan is compared with itself. Example: three
		        	// plans give A=0, B=1; one plan gives A=0, B=0.
		        	modelMap.put("compareAPlanIndex", "0");
		        	if (histPlans.length > 1) {
		        		modelMap.put("compareBPlanIndex", "1");
		        	}
		        	else {
		        		modelMap.put("compareBPlanIndex", "0");
		        	}
					return new ModelAndView("comparePlans", "model", modelMap);
				} else {
					String logMsg = "There are no Historical Plans to compare for the sql: " + sqlHash;
					logger.warn(logMsg);
					modelMap.put("error_title", getMessage("database.error.title"));
		            modelMap.put("error_desc", logMsg);

		            return new ModelAndView("error", modelMap);
				}
			} catch (RepositoryAccessException rae) {
				String rpex = rae.getMessage();
				logger.error(rpex);
				modelMap.put("error_title", getMessage("database.error.title"));
				modelMap.put("error_desc", rpex);
				// InvalidRepositoryCredentialsException is a kind of RepositoryAccessException.
				// Its error_desc is overwritten with the same message plus help text.
				if(rae instanceof InvalidRepositoryCredentialsException) {
					modelMap.put("error_desc", rpex + " " + getMessage("error.xi.wrong.credentials.help"));
				}
				return new ModelAndView("error", modelMap);
			} catch (IgniteSecurityException is) {
				// permission denied
				String logMsg = getMessage("err.permission");
				logger.error(logMsg);
				modelMap.put("error_title", getMessage("database.error.title"));
				modelMap.put("error_desc", logMsg);
				return new ModelAndView("error", modelMap);
			} catch (Exception e) {
				// Any other failure puts its toString into error_desc, and its cause, if any, into
				// error_desc2.
				String logMsg = getMessage("err.historical.plan", new String[] {e.toString()});
				String errDescription2 = "";
				if (e.getCause() != null) {
					errDescription2 = getMessage("err.caused.by", new String[] {e.getCause().toString()});
				}
				logger.error("{} {}", logMsg, errDescription2);
				modelMap.put("error_title", getMessage("database.error.title"));
				modelMap.put("error_desc", logMsg.trim());
				modelMap.put("error_desc2", errDescription2.trim());
				return new ModelAndView("error", modelMap);
			}
		} else {
			// With no user details, the base class supplies the no-user response.
			return getNoUserModelAndView();
		}
	}
}
