package com.zaltadex.iwc.security;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.session.SessionAuthenticationException;
import org.springframework.util.Assert;
import org.springframework.web.filter.GenericFilterBean;

/**
 * Short-circuits known polling and REST calls from users without a session, so they get a denial
 * response instead of the login redirect.
 */
public class AjaxAuthenticationFilter extends GenericFilterBean {

	private AuthenticationEntryPoint authenticationEntryPoint;

	@Override
	public void afterPropertiesSet() throws ServletException {
		// Fails at startup when the entry point is not configured, rather than on the first
		// request.
		Assert.notNull(this.authenticationEntryPoint, "An AuthenticationEntryPoint is required");
		super.afterPropertiesSet();
	}

	public void setAuthenticationEntryPoint(AuthenticationEntryPoint authenticationEntryPoint) {
		this.authenticationEntryPoint = authenticationEntryPoint;
	}

	/**
	 * This method checks to see if the user is logged in. If they are not and the request
	 * is a known AJAX polling request or a REST request, the authentication entry point
	 * is invoked instead of continuing the filter chain.
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;

		// Unauthenticated polling requests are answered directly rather than
		// being redirected to the login page.
		if (isUnauthenticatedAjaxRequest(httpRequest)) {

			// Save the page the user was originally viewing so that the login page can
			// redirect back to that page.
			String referer = WebUtils.getIwcReferer(httpRequest);
	        // The page the user was viewing is saved so that after login the user is sent back to
	        // it.
	        if (StringUtils.isNotEmpty(referer)){
	            WebUtils.saveURL(httpRequest, referer, true);
	        }
			
			HttpServletResponse httpResponse = (HttpServletResponse) response;
			SessionAuthenticationException sessEx = new SessionAuthenticationException("No valid user session found.");
			// The filter chain is not continued; the entry point writes the whole response.
			authenticationEntryPoint.commence(httpRequest, httpResponse, sessEx);
		} else {
			chain.doFilter(request, response);
		}
	}

	/**
	 * True only for unauthenticated requests that are either AJAX calls to one of the listed
	 * endpoints or REST requests. Other unauthenticated AJAX calls go on down the chain.
	 */
	private boolean isUnauthenticatedAjaxRequest(HttpServletRequest httpRequest) {
		
		boolean unAuthenticatedAjaxRequest = false;
		if (SecurityUtils.isAuthenticated() == false) {
			if (WebUtils.isAjaxRequest(httpRequest)) {
				
				String reqUri = httpRequest.getRequestURI();
				
				// Matching is by substring of the request URI, so any URI containing one of these
				// names qualifies.
				if ( reqUri.contains("tabChart.iwc") ||
						reqUri.contains("currentDB.iwc") ||
						reqUri.contains("tabChartIo.iwc") ||
						reqUri.contains("storageIoCurrent.iwc") || 
						reqUri.contains("alertBlackoutTab.iwc") ||
						reqUri.contains("alertGroupTab.iwc") || 
						reqUri.contains("alertManagementView.iwc") ||
						reqUri.contains("alertEmailTemplatesTab.iwc") || 
						reqUri.contains("emailTemplatePreviewTab.iwc") ||
						reqUri.contains("ioSchedule.iwc") ||
						reqUri.contains("ajxEventAnnotation.iwc") ||
						reqUri.contains("ajxQueryProblems.iwc") ||
						reqUri.contains("ajxResources.iwc") ||
						reqUri.contains("ajxGetFullSQLText.iwc") ||
						reqUri.contains("ajxDeadlocks.iwc") || 
						reqUri.contains("ajxBlocking.iwc") ) {
					
					unAuthenticatedAjaxRequest = true;
				}
			} else if (WebUtils.isRestRequest(httpRequest)) {
                unAuthenticatedAjaxRequest = true;
            }
		}
		
		return unAuthenticatedAjaxRequest;
	}
}
