/*
 * Enables Spring MVC for the controllers found under the external REST package and inherits the
 * shared interceptor setup from RestApiConfig, supplying that setup with an optional development
 * error interceptor.
 */
package com.zaltadex.iwc.rest.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.AsyncHandlerInterceptor;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

@EnableWebMvc
@Configuration
@ComponentScan("com.zaltadex.iwc.rest.external")
public class ExternalRestApiConfig extends RestApiConfig {

    /**
     * Not required, so this stays null when no bean has this qualifier, and RestApiConfig then
     * skips registering it.
     */
    @Autowired(required = false)
    @Qualifier("developmentExternalRestErrorInterceptor")
    private AsyncHandlerInterceptor developmentRestErrorInterceptor;

    @Override
    protected AsyncHandlerInterceptor getDevelopmentErrorInterceptor() {
        return developmentRestErrorInterceptor;
    }
}
