/*
 * Builds one DatabaseMonitor per monitored database by assembling a child Spring XML context, with
 * the repository monitor's core service context as its parent. The config and properties files it
 * loads depend on the database type, its version and per-database parameters. While the context is
 * built, the properties object is held in a ThreadLocal so that DatabaseMonitorFactoryBPR can swap
 * it in for the monitoredDatabaseProperties bean during refresh on the same thread. After refresh,
 * triggers and services are fetched eagerly and some are handed to the monitor. On any failure the
 * monitor is aborted, the context is closed and the exception is rethrown, and the ThreadLocal is
 * cleared in every case.
 */
package com.zaltadex.idc.database;

import com.zaltadex.idc.database.anomalies.service.AnomalyDetectionService;
import com.zaltadex.idc.database.anomalies.service.AnomalyPredictionService;
import com.zaltadex.idc.database.indexanalysis.service.IndexAnalysisService;
import com.zaltadex.idc.database.service.PerformanceSchemaService;
import com.zaltadex.idc.iostats.IOStatsUtils;
import com.zaltadex.idc.repo.RepositoryMonitor;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.utils.ServerInfoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.quartz.Scheduler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public class DatabaseMonitorFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseMonitorFactory.class);
    /**
     * Static, so every factory instance shares it, but each thread sees only the properties it set
     * itself.
     */
    private static final ThreadLocal<MonitoredDatabaseProperties> threadBoundProps = new ThreadLocal<>();

    /**
     * Both setters must be called before createDatabaseMonitor, which dereferences
     * repositoryMonitor for the parent context and parameterService through getEnabled.
     */
    private RepositoryMonitor repositoryMonitor;
    private IgniteParameterService parameterService;

    public void setRepositoryMonitor(RepositoryMonitor repositoryMonitor) {
        this.repositoryMonitor = repositoryMonitor;
    }

    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    public DatabaseMonitor createDatabaseMonitor(MonitoredDatabaseProperties properties)
            throws Exception {
        Integer id = properties.getId();
        String name = properties.getName();
        DatabaseType databaseType = properties.getDatabaseType();
        boolean isRealTimeEnabled = getEnabled(id, Parameter.SQLTEXT_REAL_TIME_ENABLED);
        // Text polling is skipped when real-time SQL text is enabled. For example, a type that
        // requires text poll, with the parameter set to true, gives false.
        boolean textPollRequired = databaseType.isTextPollRequired() && !isRealTimeEnabled;
        // getEnabled gives false when the parameter has no value, so plan polling stays off unless
        // it is set for this database.
        boolean planPollRequired = databaseType.isPlanPollRequired() && getEnabled(id, Parameter.PLANPOLL_ENABLED);
        boolean iostatsRequired = IOStatsUtils.supportedDatabase(properties.getDatabaseVersion());
        // The type must require plan polls whatever the PLANPOLL_ENABLED parameter says. The
        // support flag, SQLSERVER or POSTGRESQL alone is not enough, so a type whose
        // isPlanPollRequired is false never gets index analysis.
        boolean indexAnalysisRequired = (properties.isIndexAnalysisSupported() || (databaseType == DatabaseType.SQLSERVER) || (databaseType == DatabaseType.POSTGRESQL)) && databaseType.isPlanPollRequired();
        // Held at true, so the anomaly config file, its triggers and its services are included for
        // every database.
        boolean anomalyRequired = true;
        boolean deadlockPollRequired = databaseType.isDeadlockPollSupported();

        LOGGER.debug("Creating monitor for database [id={}, name={}, type={}]", id, name, databaseType);

        // The two lists grow in step, each XML file paired with its properties file, and the three
        // base pairs below are always loaded.
        List<String> configFiles = new ArrayList<>();
        List<Resource> propertiesFiles = new ArrayList<>();
        configFiles.add("/spring/idc-monitor.xml");
        configFiles.add("/spring/idc-monitor-quickpoll.xml");
        configFiles.add("/spring/idc-monitor-metrics.xml");
        propertiesFiles.add(new ClassPathResource("properties/idc-monitor.properties"));
        propertiesFiles.add(new ClassPathResource("properties/idc-monitor-quickpoll.properties"));
        propertiesFiles.add(new ClassPathResource("properties/idc-monitor-metrics.properties"));
        if (textPollRequired) {
            configFiles.add("/spring/idc-monitor-textpoll.xml");
            propertiesFiles.add(new ClassPathResource("properties/idc-monitor-textpoll.properties"));
        }
        if (planPollRequired) {
            configFiles.add("/spring/idc-monitor-planpoll.xml");
            propertiesFiles.add(new ClassPathResource("properties/idc-monitor-planpoll.properties"));
        }
        if (iostatsRequired) {
            configFiles.add("/spring/idc-monitor-iostats.xml");
            propertiesFiles.add(new ClassPathResource("properties/idc-monitor-iostats.properties"));
        }
        if (deadlockPollRequired) {
            configFiles.add("/spring/idc-monitor-deadlockpoll.xml");
            propertiesFiles.add(new ClassPathResource("properties/idc-monitor-deadlockpoll.properties"));
        }
        if (indexAnalysisRequired) {
            configFiles.add("/spring/idc-monitor-index-analysis.xml");
            propertiesFiles.add(new ClassPathResource("properties/idc-monitor-index-analysis.properties"));
        }
        if (anomalyRequired) {
            configFiles.add("/spring/idc-monitor-anomaly.xml");
            propertiesFiles.add(new ClassPathResource("properties/idc-monitor-anomaly.properties"));
        }
        // The type-specific pair always goes last. For example, DatabaseType.MYSQL gives
        // /spring/idc-monitor-db-mysql.xml and properties/idc-monitor-db-mysql.properties.
        String databaseName = databaseType.name().toLowerCase();
        String databaseConfigFile = "/spring/idc-monitor-db-" + databaseName + ".xml";
        String databaseConfigProps = "properties/idc-monitor-db-" + databaseName + ".properties";
        configFiles.add(databaseConfigFile);
        propertiesFiles.add(new ClassPathResource(databaseConfigProps));

        String[] configArray = configFiles.toArray(new String[0]);

        ClassPathXmlApplicationContext applicationContext = null;
        DatabaseMonitor databaseMonitor = null;
        ConfigurableListableBeanFactory beanFactory;
        try {

            // Must be set before the context is created and refreshed on this thread, because the
            // post-processor reads it from here during bean creation.
            threadBoundProps.set(properties);

            // The false argument defers refresh so the placeholder configurer can be attached
            // first. Beans in the core service context are visible as parent beans.
            applicationContext = new ClassPathXmlApplicationContext(configArray, false, repositoryMonitor.getCoreServiceContext());

            PropertyPlaceholderConfigurer appProperties = new PropertyPlaceholderConfigurer();
            // JVM system properties take precedence over values from the files and from the local
            // properties below.
            appProperties.setSystemPropertiesMode(PropertyPlaceholderConfigurer.SYSTEM_PROPERTIES_MODE_OVERRIDE);
            appProperties.setLocations(propertiesFiles.toArray(new Resource[0]));

            // Local properties supply per-database placeholder values, and jmx.database.name holds
            // the cleaned name for MBean naming.
            Properties databaseProps = new Properties();
            databaseProps.setProperty("database.id", id.toString());
            databaseProps.setProperty("database.name", name);
            databaseProps.setProperty("jmx.database.name", getCleanedDatabaseName(name));
            appProperties.setProperties(databaseProps);
            // If no source resolves a placeholder, refresh throws, and the catch below handles it.
            appProperties.setIgnoreUnresolvablePlaceholders(false);

            applicationContext.addBeanFactoryPostProcessor(appProperties);

            // Allow circular references between the monitor's beans
            applicationContext.setAllowCircularReferences(true);
            applicationContext.refresh();

            beanFactory = applicationContext.getBeanFactory();

            // force creation of any lazily-loaded quartz jobs
            databaseMonitor = (DatabaseMonitor) beanFactory.getBean("databaseMonitor");

            LOGGER.trace("Created DatabaseMonitor: {}", databaseMonitor);

            // PostgreSQL triggers are requested only for that type. The type-specific and feature
            // beans below follow the same flags that chose their config files.
            if (databaseType == DatabaseType.POSTGRESQL) {
                beanFactory.getBean("postgresqlSettingsPollTrigger");
                beanFactory.getBean("postgreSqlExamplePollTrigger");
            }

            if (textPollRequired) {
                beanFactory.getBean("textPollTrigger");
            }

            if (planPollRequired) {
                beanFactory.getBean("planPollTrigger");
                beanFactory.getBean("planPollListenerContainer");
            }

            if (iostatsRequired) {
                beanFactory.getBean("ioStatsScheduler");
            }

            // These come from idc-monitor-metrics.xml, which is always loaded, so they are fetched
            // unconditionally.
            beanFactory.getBean("metricsQueryPersistorTrigger");
            beanFactory.getBean("metricsResultCacheListenerContainer");

            if (indexAnalysisRequired) {
                beanFactory.getBean("indexAnalysisTrigger");
                databaseMonitor.setIndexAnalysisService((IndexAnalysisService) beanFactory.getBean("indexAnalysisService"));
            }

            if (anomalyRequired) {
                beanFactory.getBean("anomalyPredictionTrigger");
                databaseMonitor.setAnomalyPredictionService((AnomalyPredictionService) beanFactory.getBean("anomalyPredictionService"));
                beanFactory.getBean("anomalyDetectionTrigger");
                databaseMonitor.setAnomalyDetectionService((AnomalyDetectionService) beanFactory.getBean("anomalyDetectionService"));
            }

            if (deadlockPollRequired) {
                beanFactory.getBean("deadlockPollTrigger");
                beanFactory.getBean("deadlockPollService");
            }

            if (databaseType == DatabaseType.MYSQL) {
                beanFactory.getBean("mySqlDigestPollTrigger");
                beanFactory.getBean("mySqlExamplePollTrigger");
                databaseMonitor.setPerformanceSchemaService((PerformanceSchemaService) beanFactory.getBean("performanceSchemaService"));
            }

            if (databaseType == DatabaseType.MARIADB) {
                beanFactory.getBean("mariaDBDigestPollTrigger");
                beanFactory.getBean("mariaDBExamplePollTrigger");
                databaseMonitor.setPerformanceSchemaService((PerformanceSchemaService) beanFactory.getBean("performanceSchemaService"));
            }

            // Gated by the version check on the properties rather than by the database type, and
            // no extra config file is added for it here.
            if (properties.isAGSupportedForVersion()) {
                beanFactory.getBean("agPollTrigger");
                beanFactory.getBean("agPollService");
            }

            if (databaseType == DatabaseType.DB2) {
                beanFactory.getBean("dbnamePollTrigger");
                beanFactory.getBean("dbnamePollService");
                databaseMonitor.setDbnameScheduler(
                        (Scheduler) beanFactory.getBean("dbnamePollScheduler"));
            }

            // A failure here is only logged, so monitor creation still succeeds.
            try {
                beanFactory.getBean("monitor-mbean-exporter");
            } catch (Exception e) {
                LOGGER.warn("Error initializing MBean exporter for database [{}]", name, e);
            }

        } catch (Exception e) {
            // databaseMonitor is non-null only if the failure happened after the monitor bean was
            // obtained. It is aborted before its context is closed.
            if (databaseMonitor != null) {
                try {
                    databaseMonitor.abort();
                } catch (Exception ignored) {
                    LOGGER.warn("Error aborting database monitor startup after initialization failed", ignored);
                }
            }
            if (applicationContext != null) {
                try {
                    applicationContext.close();
                } catch (Exception ignored) {
                    LOGGER.warn("Error closing application context after initialization failed", ignored);
                }
            }
            // Rethrows the original exception, while cleanup failures are only logged.
            throw e;
        } finally {
            // Cleared on success and failure alike, so this thread does not carry these properties
            // into later bean creation.
            threadBoundProps.remove();
        }

        return databaseMonitor;
    }

    /**
     * A missing parameter value counts as disabled.
     */
    private boolean getEnabled(Integer databaseId, Parameter parameter) {
        ParameterValue value = parameterService.getDatabaseParameterValue(databaseId, parameter);
        return ((value != null) && value.getBoolean());
    }

    /**
     * Replaces characters that have special meaning in JMX ObjectName values with '_', so
     * "sales:db=1" becomes "sales_db_1". The replacements run after the optional UTF-8 conversion,
     * so they also apply to its output.
     */
    private String getCleanedDatabaseName(String databaseName) {
        String displayName = databaseName;
        if (!ServerInfoUtils.isUsingDoubleByteCharacters()) {
            displayName = StringUtils.convertUTF8ToQuestionMark(displayName);
        }

        // MBean name needs some minor tweaks
        char sub = '_';
        return displayName.replace(',', sub)
                .replace('=', sub)
                .replace('*', sub)
                .replace('?', sub)
                .replace('+', sub)
                .replace(':', sub)
                .replace('"', sub);
    }

    /**
     * Use a Bean Post Processor to inject the MonitoredDatabaseProperties into
     * the spring framework before the beans are inited.
     */
    public static class DatabaseMonitorFactoryBPR implements BeanPostProcessor {

        /**
         * Returns the thread's properties only for the bean named monitoredDatabaseProperties, and
         * only while createDatabaseMonitor has set them. Any other bean, any other thread, or an
         * unset value leaves the original bean.
         */
        @Override
        public Object postProcessBeforeInitialization(
                Object bean, String beanName) throws BeansException {
            if ("monitoredDatabaseProperties".equals(beanName)) {
                MonitoredDatabaseProperties props = threadBoundProps.get();
                if (props != null) {
                    return props;
                }
            }
            return bean;
        }

        /**
         * Changes nothing after initialization, because the swap has already happened before it.
         */
        @Override
        public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
            return bean;
        }

    }
}
