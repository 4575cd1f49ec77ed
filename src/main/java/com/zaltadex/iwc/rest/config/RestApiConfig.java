/*
 * Registers the Spring MVC interceptors shared by the REST configurations that extend it. The
 * first is an optional development error interceptor, which a subclass supplies through a hook.
 * The second is a feature-logging interceptor tagged with the registration context.
 */
package com.zaltadex.iwc.rest.config;

import com.telletix.dpa.logging.FeatureLoggingThreadContext;
import com.telletix.dpa.rest.FeatureLoggingInterceptor;

import org.springframework.web.servlet.AsyncHandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

public abstract class RestApiConfig implements WebMvcConfigurer {

    @Override
    public void addInterceptors(InterceptorRegistry registry) {

        AsyncHandlerInterceptor developmentInterceptor = getDevelopmentErrorInterceptor();
        // Added with no path patterns, so it covers every request in this MVC context, and added
        // first, so its preHandle runs before the feature-logging one.
        if (developmentInterceptor != null) {
            registry.addInterceptor(developmentInterceptor);
        }

        // feature logging is limited to the registration paths only
        registry.addInterceptor(new FeatureLoggingInterceptor(FeatureLoggingThreadContext.REGISTRATION))
                .addPathPatterns("/nova/databases/register/**",
                        "/databases/register-monitor",
                        "/databases/unregister-monitor",
                        "/databases/*/update-password");
    }

    /**
     * The default of null means no development interceptor is registered; subclasses override this
     * to return their injected bean.
     */
    protected AsyncHandlerInterceptor getDevelopmentErrorInterceptor() {
        return null;
    }
}
