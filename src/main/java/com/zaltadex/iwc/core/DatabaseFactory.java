/*
 * Creates ManagedDatabase beans through a Spring ObjectFactory and injects the repository and
 * properties that the factory cannot pass itself. createManagedDatabase parks both values in a
 * ThreadLocal, asks the factory for a bean and clears the slot in finally. Acting as a
 * BeanPostProcessor, this class reads them back in postProcessBeforeInitialization for the bean
 * named "managedDatabase". The hand-off works only when the factory builds the bean on the calling
 * thread.
 */
package com.zaltadex.iwc.core;

import com.zaltadex.iwc.core.properties.DatabaseProperties;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;

public class DatabaseFactory implements BeanPostProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseFactory.class);

    private ObjectFactory objectFactory;
    /**
     * Holds a two-element list, repository at index 0 and properties at index 1, only while a
     * createManagedDatabase call is running.
     */
    private static ThreadLocal threadBoundProps = new ThreadLocal();

    public void setObjectFactory(ObjectFactory objectFactory) {
        this.objectFactory = objectFactory;
    }

    public ManagedDatabase createManagedDatabase(ManagedRepository mRepo, DatabaseProperties props) {
        List values = new ArrayList();
        values.add(mRepo);
        values.add(props);
        threadBoundProps.set(values);
        try {
            // props is dereferenced for logging here, so a null props throws NullPointerException
            // before the bean is requested; a null mRepo is caught only later, in post-processing.
            LOGGER.debug("Creating ManagedDatabase bean [id={}, name={}]", props.getId(), props.getDisplayName());
            return (ManagedDatabase) objectFactory.getObject();
        } finally {
            // Cleared even when bean creation throws, so a later creation on the same pooled
            // thread cannot pick up stale values.
            threadBoundProps.set(null);
        }
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        // Every other bean passes through untouched, and this bean definition must be named
        // exactly "managedDatabase" to be populated.
        if (beanName.equals("managedDatabase")) {
            List values = (List) threadBoundProps.get();
            if (values == null) {
                // Reached when a managedDatabase bean is created outside createManagedDatabase;
                // the bean is then returned without a repository or properties.
                LOGGER.warn("No properties found on thread to create managed database bean");
            } else {
                ManagedRepository managedRepo = (ManagedRepository) values.get(0);
                DatabaseProperties properties = (DatabaseProperties) values.get(1);
                if (managedRepo == null || properties == null) {
                    LOGGER.warn("No properties found on thread to create managed database bean");
                } else {
                    LOGGER.debug("PostProcess ManagedDatabase bean [id={}, name={}]", properties.getId(), properties.getDisplayName());

                    // The cast expects the bean named "managedDatabase" to be a ManagedDatabase;
                    // any other type throws ClassCastException.
                    ManagedDatabase database = (ManagedDatabase) bean;
                    database.setManagedRepository(managedRepo);
                    database.setProperties(properties);
                }
            }
        }
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }
}
