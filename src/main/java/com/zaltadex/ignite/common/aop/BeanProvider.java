package com.zaltadex.ignite.common.aop;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Exposes a static method that can be used to retrieve beans from the spring application context.
 */
@Deprecated
public class BeanProvider implements ApplicationContextAware {

	private static final Logger LOGGER = LoggerFactory.getLogger(BeanProvider.class);

	/** Static var holding the application context. */
	private static ApplicationContext applicationContext;

	/**
	 * Wires the application context into the bean. Called by Spring at start up.
	 * 
	 * @param applicationContext the application context to wire in.
	 * @throws BeansException never thrown.
	 */
	@Override
	public void setApplicationContext(final ApplicationContext applicationContext) throws BeansException {
		// The context is held in a static field, so the last context wired wins for every caller
		// in this class loader.
		BeanProvider.applicationContext = applicationContext;
	}

	/**
	 * Retrieves the bean of type <tt>type</tt> from the application context.
	 * 
	 * @param type the type of bean required.
	 * @param <T> the generic parameterisation of type.
	 * @return the bean found, or <tt>null</tt> if the application context has not been wired.
	 */
	public static <T> T getBean(final Class<T> type) {
		// Before Spring has wired the context, callers get null and an error log instead of an
		// exception, so callers must check for null.
		if (applicationContext == null) {
			LOGGER.error("Application context can't be wired so bean of [{}] can't be retrieved", type);
			return null;
		}

		// Once wired, a missing bean or several candidates of this type make the context throw,
		// unlike the unwired case.
		return applicationContext.getBean(type);
	}

	/**
	 * Retrieves the bean of the given <tt>type</tt> and <tt>name</tt> from the application context.
	 * <p/>
	 * The type parameter makes the context check that the bean type matches the expected return type.
	 * 
	 * @param type the type the caller expects the bean to have.
	 * @param name the name of the bean to retrieve from the context.
	 * @param <T> the type the bean is expected to have.
	 * @return the bean registered under <tt>name</tt> or <tt>null</tt> if the application context has not been wired.
	 */
	public static <T> T getBean(final Class<T> type, final String name) {
		if (applicationContext == null) {
			LOGGER.error("Application context can't be wired so bean of [{}] and name [{}] can't be retrieved", type,
					name);
			return null;
		}

		// Lookup is by name; the type argument makes the context reject a bean of another type
		// instead of failing later with a ClassCastException.
		return applicationContext.getBean(name, type);
	}
}
