/*
 * Formats search results as a plain-text reply with "|99"-delimited fields. A titled error
 * ("error_title", "error_desc", optional "error_desc2") is checked first, then a plain "err"
 * message, which is logged. Otherwise the reply starts with "html", the search type, the search
 * string, the SQL search type and a legend, followed by one field per result.
 */
package com.zaltadex.iwc.web.view.reports;

import com.zaltadex.ignite.common.utils.SearchHelper;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.search.SearchResult;
import com.zaltadex.iwc.search.SearchResults;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.View;

public class ReportSearchView implements View {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ReportSearchView.class);

    
    @Override
    public String getContentType()
    {
        return "text/plain";
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void render(Map<String, ?> map, HttpServletRequest req, HttpServletResponse resp) throws Exception
    {
    	resp.setContentType("text/plain");
    	resp.setCharacterEncoding("UTF-8");
        PrintWriter out = resp.getWriter();
       
        
    	String error_desc = (String) map.get("error_desc");
    	String err = (String) map.get("err");
    	// The titled error takes precedence; with a blank "error_desc2", the last field is empty.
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
    		LOGGER.error("Unable to get the search result: {}", message);
    		out.print(message);
    	} else {
    	    StringBuilder buffer = new StringBuilder(100);
    	    buffer.append("html");
    	        
    	    SearchResults searchResult = (SearchResults) map.get("searchResult");
    	    int searchType = -1;
    	    try {
    	        searchType = Integer.parseInt((String) map.get("searchType"));
    	    } catch (Exception e) {
    	        // keep -1 when the search type is missing or not a number
    	    }
    	        
    	    String sqlSearchType = (String) map.get("sqlSearchType");
    	        
    	    buffer.append("|99").append(searchType).
    	        append("|99").append(searchResult.getSearchString()).
    	        append("|99").append(sqlSearchType);
    	        
    	    List<SearchResult> results = searchResult.getSearchResults();
            // The helper is built from the same result list and supplies both the legend field and
            // each result's wait-time text.
            SearchHelper helper = new SearchHelper(results);
            buffer.append("|99").append(helper.getLegend());
    	        
    		for (SearchResult result : results) {
    			String name = result.getName();
    			
    			// Each result is written as "id!99name!99wait", with the name HTML-escaped. The
    			// wait part stays empty when the wait time is -1 or lower, e.g. id 7 with no wait
    			// gives "|997!99<name>!99".
    			buffer.append("|99").append(result.getId()).
    			   	append("!99").append(StringUtils.escapeHTML(name)).
    			   	append("!99");
    			
    			if (result.getWaitTime() > -1) {

    				buffer.append(helper.getFormattedWait(result.getWaitTime()));
    			}
    		}
    		
            LOGGER.debug("The ajax returned for search result: {}", buffer);
        	out.print(buffer);
    	}
    	
    }
}
