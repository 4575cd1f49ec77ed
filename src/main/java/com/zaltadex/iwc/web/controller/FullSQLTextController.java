/*
 * Renders the full text and display names of one or more SQL statements, identified by hashes
 * passed in the request. An authenticated request is read for the database id (or a
 * comma-separated list of ids), the tab to show, an optional alert report id and a rename flag.
 * Single-database and multi-database requests follow separate paths to the SQL statement service
 * for the texts. Names are then looked up against one database. Any failure is logged and its
 * message is placed in the model, while an unauthenticated request gets no view at all.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.ignite.common.utils.ListUtils;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.RepositoryManagementService;
import com.zaltadex.iwc.services.SqlStatementService;
import com.zaltadex.iwc.sqlstatement.SQLText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.StringUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

public class FullSQLTextController extends AbstractChartController {
 
	protected View fullSqlTextView;
	private SqlStatementService sqlStatementService;
	
	public SqlStatementService getSqlStatementService() {
		return sqlStatementService;
	}

	public void setSqlStatementService(SqlStatementService sqlStatementService) {
		this.sqlStatementService = sqlStatementService;
	}

	@Override
	public void setRepositoryManagementService(
			RepositoryManagementService repoMgmtService) {
		// Stores the service in the field inherited from the parent controller.
		this.repoMgmtService = repoMgmtService;
	}
 
	@Override
	public ModelAndView handleRequest(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// An unauthenticated caller falls through to the null return at the end, so no view is
		// rendered.
		if (SecurityUtils.isAuthenticated()) {
			Map<String, Object> model = new HashMap<String, Object>();
			try {
				String dbId = req.getParameter("db_id");
				model.put("databaseId", dbId);
	
				Repository repo = getRepository();
				
				String tabView = req.getParameter("tabView");
				if(!StringUtils.hasText(tabView)) {
					// A blank or missing tab selection falls back to the first tab, "0".
					tabView = "0";
				}
				model.put("tabView", tabView);
				
				//determine if we are linking back to a particular alert report
				String alertReport = req.getParameter("rptId");
				if (StringUtils.hasText(alertReport)) {
					model.put("reportId", alertReport);
				}
				
				String targetHashes = req.getParameter("fullSQLHashes");
				// Hashes arrive joined by the literal "!99"; for example "123!99456" becomes the
				// two hashes "123" and "456".
				String[] theHashes = targetHashes.split("!99");
				MonitoredDatabase database = null;
				MonitoredDatabase[] databases;
				SQLText[] sqlTexts;
				boolean multiDatabase = false;
				// A comma marks a multi-database request, for example "3,7"; a single id or a
				// blank value takes the else branch.
				if(dbId != null && dbId.indexOf(",") > -1) {
					//check for multiple DBs
					List<Integer> dbIds = ListUtils.asIntegerList(dbId);
					// The first listed database is used for the name lookup below, even when
					// several databases are loaded.
					database = repo.getDatabaseById(dbIds.get(0));   //just grab the first one for use to check for Oracle
					List<MonitoredDatabase> dbs = new ArrayList<>();
					for(Integer id : dbIds) {
						// An id that fails to load or resolves to null is skipped, so the array
						// can be shorter than the id list.
						try {
							MonitoredDatabase db = repo.getDatabaseById(id);
							if(db != null) {
								dbs.add(db);
							}
						}
						catch(Exception e) {
							// skip databases that cannot be loaded
						}
					}
					databases = dbs.toArray(new MonitoredDatabase[dbs.size()]);
					// Multi-database mode counts only databases that actually loaded; if just one
					// of "3,7" loads, the request is treated as single-database.
					if(databases.length > 1)  multiDatabase = true;
					sqlTexts = getSqlStatementService().getSQLText(databases, theHashes);
				}
				else {
					// A blank id hands a null database to the service; tryParseInt converts the id
					// otherwise.
					MonitoredDatabase monitoredDatabase = StringUtils.hasText(dbId)? repo.getDatabaseById(tryParseInt(dbId)): null;
					sqlTexts = getSqlStatementService().getSQLText(monitoredDatabase, theHashes);
					database = monitoredDatabase;
				}
				model.put("sqlTexts", sqlTexts);
				boolean useOracleId = false;
				// The Oracle-id preference is read only in single-database mode; with several
				// databases, names use the default ids.
				if(!multiDatabase) {
					useOracleId = database.getDisplaySqlId();
				}
				String[] sqlNames = getSqlStatementService().getSQLNames(database, theHashes, useOracleId);

				model.put("sqlNames", sqlNames);
				String cantRenameSQL = req.getParameter("cantRenameSQL");
				if(StringUtils.hasText(cantRenameSQL)){
					model.put("cantRenameSQL", cantRenameSQL);
				}
			}
			catch (Exception e){
				// Failures are logged only at debug level, and the exception message is shown
				// through "err".
				logger.debug("Full SQL Text Exception", e);
				model.put("err", e.getMessage());
			}
			return new ModelAndView(fullSqlTextView, model);
		}
		return null;
	}

	public View getFullSqlTextView() {
		return fullSqlTextView;
	}

	public void setFullSqlTextView(View fullSqlTextView) {
		this.fullSqlTextView = fullSqlTextView;
	}
	
}
