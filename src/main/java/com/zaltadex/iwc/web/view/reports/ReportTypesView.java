/*
 * Answers a report-type request in plain text with "|99"-delimited fields. It checks first for a
 * titled error, then for a plain "err" message, which is logged. Otherwise it either describes the
 * one chosen trend chart, when the model has "reportType", or lists every trend chart in
 * "reportTypes".
 */
package com.zaltadex.iwc.web.view.reports;

import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.metrics.domain.MetricInstance;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.View;

public class ReportTypesView implements View {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ReportTypesView.class);

    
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
    	// A non-empty "error_desc" wins over "err"; a blank "error_desc2" becomes an empty
    	// trailing field.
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
    		LOGGER.error("Unable to get the report types: {}", message);
    		out.print(message);
    	} else {
    	    TrendChart chart = (TrendChart) map.get("reportType");
    	    
    	    if (chart != null) {
    	        // The fixed dimension defaults to 0 when the chart has none, and is the first
    	        // field after "html".
    	        int dimension = 0;
    	        if (chart.getFixedDimension() != null) {
    	            dimension = chart.getFixedDimension().toInt();
    	        }
    	        
    	        MetricInstance[] metrics;
    	        StringBuilder sb = new StringBuilder("html");
    	        sb.append("|99").append(dimension);
    	        
            	// Each metric adds "hash!99displayName", e.g. "html|992|99<hash>!99<name>" for
            	// dimension 2 and one metric. A null metrics array leaves only the dimension.
            	metrics = (MetricInstance[]) map.get("metrics");
            	
            	if (metrics != null) {
                    for (MetricInstance metric : metrics) {
                        sb.append("|99").append(metric.getHash()).
                            append("!99").append(metric.getDisplayName());
                    }
                }
            	out.print(sb.toString());
    	    } else {
    	        TrendChart[] trendTypes = (TrendChart[]) map.get("reportTypes");
    	        StringBuilder sb = new StringBuilder(512);
    	        sb.append("html");
                if (trendTypes != null) {
                    // Each type is written as its integer code, a hyphen and its description, e.g.
                    // "|993-<description>". A null array gives "html|99none".
                    for (int i = 0; i < trendTypes.length; i++) {
                        sb.append("|99").append(
                            trendTypes[i].toInt()).
                            append("-").
                            append(trendTypes[i].getDescription());
                    }
                } else {
                    sb.append("|99").
                        append("none");
                }
                out.print(sb);
    	    }
    	}
    }
}
