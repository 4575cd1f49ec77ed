/*
 * Answers unauthenticated requests with access denied: REST requests get the REST reply, written
 * only while the response is still uncommitted, and every other request gets the legacy reply.
 */
package com.zaltadex.iwc.security;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

public class AjaxAuthenticationEntryPoint implements AuthenticationEntryPoint {
	@Override
	public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException, ServletException {
		if (WebUtils.isRestRequest(request)) {
			if (!response.isCommitted()) {
                WebUtils.respondAccessDeniedRest(response);
			}
        } else {
            WebUtils.respondAccessDeniedLegacy(response);
        }
	}
}
