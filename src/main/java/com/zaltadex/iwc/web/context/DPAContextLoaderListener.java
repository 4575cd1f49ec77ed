package com.zaltadex.iwc.web.context;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.web.context.ContextLoaderListener;

/**
 * Override of the standard servlet LoaderListener to control the startup of
 * the shared parent context.
 */
public class DPAContextLoaderListener extends ContextLoaderListener {
		/**
		 * Holds the parent context
		 */
		private ClassPathXmlApplicationContext parentContext;

		/**
		 * Loads the parent context from the locatorFactorySelector resource and
		 * returns the bean named by the parentContextKey init parameter.
		 */
		protected ApplicationContext loadParentContext(ServletContext servletContext) {
		    // Initialise the logger
		    final Logger logger = LoggerFactory.getLogger(getClass());

		    // Construct the parent context reference
		    final String locatorFactorySelector = servletContext.getInitParameter("locatorFactorySelector");
		    // The init parameter names a single classpath resource that defines the shared parent
		    // context.
		    String[] resources = {locatorFactorySelector};
		    // The outer context is kept in a field so contextDestroyed can stop and close it; each
		    // call builds and replaces it.
		    parentContext = new ClassPathXmlApplicationContext(resources);
		    logger.debug("Getting parent context definition: using parent context key of '{}' with ClassPathXmlApplicationContext: {}", servletContext.getInitParameter("parentContextKey"), locatorFactorySelector);
		    // The returned parent is a bean inside the outer context, looked up by
		    // parentContextKey; the cast fails if that bean is not an AbstractApplicationContext.
		    AbstractApplicationContext idcContext = (AbstractApplicationContext) parentContext.getBean(servletContext.getInitParameter("parentContextKey"));
		    logger.debug("Returning idcContext: {}", idcContext);
		    return idcContext;
		}
		
		/**
		 * Override of contextDestroyed so the parent context is stopped and closed.
		 */
		@Override
		public void contextDestroyed(ServletContextEvent event)
		{
			// The web context is shut down first, while its parent beans are still running, and
			// only then is the parent context stopped and closed.
			super.contextDestroyed(event);
			parentContext.stop();
			parentContext.close();
		}
}
