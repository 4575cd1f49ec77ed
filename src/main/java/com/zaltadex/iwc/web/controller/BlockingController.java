/*
 * Serves the Blocking page for an authenticated user. It builds the shared page model, adds the
 * requested series and wraps the model in the blocking view, with an error message for DB2
 * databases.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.security.SecurityUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

/**
 * Handler for the Blocking page.
 */
public class BlockingController extends AbstractRepoController
{
	/**
	 * @return the ModelAndView for the request
	 * @throws Exception on error
	 */
	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception
	{	
	        // A null ModelAndView means nothing is rendered for an unauthenticated caller.
	        if(!SecurityUtils.isAuthenticated()){
		    return null;
	        }
		Integer dbId = getDatabaseId(request,"db_id"); 
	        String series = request.getParameter("seriesDimension");
		logger.debug("dbId:   {}", dbId);
		logger.debug("series: {}", series);
		final Repository repo = getRepository();
		// Get the relevant monitored database meta data		
		MonitoredDatabase db = getMonitoredDatabase(repo, dbId);
		// When db_id parses to null, db is null, the DB2 check is skipped and the page renders
		// normally.
		Map<String, Object> model = getModelMap(request, response);
		try {			
			model.put("series", series);

			// DB2 gets an err message; the early return uses the same view and model key as the
			// normal path.
			if (db != null && DatabaseType.DB2 == db.getDatabaseType())
			{
				model.put("err", "Blocking is not available for this monitored database.");
				return new ModelAndView("blocking", "model", model);
			}


		} catch (Exception ex) {
			logger.debug("Blocking Chart Exception", ex);
			model.put("err", ex.toString());
		}
		return new ModelAndView("blocking", "model", model);

	}
}
