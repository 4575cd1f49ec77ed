/*
 * Returns the detail of a single repository log entry, looked up by log_id through
 * RepositoryLogService, to the injected view. Non-POST requests are refused. Every other outcome,
 * including an expired session or a failed lookup, renders the same view, with a map holding
 * either logDetail and logTime or an error entry.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.iwc.logs.RepositoryLogItemDetail;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InsufficientRepositoryPrivilegesException;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.RepositoryLogService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

public class LogDetailController extends AbstractRepoController {
	
    View logDetailView;
    private RepositoryLogService logService;
    
    public void setRepositoryLogService(RepositoryLogService logService) {
        this.logService = logService;
    }
    
    public void setView(View logDetailView) {
        this.logDetailView = logDetailView;
    }

    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	String logId = request.getParameter("log_id");
    	String logTime = request.getParameter("logTime");
        if (logger.isDebugEnabled()) {
            logger.debug("LogId: {}", logId);
            logger.debug("logTime: {}", logTime);
        }
    	Map map = new HashMap();
    	
    	// The POST check comes before the session check, so a GET is refused whether or not the
    	// user is logged in.
    	if (!isPost(request)) {
    		return methodNotAllowed(logDetailView, response, map);
    	}

        if (!SecurityUtils.isAuthenticated()){
            String errorDesc = "User session has expired";
            logger.error(errorDesc);
            // An expired session is reported in the map rather than by a redirect, under the same
            // "err" key that general lookup failures use.
            map.put("err",  errorDesc);
        } else {
        	try {
            	Repository repository = getRepository();
            	RepositoryLogItemDetail logItemDetail = logService.getRepositoryLogDetail(repository, logId);            	
            	
            	// logTime is passed through as received, for the view to display next to the
            	// detail.
            	map.put("logTime", logTime);
            	map.put("logDetail", logItemDetail);
            	
        	} catch (InsufficientRepositoryPrivilegesException ex) {
        		// Privilege failures go under "error_desc" rather than "err", so the view can tell
        		// them apart.
        		logger.error(ex.getMessage());
                map.put("error_desc", ex.getMessage());
        	} catch (Exception ex) {
                String errorDesc = getMessage("err.detail.log", new String[]{ex.toString()});
        		logger.error(errorDesc);
             map.put("err", errorDesc);
        	}
        }
        return new ModelAndView(logDetailView, map);	    	
    }
}
