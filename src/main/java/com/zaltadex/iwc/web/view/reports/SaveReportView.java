/*
 * Returns the result of saving a report as plain UTF-8 text. A non-empty "err" message is logged
 * and sent as "err|99<message>"; otherwise the body is the saved report's id, taken from "rptId".
 */
package com.zaltadex.iwc.web.view.reports;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.View;

public class SaveReportView implements View {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(SaveReportView.class);

    
    @Override
    public String getContentType()
    {
        return "text/plain";
    }
    
    @Override
    public void render(Map<String, ?> map, HttpServletRequest req, HttpServletResponse resp) throws Exception
    {
    	resp.setContentType("text/plain");
    	resp.setCharacterEncoding("UTF-8");
        PrintWriter out = resp.getWriter();
       
        String err = (String) map.get("err");
    	if (err != null && !err.isEmpty()) {
    	    String errMessage = "err" + "|99" + err;
    		LOGGER.error("Unable to save report: {}", errMessage);
    		
    		out.print(errMessage);
    	} else {
    		// Null or empty "err" counts as success. A success carries no marker word: the body is
    		// the id by itself.
    		out.print((String) map.get("rptId"));
    	}
    }
}
