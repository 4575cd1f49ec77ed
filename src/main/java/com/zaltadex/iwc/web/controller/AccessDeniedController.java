/*
 * Renders the sessionError view for denied requests, with the product version and, when known, a
 * link back to the referring page.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.security.WebUtils;
import com.zaltadex.iwc.utils.IWC;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Controller for access denied requests.
 */
public class AccessDeniedController implements Controller
{

    /* (non-Javadoc)
     * @see org.springframework.web.servlet.mvc.Controller#handleRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("igniteVersion",IWC.getVersion());
        String iwcReferer = WebUtils.getIwcReferer(request);
		// goback is added only when the referer is non-empty, so the view must handle its absence.
		if(StringUtils.isNotEmpty(iwcReferer)) model.put("goback", iwcReferer);
		
        // When the request carries an exception under this attribute, its message is printed to
        // standard output; the model is not affected.
        Object err = request.getAttribute("SPRING_SECURITY_403_EXCEPTION");
        if(err!=null){
        	AccessDeniedException e = (AccessDeniedException)err;
        	System.out.println(e.getMessage());
        }
        return new ModelAndView("sessionError", model);
    }

}
