package com.zaltadex.iwc.security;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.WebAttributes;
import org.springframework.security.web.access.AccessDeniedHandler;

/**
 * An access denied page which will be displayed if the user tries to perform an
 * operation which is expressly denied.   
 * 
 */
public class CsrfAccessDeniedHandler implements AccessDeniedHandler {
	/**
	 * Sends AJAX, REST and page requests each a denial in its own format.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(CsrfAccessDeniedHandler.class);

	private String errorPage;

	/**
	 * The error page to use. Must begin with a "/" and is interpreted
	 * relative to the current context root.
	 * 
	 * @param errorPage - The page to redirect the request to.
	 */
	public void setErrorPage(String errorPage) {
		// Null is allowed and makes denials use sendError instead of a forward.
		if ((errorPage != null) && !errorPage.startsWith("/")) {
			throw new IllegalArgumentException("errorPage must begin with '/'");
		}

		this.errorPage = errorPage;
	}

	public void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException accessDeniedException) throws IOException, ServletException {
		// AJAX is checked before REST, so a request that matches both gets the JSON denial.
		if (WebUtils.isAjaxRequest(request)) {
			handleAjaxRequest(request, response, accessDeniedException);

		} else if (WebUtils.isRestRequest(request)) {
			handleRestRequest(request, response, accessDeniedException);

		} else {
			handleWebRequest(request, response, accessDeniedException);
		}
	}

	private void handleWebRequest(HttpServletRequest request, HttpServletResponse response, AccessDeniedException accessDeniedException) throws ServletException, IOException {
		// Nothing is written to a response that is already committed, and nothing is logged then.
		if (!response.isCommitted()) {
			// A denial on the login page is stored as the last exception in the session and the
			// login page is shown again, without a 403 status or logging.
			if (request.getServletPath().equals("/login.iwc")) {				
				request.getSession().setAttribute("SPRING_SECURITY_LAST_EXCEPTION", accessDeniedException);
				
				RequestDispatcher rd = request.getRequestDispatcher("login.iwc");
				rd.forward(request, response);
			} else {
				if (errorPage != null) {
					// Put exception into request scope (perhaps of use to a view)
					request.setAttribute(WebAttributes.ACCESS_DENIED_403, accessDeniedException);

					// Set the 403 status code.
					response.setStatus(HttpServletResponse.SC_FORBIDDEN);

					// forward to error page.
					request.getRequestDispatcher(errorPage).forward(request, response);

				} else {
					response.sendError(HttpServletResponse.SC_FORBIDDEN, accessDeniedException.getMessage());
				}
				logException(request, accessDeniedException);
			}
		}
	}

	private void handleAjaxRequest(HttpServletRequest request, HttpServletResponse response, AccessDeniedException accessDeniedException)
			throws IOException {
		if (!response.isCommitted()) {
			WebUtils.respondAccessDeniedJson(response);
			logException(request, accessDeniedException);
		}
	}
	
	private void handleRestRequest(HttpServletRequest request, HttpServletResponse response, AccessDeniedException accessDeniedException) {
        if (!response.isCommitted()) {
            WebUtils.respondAccessDeniedRest(response);
            logException(request, accessDeniedException);
        }
    }

	private void logException(HttpServletRequest req, AccessDeniedException accessDeniedException) {
		LOGGER.warn("{} on {} to {}", new Object[] { accessDeniedException.getClass().getSimpleName(), req.getMethod(), req.getServletPath() });
	}
}
