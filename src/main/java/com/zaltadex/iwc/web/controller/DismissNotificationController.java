/*
 * Lets a repository administrator dismiss a notification by its type name, given in the "type"
 * parameter. It then redirects to the page in the Referer header, or to main.iwc when that header
 * is absent or empty. Unauthenticated users get the no-user view, and other users are simply
 * redirected with nothing dismissed.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.notifications.Notification;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.security.SecurityUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

public class DismissNotificationController extends AbstractRepoController {
	
	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {

        if(!SecurityUtils.isAuthenticated()) {
        	return getNoUserModelAndView();
        }

        Repository repository = getRepository();
        // A null repository or a user who is not an administrator skips the dismissal silently but
        // still gets the redirect.
        if ((repository != null) && (repository.getIsRepositoryAdministrator())) {
	    	String eventName = request.getParameter("type");
	    	if(StringUtils.hasText(eventName)) {
	    		// They are a repository admin, and we have a event name to dismiss
	    		try {
		    		// An unknown type name can return null, which is skipped. An
		    		// UnsupportedOperationException from the lookup or from dismiss is swallowed,
		    		// so the redirect still happens.
		    		Notification notification = getNotificationService().getNotificationForTypeName(eventName);
		    		if(notification != null) {
		    			notification.dismiss();
		    		}
	    		} catch (UnsupportedOperationException e) {
	    			// ignored
	    		}
	    	}
        }
        // Return to the referring page, or to the main page if there is none
        String referer = request.getHeader("Referer");
		if(StringUtils.isEmpty(referer)) {
			referer = "main.iwc";
		}
		// The redirect target is the raw header value, taken without any check.
		return new ModelAndView(new RedirectView(referer));
	}
}
