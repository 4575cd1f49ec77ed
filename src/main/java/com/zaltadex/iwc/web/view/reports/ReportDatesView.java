/*
 * Turns a report date-range lookup into a plain-text reply with "|99"-delimited fields. Three
 * outcomes are tried in order: a titled error built from "error_title", "error_desc" and optional
 * "error_desc2"; a plain "err" message, which is also logged; otherwise an "html" record of the
 * range, the granularity or hour span, and the dates.
 */
package com.zaltadex.iwc.web.view.reports;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.View;

public class ReportDatesView implements View {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ReportDatesView.class);

    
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
       
        
    	String error_desc = (String) map.get("error_desc");
    	String err = (String) map.get("err");
    	// The titled error takes precedence over "err" when both are set. A blank "error_desc2"
    	// still leaves a trailing separator followed by an empty field.
    	if (error_desc != null && !error_desc.isEmpty()) {
    	    String error_desc2 = (String) map.get("error_desc2");
    		out.print("err" + 
    				"|99" + 
    				(String) map.get("error_title") + 
    				"|99" + 
    				error_desc + 
    				"|99" + 
    				(StringUtils.hasText(error_desc2) ? error_desc2 : ""));
    	} else if (err != null && !err.isEmpty()) {
    	    String message = "err" + "|99" + err;
    		LOGGER.error("Unable to get the report dates result: {}", message);
    		out.print(message);
    	} else {
    	    String dateRange = (String) map.get("dateRange");
    	    String startDate = (String) map.get("startDate");
    	    String endDate = (String) map.get("endDate");
    	    String specificDate = (String) map.get("specificDate");
    	    String granularity  = (String) map.get("granularity");
    	    String startHour = (String) map.get("startHour");
    	    String endHour= (String) map.get("endHour");
    	    
    	    String output = "html" + "|99" + dateRange;
    	    
    	    // With a granularity, that value is the next field; without one, the field is the hour
    	    // span joined by "!99". For example, start hour "8" and end hour "17" give
    	    // "html|99<range>|998!9917".
    	    if (StringUtils.hasText(granularity)) {
    	        output += "|99" + granularity;
    	    } else {
    	        output += "|99" + startHour + "!99" + endHour;
    	    }
       
    	    // A start date adds two fields, start then end; otherwise a specific date adds one
    	    // field; with neither, no date fields follow.
    	    if (StringUtils.hasText(startDate)) {
                output += "|99" + startDate + "|99" + endDate;
            } else if (StringUtils.hasText(specificDate)) {
                output += "|99" + specificDate;
            }
           
            LOGGER.debug("The ajax returned for report dates result: {}", output);
        	out.print(output);
    	}
    }
}
