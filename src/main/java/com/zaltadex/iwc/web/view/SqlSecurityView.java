/*
 * Spring MVC view that turns the SQL security status in the model into a plain-text reply with
 * fields separated by "|99". A missing status or AUTHENTICATED is reported as an "err" reply.
 * Statuses whose preventsAuthentication() is true give "sqlAuthMsg" with a title and a message.
 * AUTHENTICATION_REQUIRED and AUTHENTICATION_DENIED give "sqlAuthReq" or "sqlAuthFail" followed by
 * the forgot-password URL.
 */
package com.zaltadex.iwc.web.view;

import com.zaltadex.ignite.common.security.sql.SQLSecurityStatus;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.View;

public class SqlSecurityView implements View {

    @Override
    public String getContentType() {
        return "text/plain";
    }
    
    @Override
    public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();

        SQLSecurityStatus status = (SQLSecurityStatus)model.get("sqlSecurityStatus");
        String strResponse = "";

        if(status == null) {
        	strResponse = "err|99Invalid SQL Security Status|99SQL Security Status not set.";
        } else if (status == SQLSecurityStatus.AUTHENTICATED) {
        	// AUTHENTICATED is rejected here as an invalid status for this view, and the status
        	// name is shown in brackets.
        	strResponse = "err|99Invalid SQL Security Status|99SQL Security Status is not valid [" + status + "].";
        } else if (status.preventsAuthentication()) {
        	strResponse = "sqlAuthMsg|99" + model.get("sqlSecurityTitle") + "|99" + model.get("sqlSecurityMessage");
        } else {
        	// A status that falls through to this branch and is neither of the two checked below
        	// leaves strResponse empty, so the response body is empty.
        	String forgotUrl = (String)model.get("sqlSecurityForgotPassword");
        	if (status == SQLSecurityStatus.AUTHENTICATION_REQUIRED) {
        		strResponse = "sqlAuthReq|99" + forgotUrl;
        	} else if (status == SQLSecurityStatus.AUTHENTICATION_DENIED) {
        		strResponse = "sqlAuthFail|99" + forgotUrl;
        	}
        }
        out.print(strResponse);
    }
}
