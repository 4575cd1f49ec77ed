/*
 * Spring factory that builds the one Service used for the configured database type.
 * afterPropertiesSet checks that databaseType and serviceClassNames are set and looks up the
 * implementation class name for the type. It instantiates that class with its no-argument
 * constructor and copies on the data sources, properties and data source factory inherited from
 * ServiceSupport. It then injects named context beans into the service's properties, hands over
 * listeners, and calls initService last. getObject returns that same instance, and initialize can
 * also run the bean configurer over it.
 */
package com.zaltadex.idc.database.service;

import com.zaltadex.idc.database.service.support.ServiceSupport;
import com.zaltadex.ignite.common.database.DatabaseType;

import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.wiring.BeanConfigurerSupport;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ServiceFactoryBean extends ServiceSupport implements FactoryBean<Service>, InitializingBean,
    ApplicationContextAware {
    /**
     * Used only by initialize, to apply configurer wiring to the already built service.
     */
    BeanConfigurerSupport beanConfigurerSupport;
    private ApplicationContext applicationContext;
    /**
     * Maps databaseType.toString() to the fully qualified name of a class implementing Service.
     */
    private Map<String, String> serviceClassNames;
    private DatabaseType databaseType;
    /**
     * Maps a property name on the service to the name of a bean in the application context;
     * applied for every database type.
     */
    private Map<String, String> serviceResources;
    /**
     * Same kind of mapping, holding only the entries for the current database type.
     */
    private Map<String, String> dbServiceResources;
    private List<ServiceListener> serviceListeners;
    private Service service;

    public void setBeanConfigurerSupport(BeanConfigurerSupport beanConfigurerSupport) {
        this.beanConfigurerSupport = beanConfigurerSupport;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    public void setServiceClassNames(Map<String, String> serviceClassNames) {
        this.serviceClassNames = serviceClassNames;
    }

    public void setDatabaseType(DatabaseType databaseType) {
        this.databaseType = databaseType;
    }

    public void setServiceResources(Map<String, String> serviceResources) {
        this.serviceResources = serviceResources;
    }

    /**
     * Keeps only the inner map for this type, keyed by the lowercased enum name, so a constant FOO
     * selects the entry "foo". databaseType must already be set, or the name() call fails.
     */
    public void setDatabaseServiceResources(Map<String, Map<String, String>> map) {
        this.dbServiceResources = map.get(databaseType.name().toLowerCase());
    }

    public void setServiceListeners(List<ServiceListener> serviceListeners) {
        this.serviceListeners = serviceListeners;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        if (databaseType == null) {
            throw new Exception("Property databaseType not set!");
        }
        if (serviceClassNames == null) {
            throw new Exception("Property serviceClassNames not set!");
        }

        // Keyed by toString(), unlike the lowercased name() used in setDatabaseServiceResources.
        String serviceClassName = serviceClassNames.get(databaseType.toString());
        if (serviceClassName == null) {
            throw new Exception("No service class name defined for database type '" + databaseType + "'!");
        }

        // The class must be on the classpath and implement Service; otherwise Class.forName or the
        // cast throws, and creation of this bean fails.
        service = (Service) BeanUtils.instantiate(Class.forName(serviceClassName));
        service.setMonitoredDatabaseProperties(getMonitoredDatabaseProperties());
        service.setMonitoredDatabaseDataSource(getMonitoredDatabaseDataSource());
        service.setRepositoryProperties(getRepositoryProperties());
        service.setRepositoryDataSource(getRepositoryDataSource());
        service.setMonitoredDatabaseDataSourceFactory(getMonitoredDatabaseDataSourceFactory());

        // Each entry sets the service property named by the key to the context bean named by the
        // value.
        if (serviceResources != null) {
            for (Map.Entry<String, String> resource : serviceResources.entrySet()) {
                Object bean = applicationContext.getBean(resource.getValue());
                org.apache.commons.beanutils.BeanUtils.setProperty(service, resource.getKey(), bean);
            }
        }

        // Applied after the shared resources, so an entry here for the same property overrides the
        // shared one.
        if (dbServiceResources != null) {
            for (Map.Entry<String, String> resource : dbServiceResources.entrySet()) {
                Object bean = applicationContext.getBean(resource.getValue());
                org.apache.commons.beanutils.BeanUtils.setProperty(service, resource.getKey(), bean);
            }
        }

        // Listeners reach only services that opt in through ServiceListenerAware.
        if (service instanceof ServiceListenerAware && serviceListeners != null) {
            ((ServiceListenerAware) service).addServiceListeners(serviceListeners);
        }

        service.initService();
    }

    /**
     * Must run after afterPropertiesSet, since service is null before then.
     */
    public void initialize() throws Exception {
        beanConfigurerSupport.configureBean(service);
    }

    @Override
    public Service getObject() throws Exception {
        return service;
    }

    @Override
    public Class<?> getObjectType() {
        // Before the service is built, only the Service interface can be reported.
        return service != null ? service.getClass() : Service.class;
    }

    @Override
    public boolean isSingleton() {
        // getObject hands out the same instance on every call.
        return true;
    }
}
