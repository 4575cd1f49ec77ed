package com.telletix.dpa.rest;

import com.telletix.dpa.logging.FeatureLoggingThreadContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.AsyncHandlerInterceptor;

/**
 * Marks the log lines of a request with its feature while the request is handled.
 */
public class FeatureLoggingInterceptor implements AsyncHandlerInterceptor {

    private final FeatureLoggingThreadContext feature;

    public FeatureLoggingInterceptor(FeatureLoggingThreadContext feature) {
        this.feature = feature;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // Returning true always lets the request go on to the handler.
        feature.setContext();
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        // This also runs when the handler threw, so the context does not stay on the pooled thread
        // for the next request.
        feature.clearContext();
    }

    /**
     * The request thread is released while async processing goes on elsewhere.
     */
    @Override
    public void afterConcurrentHandlingStarted(HttpServletRequest request, HttpServletResponse response, Object handler) {
        feature.clearContext();
    }
}
