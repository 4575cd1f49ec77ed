package com.zaltadex.iwc.web.controller;

import com.zaltadex.iwc.security.SecurityUtils;
import com.zaltadex.iwc.user.IgniteUserDetails;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ApplicationObjectSupport;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.mvc.Controller;

/**
 * Base class for iWC controllers. 
 */
public abstract class AbstractIWCController extends ApplicationObjectSupport implements Controller {
    // Holds the logger associated with the instance
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * Resolves the current user through SecurityUtils, so subclasses can override this lookup
     * without touching callers.
     */
    protected IgniteUserDetails getIgniteUserDetails(){
        return SecurityUtils.getIgniteUserDetails();
    }
    
    /**
     * Gets a localized message for the given key.  See the ApplicationObjectSupport
     * class for more details.
     * @param key the message key
     * @return the localized message
     */
    protected String getMessage(String key) {
        // The accessor comes from ApplicationObjectSupport and is only available once this object
        // runs inside an application context.
        return getMessageSourceAccessor().getMessage(key);
    }
    
    /**
     * Gets a localized message for the given key.  See the ApplicationObjectSupport
     * class for more details.
     * @param key the message key
     * @param params an array of parameters referenced in the message
     * @return the localized message
     */
    protected String getMessage(String key, Object[] params) {
        return getMessageSourceAccessor().getMessage(key, params);
    }
    /**
     * Process the incoming request, returning a ModelAndView object which the 
     * DispatcherServlet will render.  Concrete controllers must implement this
     * method.
     * @param request current HTTP request
     * @param response current HTTP response
     * @return a ModelAndView to render, or null if handled directly
     * @throws Exception in case of errors
     */
    public abstract ModelAndView handleRequest(HttpServletRequest request,
            HttpServletResponse response) throws Exception;
    
    /**
     * The encoding is set before the writer is obtained, because a writer that already exists
     * keeps its earlier charset.
     */
    protected PrintWriter getUtf8PrintWriter(HttpServletResponse response)
            throws IOException
    {
        response.setCharacterEncoding("UTF-8");
        return response.getWriter();
    }
    
    /**
     * Returns the help topic url for the given help topic key.  If the help
     * topic is not found in the resources, then returns the default help topic url.
     * @param helpTopicKey if not specified then returns default help topic url.
     * @return help topic url
     */
    protected String getHelpTopicUrl(String helpTopicKey) {
        String helpBaseUrl = getMessage("html.help.url");
        // A null key skips the lookup and falls through to the default topic.
        String helpTopic = (helpTopicKey == null ? null : getMessage(helpTopicKey));
        
        // This branch is reached for a null key; a key missing from the message source may instead
        // make getMessage throw.
        if (helpTopic == null) {
            logger.warn("The help topic key [{}] does not exist, using default.", helpTopicKey);
            helpTopic = getMessage("html.help.topic.default");
        }
        
        // The result is plain concatenation, so the base URL must end with whatever separator the
        // topic needs.
        return helpBaseUrl + helpTopic;
    }

    /**
     * Determines whether we can process POST based on the request type.
     * @param request
     * @return true or false
     */
    protected boolean isPost(HttpServletRequest request) {
        // Compares case-insensitively, so "post" counts as well as "POST".
        return "POST".equalsIgnoreCase(request.getMethod());
    }
    
    /**
     * Using the default "error" view name, return a model and view for 
     * HTTP "Method Not Allowed" (HTTP 405).
     * <p>
     * This can be used, for example, when the request does not match an 
     * allowed REST (GET, POST, etc.) method.
     * @param response HTTP response to be modified (HTTP status).
     * @return ModelAndView for default error page
     */
    protected ModelAndView methodNotAllowed(HttpServletResponse response, Map<String, Object> model) {
        // Delegates with the shared "error" view name.
        return methodNotAllowed("error", response, model);
    }

    /**
     * Using the given view name, return a model and view for 
     * HTTP "Method Not Allowed" (HTTP 405).
     * <p>
     * This can be used, for example, when the request does not match an 
     * allowed REST (GET, POST, etc.) method.
     * @param viewName View name
     * @param response HTTP response to be modified (HTTP status).
     * @return ModelAndView for default error page
     */
    protected ModelAndView methodNotAllowed(String viewName, HttpServletResponse response, Map<String, Object> model) {
        // Sets the 405 status and adds the error title and description to the caller's model,
        // which must be mutable.
        response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        model.put("error_title", getMessage("main.error.title"));
        model.put("error_desc", "Invalid action.");
        return new ModelAndView(viewName, model);
    }

    /**
     * Creates a model and view for the given view.
     * This can be used, for example, when the request does not match an 
     * allowed REST (GET, POST, etc.) method.
     * @param view View
     * @param response HTTP response to be modified (HTTP status).
     * @return ModelAndView for the given view
     */
    protected ModelAndView methodNotAllowed(View view, HttpServletResponse response, Map<String, Object> model) {
        response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        model.put("error_title", getMessage("main.error.title"));
        model.put("error_desc", "Invalid action.");
        return new ModelAndView(view, model);
    }

}
