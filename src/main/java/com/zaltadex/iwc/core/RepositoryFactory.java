package com.zaltadex.iwc.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Factory for creating Managed repositories.
 */
public class RepositoryFactory implements BeanPostProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(RepositoryFactory.class);

    private ObjectFactory objectFactory;

    // Having a thread-local field property allows this singleton factory to
    // hand the repository property values to the bean being created,
    // and ensures these values are only accessible to one bean-creation event at a time per thread.
    // These properties are used as a function of the BeanPostProcessor interface implemented
    // by this factory.
    private static ThreadLocal propertiesHolder = new ThreadLocal();

    public void setObjectFactory(ObjectFactory factory) {
        objectFactory = factory;
    }

    /**
     * Properties travel to postProcessBeforeInitialization through the thread-local, because
     * objectFactory.getObject() takes no arguments. The bean must be created on this same thread.
     */
    public ManagedRepository createManagedRepository(RepositoryProperties properties) {
        // Must not be nested: the finally block clears the properties for this thread.
        propertiesHolder.set(properties);

        try {
            LOGGER.debug("Creating ManagedRepository bean for Repository [{}]",
                    properties.getDisplayName());

            // Due to Spring magic, the repository properties set previously
            // will be used to augment the ManagedRepository class before returning
            // the requested bean.
            return (ManagedRepository) objectFactory.getObject();
        } finally {
            // Cleared even on failure, so a later bean creation on this thread doesn't pick up
            // stale properties.
            propertiesHolder.set(null);
        }
    }

    public Object postProcessBeforeInitialization(Object bean, String beanName)
            throws BeansException {
        // Only the bean named "managedRepository" is touched. All other beans pass through
        // unchanged.
        if (beanName.equals("managedRepository")) {
            RepositoryProperties properties = (RepositoryProperties) propertiesHolder.get();

            // properties is null when the bean is created outside createManagedRepository. The
            // bean is then returned without guid, owner or credentials.
            if (properties != null) {
                LOGGER.debug("PostProcess ManagedRepository bean [name={}]",
                        properties.getDisplayName());

                // Copy the properties from the thread local into the bean.
                ManagedRepository repo = (ManagedRepository) bean;
                repo.setGuid(properties.getGuid());
                repo.setOwner(properties.getOwner());
                repo.setPassword(properties.getPassword());
                repo.setName(properties.getDisplayName());
                // Throws NullPointerException if the properties carry no database type.
                repo.setDatabaseType(properties.getDatabaseType().toString());
            } else {
                // This should never happen
                LOGGER.warn("No repository properties found on thread to create managed repository bean");
            }
        }

        return bean;
    }

    public Object postProcessAfterInitialization(Object bean, String beanName)
            throws BeansException {
        return bean;
    }
}
