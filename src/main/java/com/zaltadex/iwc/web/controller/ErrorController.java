/*
 * Renders the "error" page from request parameters, adding the server OS and, for a signed-in
 * user, the current repository. The second error description is shown only when a server-side
 * repository lookup finds that the user is a repository administrator. The other parameters are
 * passed to the page unchanged.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.services.RepositoryManagementService;
import com.zaltadex.iwc.utils.ServerInfoUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Generic controller the processes page errors
 *
 */
public class ErrorController implements Controller{
    private final static Logger LOGGER = LoggerFactory.getLogger(ErrorController.class);
    
    protected RepositoryManagementService repoMgmtService;
    
    public void setRepositoryManagementService(RepositoryManagementService repoMgmtService) {
    	this.repoMgmtService = repoMgmtService;
    }
    
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String errorTitle = request.getParameter("error_title");
        String errorDesc = request.getParameter("error_desc");
        String errorDesc2 = request.getParameter("error_desc2");
        String repoId = request.getParameter("repo_id");
        String isRepositoryAdministrator = request.getParameter("isRepositoryAdmin");
        String prevPageCount = request.getParameter("prevPageCount");

        // Request-supplied texts are always XML-escaped on the error page
        String dontEscapeXML = null;

        String noSendLink = request.getParameter("noSendLink");

        LOGGER.debug("Show error page with title {} desc {} desc2 {} repo id {} isRepositoryAdministrator {} prevPageCount {}", new Object[]{
        				errorTitle, errorDesc, errorDesc2, repoId, isRepositoryAdministrator, prevPageCount});

        // Note: in the case of an error, the repo could be unset
        boolean isRepositoryAdmin = false;
        
        // The map always holds "os", and it holds "repo" only when the repository lookup below
        // succeeds.
        Map model = new HashMap();
        model.put("os", ServerInfoUtils.getOS());
        
        // Check if the user is logged in AND has a repo set
        if(SecurityUtils.isAuthenticated()) {
        	// Any exception from the lookup, including a null repository failing on the admin
        	// call, leaves isRepositoryAdmin false and no "repo" key in the model.
        	try {
        		Repository repository = repoMgmtService.getRepository();
        		isRepositoryAdmin = repository.getIsRepositoryAdministrator();
        		model.put("repo", repository);
        	} catch (Exception e) {
        		// Not an error in this case
        	}
        }

        model.put("error_title", errorTitle);
        model.put("error_desc", errorDesc);

        // Only show the second error description for repo admin
        if(isRepositoryAdmin) {
        	model.put("error_desc2", errorDesc2);
        }
        
        model.put("repo_id", repoId);
        // The request's own value is passed to the page as it was sent and has no effect on
        // whether error_desc2 is shown.
        model.put("isRepositoryAdmin", isRepositoryAdministrator);
        model.put("prevPageCount", prevPageCount);
        // This is always null here, matching the rule that request texts are escaped.
        model.put("dontEscapeXML", dontEscapeXML);
        model.put("noSendLink", noSendLink);
        return new ModelAndView("error", model);
    }
}
