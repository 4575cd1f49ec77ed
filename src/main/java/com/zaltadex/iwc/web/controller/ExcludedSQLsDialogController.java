/*
 * Builds the model for a dialog that lists SQL statements excluded from performance trend charts,
 * grouped by monitored database. The single handler accepts only POST requests from an
 * authenticated user and then asks the exclude service how many excluded SQLs each repository
 * database has. Only databases with a non-zero count go into the dropdown map. For the database
 * whose id matches the request, the excluded statements are sorted newest first and turned into
 * SQL property objects through the SQL statement service. Errors are written into the model, and
 * the same view is returned in every path except the non-POST one.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.iwc.core.exceptions.IgniteSecurityException;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.SqlStatementService;
import com.zaltadex.iwc.sqlstatement.exclude.ExcludeSqlService;
import com.zaltadex.iwc.sqlstatement.exclude.ExcludedSqlStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.math.NumberUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

public class ExcludedSQLsDialogController extends AbstractRepoController {

	/**
	 * Used both as the log message and as the "err" model value when no user is authenticated.
	 */
	private static final String EXPIRED_SESSION_MSG = "User session has expired";
	
	//bean injection
	private View					excludedSQLsDialogView;
	/**
	 * Resolves each excluded SQL's hash into the property object the view renders.
	 */
	private SqlStatementService		sqlStmtService;
	/**
	 * Supplies the per-database counts of excluded SQLs and the excluded statements themselves.
	 */
	private ExcludeSqlService		excludeSqlService;
	
	public void setExcludedSQLsDialogView(View excludedSQLsDialogView) {
		this.excludedSQLsDialogView = excludedSQLsDialogView;
	}
	
	public void setSqlStatementService(SqlStatementService sqlStmtService) {
		this.sqlStmtService = sqlStmtService;
	}
	
	public void setExcludeSqlService(ExcludeSqlService excludeSqlService) {
		this.excludeSqlService = excludeSqlService;
	}
	
	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// NumberUtils.toInt later turns a missing or non-numeric value into 0, so no database is
		// then marked as selected unless one really has id 0.
		String dbId = request.getParameter("db_id");
		// Whether the view shows the database dropdown
		String includeDropdown = request.getParameter("includeDropdown");
		Map<String, Object> model = new HashMap<String, Object>();
		
		// Only POST is served; any other method returns whatever methodNotAllowed builds, before
		// the authentication check.
		if (!isPost(request)) return methodNotAllowed(response, model);
		
		// An expired session still renders the dialog view, carrying only the "err" message.
		if (!SecurityUtils.isAuthenticated()) {
			logger.error(EXPIRED_SESSION_MSG);
			model.put("err", EXPIRED_SESSION_MSG);
			return new ModelAndView(excludedSQLsDialogView, model);
		}
		
		try	{
			Repository	repo		= getRepository();
			int			intDbId		= NumberUtils.toInt(dbId);
			
			model.put("selectedDatabaseId", intDbId);
			model.put("includeDropdown", Boolean.parseBoolean(includeDropdown));
			// Copies the repository-wide option that decides whether the view shows Oracle SQL
			// ids; parseBoolean gives false for anything other than "true".
			boolean prefereOracleId = Boolean.parseBoolean(getIgniteParameterService().getRepositoryOptionParameter(Parameter.ORACLE_DISPLAY_SQL_ID).getValue());
			model.put("prefereOracleId", prefereOracleId);
			Map<Integer, String>		allDatabases		= new HashMap<Integer, String>();
			// The map goes into the model while still empty; the loop below fills this same
			// instance, so the view sees every entry added later.
			model.put("allDatabases", allDatabases);
			
			// Copying the array into a set removes duplicate database entries before the counts
			// are requested.
			Set<MonitoredDatabase> databases = new HashSet<MonitoredDatabase>(Arrays.asList(repo.getDatabases()));
			
			// With no monitored databases at all, the dialog shows only the "no databases"
			// message.
			if (databases.isEmpty()) {
				model.put("err", getMessage("main.no.databases"));
				return new ModelAndView(excludedSQLsDialogView, model);
			}
			
			// Only display the databases that have at least 1 SQL Excluded from performance charts.
			Map<MonitoredDatabase, Integer> dbsWithExcludedSqlsCount = excludeSqlService.getNumbersOfExcludedSqlsFromTrendCharts(databases);
			
			for (Map.Entry<MonitoredDatabase, Integer> entry : dbsWithExcludedSqlsCount.entrySet()) {
				MonitoredDatabase db = entry.getKey();
				int sqlCount = entry.getValue();
				
				// Databases with nothing excluded stay out of the dropdown and can never be the
				// selected one.
				if (sqlCount == 0) {
					continue;
				}
				
				// The label carries the count, for example a database named Sales with 3
				// exclusions shows as "Sales (3 Excluded SQL)".
				allDatabases.put(db.getId(), db.getName() + " (" + sqlCount + " Excluded SQL)");
				
				// Only the requested database gets the manage permission and the SQL list; every
				// other entry contributes just its dropdown label.
				if (db.getId() == intDbId) {
					
					model.put("canManageExcludedSQLs", db.getUserCanManageMonitoring());
					
					// Grab the SQLs we've got and sort them by newest first.
					Comparator<ExcludedSqlStatement> comparatorByDateDesc = new Comparator<ExcludedSqlStatement>() {
						@Override
						public int compare(ExcludedSqlStatement match1, ExcludedSqlStatement match2) {
							// Negating the ascending date comparator reverses the order, so the
							// newest exclusion comes first.
							return -1 * ExcludedSqlStatement.COMPARATOR_BY_DATE_ASC.compare(match1, match2);
						}
					};
					Set<ExcludedSqlStatement> sqls = excludeSqlService.getSqlsExcludedFromTrendCharts(db);
					ArrayList<ExcludedSqlStatement> sqlsArrayList = new ArrayList<ExcludedSqlStatement>(sqls);
					Collections.sort(sqlsArrayList, comparatorByDateDesc);
					
					List<Object> sqlPropertiesList = new ArrayList<Object>();
					for (ExcludedSqlStatement sql : sqlsArrayList) {
						Long sqlhash = sql.getSqlhash();
						// Property lookups are keyed by the hash as a decimal string, and the list
						// keeps the date order set above.
						sqlPropertiesList.add(sqlStmtService.getSQLProperties(db, sqlhash.toString()));
					}
					model.put("excludedSQLs", sqlPropertiesList);
				}
			}
		} catch (IgniteSecurityException	se) {
			// A permission failure yields a generic permission message without the exception text.
			String	msg	= getMessage("err.permission");
			logger.error(msg);
			model.put("error_title", getMessage("database.error.title"));
			model.put("error_desc", msg);
		} catch (Exception	e) {
			String	msg		= getMessage("err.sql.props.dialog", new String[] { e.toString() });
			// The cause line is added only when the exception has a cause; otherwise error_desc2
			// is an empty string.
			String	cause	= e.getCause()!=null?getMessage("err.caused.by", new String[] {e.getCause().toString() }):"";
			logger.error("{} {}", msg, cause);
			model.put("error_title", getMessage("database.error.title"));
			model.put("error_desc", msg.trim());
			model.put("error_desc2", cause.trim());
		}
		return new ModelAndView(excludedSQLsDialogView, model);
	}//handleRequest
	
}//ExcludedSQLsDialogController
