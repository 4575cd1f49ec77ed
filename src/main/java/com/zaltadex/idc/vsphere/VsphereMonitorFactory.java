/*
 * Builds each vSphere monitor in its own Spring XML context whose parent is the repository core
 * service context. createMonitor binds the monitored object to a thread-local before refresh, so
 * the nested VsphereMonitorFactoryBPR can substitute it for the bean named monitoredVsphereObject,
 * and unbinds it in finally. Placeholder values for the id, the name and a JMX-safe name are
 * supplied in code alongside a properties file, and the MBean exporters are fetched eagerly after
 * refresh.
 */
package com.zaltadex.idc.vsphere;

import com.zaltadex.idc.monitor.AbstractMonitorFactory;
import com.zaltadex.idc.monitor.Monitor;
import com.zaltadex.idc.monitor.MonitoredObject;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.utils.ServerInfoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public class VsphereMonitorFactory extends AbstractMonitorFactory {

    /**
     * Static and shared by all factory instances; it works because the post-processor runs on the
     * same thread that calls refresh in createMonitor, and concurrent calls on different threads
     * each see their own object.
     */
    private static ThreadLocal<MonitoredObject> threadBoundMonitoredObject
            = new ThreadLocal<MonitoredObject>();

    @Override
    public Monitor createMonitor(MonitoredObject monitoredObject) throws Exception {
        String id = monitoredObject.getId().toString();
        String name = monitoredObject.getName();
        logger.debug("Creating vSphere monitor for [id={}, name={}]", id, name);

        List<String> contextFiles = new ArrayList<String>();
        List<Resource> contextProperties = new ArrayList<Resource>();
        contextFiles.add("/spring/idc-vsphere-monitor.xml");
        contextProperties.add(new ClassPathResource("properties/idc-vsphere-monitor.properties"));

        String locations[] = contextFiles.toArray(new String[]{});
        ClassPathXmlApplicationContext applicationContext = null;
        try {
            threadBoundMonitoredObject.set(monitoredObject);
            // Passing false skips the refresh in the constructor, so the placeholder configurer
            // and settings can be added before the explicit refresh below.
            applicationContext = new ClassPathXmlApplicationContext(
                    locations, false, getRepositoryMonitor().getCoreServiceContext());
            PropertyPlaceholderConfigurer pph = new PropertyPlaceholderConfigurer();
            // JVM system properties take precedence over the values from the file and the ones set
            // here.
            pph.setSystemPropertiesMode(PropertyPlaceholderConfigurer.SYSTEM_PROPERTIES_MODE_OVERRIDE);

            pph.setLocations(contextProperties.toArray(new Resource[contextProperties.size()]));

            Properties properties = new Properties();
            properties.setProperty("vsphere.id", id);
            properties.setProperty("vsphere.name", name);
            properties.setProperty("jmx.vsphere.name", getCleanedServerName(name));
            pph.setProperties(properties);
            // An unresolvable placeholder makes refresh fail, which lands in the catch below and
            // closes the context.
            pph.setIgnoreUnresolvablePlaceholders(false);
            applicationContext.addBeanFactoryPostProcessor(pph);
            applicationContext.setAllowCircularReferences(true);

            applicationContext.refresh();

            ConfigurableListableBeanFactory clbf = applicationContext.getBeanFactory();
            // The context must define a bean named vsphereMonitor of type VsphereMonitor;
            // otherwise the exception goes to the catch below.
            VsphereMonitor vsphereMonitor = (VsphereMonitor) clbf.getBean("vsphereMonitor");

            logger.trace("Created vsphereMonitor: {}", vsphereMonitor);

            // Triggers initialization of vsphere-monitor-mbean-exporter.
            try {
                // Fetching the exporter forces its creation; a failure is only logged, and the
                // monitor is still returned.
                clbf.getBean("vsphere-monitor-mbean-exporter");
            } catch (Exception e) {
                logger.warn("Error initializing vsphere-monitor-mbean-exporter", e);
            }

            // Triggers initialization of vsphere-monitor-object-mbean-exporter
            try {
                clbf.getBean("vsphere-monitor-object-mbean-exporter");
            } catch (Exception e) {
                logger.warn("Error initializing vsphere-monitor-object-mbean-exporter", e);
            }

            return vsphereMonitor;
        } catch (Exception e) {
            // The context is null when its constructor itself threw.
            if (applicationContext != null) {
                try {
                    applicationContext.close();
                } catch (Exception ex) {
                    logger.warn("Error closing application context after initialization failed", ex);
                }
            }
            // The original exception is rethrown after cleanup.
            throw e;
        } finally {
            // Removed on every path, so a later refresh on the same thread cannot pick up a stale
            // object.
            threadBoundMonitoredObject.remove();
        }
    }

    /**
     * Replaces the special characters in the monitor name that would cause problems when used as a
     * JMX Object Name.
     *
     * @param name Vsphere server name, as it appears in configuration
     * @return String with any invalid JMX characters replaced
     */
    private String getCleanedServerName(String name) {
        // Example: "a,b=c" becomes "a_b_c". Any '?' produced by the UTF-8 conversion is also
        // turned into '_' by the replacements below.
        String cleanedName = name;
        final char replacement = '_';

        // if not using double byte characters, convert UTF-8 to ?
        if (!ServerInfoUtils.isUsingDoubleByteCharacters()) {
            cleanedName = StringUtils.convertUTF8ToQuestionMark(cleanedName);
        }

        // ONLY replace these characters for JMX: , = * ? + : "
        cleanedName = cleanedName.replace(',', replacement); // comma
        cleanedName = cleanedName.replace('=', replacement); // equals
        cleanedName = cleanedName.replace('*', replacement); // asterisk
        cleanedName = cleanedName.replace('?', replacement); // question
        cleanedName = cleanedName.replace('+', replacement); // plus
        cleanedName = cleanedName.replace(':', replacement); // colon
        cleanedName = cleanedName.replace('\"', replacement); // quote
        return cleanedName;
    }

    /**
     * Replaces the monitoredVsphereObject bean with the current {@link #threadBoundMonitoredObject}.
     */
    public static class VsphereMonitorFactoryBPR implements BeanPostProcessor {

        public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
            // Only the bean named monitoredVsphereObject is replaced, and only while createMonitor
            // has bound an object on this thread; otherwise the original bean is kept.
            if ("monitoredVsphereObject".equals(beanName)) {
                MonitoredObject monitoredObject = threadBoundMonitoredObject.get();
                if (monitoredObject != null) {
                    return monitoredObject;
                }
            }
            return bean;
        }

        public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
            return bean;
        }
    }
}
