/*
 * Manages user-defined database metrics: it lists them, loads and checks a single one, runs trial
 * queries, and saves or deletes metrics. A save is validated first. It then writes the metric's
 * properties and query XML files through CustomMetricsXMLWriter, registers the query with
 * DatabaseMetricsQueryFactory, swaps the scheduled query jobs on the database monitors and finally
 * updates the metric service. A delete undoes the same steps and leaves repository cleanup to a
 * background thread. Save and delete are synchronized on this instance, so the XML files and
 * schedulers are never changed by two of these calls at once. Every collaborator is injected
 * through a setter and must be set before any method that uses it is called.
 */
package com.zaltadex.iwc.metrics.custom;

import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.metrics.domain.DatabaseMetricsQuery;
import com.zaltadex.idc.database.metrics.domain.MetricsQuery;
import com.zaltadex.idc.database.metrics.domain.MetricsQueryTarget;
import com.zaltadex.idc.database.metrics.domain.SupportedDatabase;
import com.zaltadex.idc.database.metrics.factory.DatabaseMetricsQueryFactory;
import com.zaltadex.idc.database.metrics.service.MetricsQuerySchedulerService;
import com.zaltadex.idc.repo.datasource.RepositoryDataSource;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.datasource.DestroyableDataSource;
import com.zaltadex.ignite.common.jdbc.datasource.ThreadBoundDataSource;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.AbstractRepositoryService;
import com.zaltadex.iwc.core.dao.KeyGeneratorDao;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.metrics.DatabaseMetric;
import com.zaltadex.iwc.database.metrics.service.DatabaseMetricInstanceService;
import com.zaltadex.iwc.metrics.custom.exceptions.CustomMetricDeleteException;
import com.zaltadex.iwc.metrics.custom.exceptions.CustomMetricException;
import com.zaltadex.iwc.metrics.custom.exceptions.CustomMetricNotFoundException;
import com.zaltadex.iwc.metrics.custom.exceptions.CustomMetricSaveException;
import com.zaltadex.iwc.metrics.custom.exceptions.InvalidCustomMetricException;
import com.zaltadex.iwc.metrics.custom.exceptions.InvalidMetricPropertyException;
import com.zaltadex.iwc.metrics.dao.MetricsDataDao;
import com.zaltadex.iwc.metrics.dao.MetricsPropertiesDao;
import com.zaltadex.iwc.metrics.domain.MetricName;
import com.zaltadex.iwc.metrics.domain.MetricThreshold;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.text.StringEscapeUtils;

public class CustomMetricsServiceImpl extends AbstractRepositoryService implements CustomMetricsService {

    private DatabaseManager databaseManager;
    private DatabaseMetricInstanceService metricService;
    private RepositoryDataSource repositoryDataSource;
    private CustomMetricTestDao metricTestDao;
    private KeyGeneratorDao keyGeneratorDao;
    private MetricsPropertiesDao metricPropsDao;
    private MetricsDataDao metricDataDao;

    /**
     * One writer is created per service instance and shared by saveMetric and deleteMetric, whose
     * synchronization keeps its file edits from overlapping.
     */
    private CustomMetricsXMLWriter xmlFileWriter = new CustomMetricsXMLWriter();

    public void setRepositoryDataSource(RepositoryDataSource repositoryDataSource) {
        this.repositoryDataSource = repositoryDataSource;
    }

    public void setDatabaseManager(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    public void setDatabaseMetricService(DatabaseMetricInstanceService metricService) {
        this.metricService = metricService;
    }

    public void setMetricTestDao(CustomMetricTestDao metricTestDao) {
        this.metricTestDao = metricTestDao;
    }

    public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao) {
        this.keyGeneratorDao = keyGeneratorDao;
    }

    public void setMetricsPropertiesDao(MetricsPropertiesDao metricPropsDao) {
        this.metricPropsDao = metricPropsDao;
	}

    public void setMetricsDataDao(MetricsDataDao metricDataDao) {
        this.metricDataDao = metricDataDao;
	}

    @Override
    public List<String> getMetricCategories() {
        return metricService.getMetricCategories();
    }

    /**
     * Keeps a user-defined metric only when exactly one query is registered for its name and that
     * query supports exactly one database. Every other metric is logged at info level and skipped.
     * The result is sorted by the natural ordering of CustomMetricProperties.
     */
    @Override
    public List<CustomMetricProperties> getCustomDatabaseMetricProperties() {
        List<CustomMetricProperties> props = new ArrayList<>();

        for (DatabaseMetric m : metricService.getUserDefinedMetrics()) {
            String metricName = m.getName();
            List<? extends MetricsQuery> queries = DatabaseMetricsQueryFactory.getMetricsQueryForName(metricName);

            if (queries.size() == 1) {
                MetricsQuery query = queries.get(0);

                List<SupportedDatabase> supportedDatabaseTypes = query.getSupportedDatabases();

                if (supportedDatabaseTypes.size() == 1) {
                    SupportedDatabase supportedDatabase = supportedDatabaseTypes.get(0);
                    props.add(new CustomMetricProperties(m, supportedDatabase));
                } else if (supportedDatabaseTypes.isEmpty()) {
                    logger.info("Excluding user-defined metric [name={},displayName={}] because no supported databases were found.",
                            metricName, m.getDisplayName());
                } else {
                    logger.info("Excluding user-defined metric [name={},displayName={}] because more than one supported" +
                                    " databases were found [{}].", metricName, m.getDisplayName(),
                            supportedDatabaseTypes.size());
                }
            } else if (queries.isEmpty()) {
                logger.info("Excluding user-defined metric [name={},displayName={}] because no metrics queries were" +
                        " found.", metricName, m.getDisplayName());
            } else {
                // Builds the list of query IDs for the log with a trailing comma; for example,
                // queries 5 and 7 give "5,7,".
                String queryIdText = "";
                for (MetricsQuery query : queries) {
                    queryIdText += query.getInternalID() + ",";
                }
                logger.info("Excluding user-defined metric [name={},displayName={}] because more than one metrics" +
                                " queries were found [queryIds={}].", metricName, m.getDisplayName(), queryIdText);
            }
        }

        Collections.sort(props);

        return props;
    }

    /**
     * Loads a metric and rejects it unless its data bundle has both QUERY_TYPE and METRIC_TYPE
     * entries and exactly one query is registered under its name. That query is cast to
     * DatabaseMetricsQuery before CustomMetric is built from it. An unknown name throws the
     * not-found exception with the name set and the id left null.
     */
    @Override
    public CustomMetric getCustomMetric(String metricName) throws CustomMetricException {
        DatabaseMetric metric = metricService.getUserDefinedMetricByName(metricName);

        if (metric == null) {
            throw new CustomMetricNotFoundException(metricName, null);
        }

        CustomMetricDataBundle metricData = metric.getCustomMetricDataBundle();
        if (metricData.getData("QUERY_TYPE") == null) {
            String msg = "Custom metric [name=" + metricName + ",displayName=" + metric.getDisplayName() + "] is not" +
                    " valid. The custom metric query type is null.";

            // The message is logged in Java-escaped, single-line form so that text in the metric
            // name cannot split the log entry. The exception still carries the raw message.
            logger.info("{}", StringEscapeUtils.escapeJava(msg).replaceAll("[\\r\\n]"," "));
            throw new InvalidCustomMetricException(msg, metricName);
        }

        if (metricData.getData("METRIC_TYPE") == null) {
            String msg = "Custom metric [name=" + metricName + ",displayName=" + metric.getDisplayName() + "] is not" +
                    " valid. The custom metric type is null.";

            logger.info("{}", StringEscapeUtils.escapeJava(msg).replaceAll("[\\r\\n]"," "));
            throw new InvalidCustomMetricException(msg, metricName);
        }

        List<? extends MetricsQuery> queries = DatabaseMetricsQueryFactory.getMetricsQueryForName(metric.getName());
        if (queries.size() == 1) {
            return CustomMetric.getCustomMetric(metric, (DatabaseMetricsQuery) queries.get(0));
        } else {
            String msg = "Custom metric [name=" + metricName + ",displayName=" + metric.getDisplayName() + "] is not" +
                    " valid. The metric must be associcated with one query [numQueries=" + queries.size() + "]";

            logger.info("{}", StringEscapeUtils.escapeJava(msg).replaceAll("[\\r\\n]"," "));
            throw new InvalidCustomMetricException(msg, metricName);
        }
    }

    /**
     * Runs the caller's SQL exactly as given; shares the data source handling with the wait test
     * below.
     */
    @Override
    public Long runQueryMetricTest(final MonitoredDatabase database, final String metricQuery, final int queryTimeout,
            final CustomMetricQueryType metricQueryType, final int heartbeat, MetricsQueryTarget target) throws Exception {
        return runMetricQuery(database, metricQuery, queryTimeout, metricQueryType, heartbeat, target);
    }

    @Override
    public Long runWaitMetricTest(final MonitoredDatabase database, final String waitName, final int queryTimeout,
			MetricsQueryTarget target) throws Exception {
    	// The SQL comes from a CustomWaitTimeMetric built around the given wait event name. It
    	// always runs as WAIT_TIME with a heartbeat of 0.
    	CustomWaitTimeMetric customWaitMetric = new CustomWaitTimeMetric();
    	customWaitMetric.setWaitEventName(waitName);
        return runMetricQuery(database, customWaitMetric.getSql(), queryTimeout, CustomMetricQueryType.WAIT_TIME, 0, target);
    }

	/**
	 * Picks the data source from the target: the monitored database's own source, or the shared
	 * repository source for any other target. It binds that source and its type to the current
	 * thread for the duration of the DAO call. The finally block always unbinds it. It destroys
	 * only a monitored database's source, which is assumed to be a DestroyableDataSource; the
	 * repository source is a long-lived field and stays open.
	 */
	private Long runMetricQuery(final MonitoredDatabase database, final String metricQuery, final int queryTimeout,
			final CustomMetricQueryType metricQueryType, final int heartbeat, MetricsQueryTarget target)	throws Exception {
		DataSource datasource = null;
		DatabaseType dbType = null;
		boolean isMonitoredDatabase = false;

		try {
			if (target == MetricsQueryTarget.MONITORED_DATABASE) {
				datasource = database.getDatabaseDataSource();
				dbType = database.getDatabaseType();
				isMonitoredDatabase = true;
			} else { // runs in repository database
				datasource = repositoryDataSource;
				dbType = repositoryDataSource.getDatabaseType();
			}

			ThreadBoundDataSource.set(datasource, dbType);
			return metricTestDao.runMetricQuery(database, metricQuery, queryTimeout, heartbeat, metricQueryType);
		} finally {
			// The source is still null only if fetching it failed, in which case nothing was bound
			// and there is nothing to clear.
			if (datasource != null) {
				ThreadBoundDataSource.clear(false);
				if (isMonitoredDatabase) {
					((DestroyableDataSource) datasource).destroy();
				}
			}
		}
	}

    /**
     * A null name means a new metric. A non-null name must match an existing metric, which
     * getCustomMetric loads or rejects. When the enabled flag has flipped, both change flags stay
     * true. Otherwise each is recomputed, and the writer receives a null file name for any file
     * that needs no rewrite. Query jobs are rebuilt only when query properties changed, and the
     * metric service is touched only when display properties changed. A CustomMetricException
     * passes through unchanged; any other failure is wrapped in CustomMetricSaveException.
     */
    @Override
    public synchronized void saveMetric(CustomMetric customMetric) throws CustomMetricException {
        String displayName = customMetric.getDisplayName();

        try {
            CustomMetric origMetric = null;
            boolean saveNewMetric = true;

            // Loading the stored copy here also makes an update of an unknown or invalid metric
            // fail before any file is written.
            if (customMetric.getName() != null) {
                origMetric = getCustomMetric(customMetric.getName());
                saveNewMetric = false;
            }

            // Validate the custom metric before we mess with the xml files
            validateMetricForSave(customMetric, origMetric);

            String propertiesFileName = metricService.getUserDefinedMetricPropertiesFile(customMetric.getDatabaseType());
            String queriesFileName = DatabaseMetricsQueryFactory.getUserDefinedMetricQueriesFile();

            boolean propsHaveChanged = true;
            boolean queryPropsHaveChanged = true;

            if (saveNewMetric) {
                // New names come from the CUSTOM_METRIC key sequence, e.g. a key of 12 gives
                // "CustomMetric-12". The name is set on the caller's object before the XML is
                // written.
                String name = "CustomMetric-" + keyGeneratorDao.generateKey("CUSTOM_METRIC");
                customMetric.setName(name);

                logger.info("Saving new custom metric [name={}, displayName={}]: {}", name, customMetric.getDisplayName(), customMetric);
                xmlFileWriter.addMetric(customMetric, propertiesFileName, queriesFileName);

            } else {

                // Toggling enabled forces both files and the query jobs to be rewritten, since
                // both flags keep their initial true.
                if (customMetric.isEnabled() == origMetric.isEnabled()) {
                    propsHaveChanged = getMetricPropertiesChanged(customMetric, origMetric);
                    queryPropsHaveChanged = getQueryPropertiesChanged(customMetric, origMetric);
                }
                logger.info("Updating custom metric [name={}, displayName={},propsChanged={},queryChanged={}]: {}",
                        customMetric.getName(), customMetric.getDisplayName(), propsHaveChanged, queryPropsHaveChanged, customMetric);
                xmlFileWriter.updateMetric(customMetric, (propsHaveChanged ? propertiesFileName : null),
                        (queryPropsHaveChanged ? queriesFileName : null));
            }

            if (queryPropsHaveChanged) {

                // The query ID is read before the factory call, so removing the old job uses the
                // ID in effect beforehand. The ID the factory returns is the one logged for the
                // new job.
                Integer queryId = customMetric.getInternalQueryId();

                DatabaseMetricsQuery query = DatabaseMetricsQueryFactory.addOrUpdateCustomMetricQuery(customMetric);

                Integer newQueryId = query.getInternalID();
                logger.info("Query for custom metric [name={}, displayName={}] has been assigned ID [{}]",
                        customMetric.getName(), customMetric.getDisplayName(), newQueryId);

                for (DatabaseMonitor monitor : databaseManager.getDatabaseMonitors()) {
                    // Only running monitors are touched here; a stopped monitor keeps whatever
                    // jobs it had.
                    if (monitor.isRunning()) {
                        MetricsQuerySchedulerService scheduler = monitor.getMetricsQuerySchedulerService();

                        // A new metric has no earlier job to stop, so removal is skipped for it.
                        if (!saveNewMetric) {
                            logger.debug("Stopping query [id={}] job in database [{}] for metric [{}]",
                                    queryId, monitor.getName(), customMetric.getDisplayName());
                            scheduler.removeMetricsQueryJob(monitor.getMetricsScheduler(), queryId);
                        }

                        // A job is scheduled only for an enabled metric, and only on monitors
                        // whose database properties the query supports.
                        if (customMetric.isEnabled() && query.supportsDatabase(monitor.getMonitoredDatabaseProperties())) {
                            logger.debug("Scheduling query job in database [{}] for metric [{}] with Query ID = {}",
                                     monitor.getName(), customMetric.getDisplayName(), newQueryId);
                            // Each monitor gets its own clone, so no two schedulers share one
                            // query object.
                            DatabaseMetricsQuery newQuery = (DatabaseMetricsQuery) query.clone();
                            scheduler.scheduleMetricsQueryJob(monitor.getMetricsScheduler(), newQuery);
                        }
                    }
                }
            }

            if (propsHaveChanged) {
                // The metric service learns about the metric only after the files and jobs are in
                // place. A failure earlier in the save leaves the service's view unchanged.
                if (saveNewMetric) {
                    metricService.addUserDefinedMetric(customMetric);
                } else {
                    metricService.updateUserDefinedMetric(customMetric);
                }
            }

        } catch (Exception e) {
            logger.error("Erroring saving metric [{}]: {}", displayName, e, e);

            if (e instanceof CustomMetricException) {
                throw (CustomMetricException) e;
            } else {
                throw new CustomMetricSaveException("An error occurred saving the metric [" + e + "]", e);
            }
        }
    }

    /**
     * Removes the metric in this order: XML files, the registered query, the query job on every
     * monitor, the metric service entry, and then repository rows on a separate thread. An unknown
     * name fails at the first step, before anything is changed.
     */
    @Override
    public synchronized void deleteMetric(String metricName) throws CustomMetricException {
        // Starts as the raw name so that the error log still names something when the lookup
        // itself fails.
        String displayName = metricName;

        try {
            CustomMetric origMetric = getCustomMetric(metricName);

            displayName = origMetric.getDisplayName();

            logger.info("Deleting custom metric [name={}, displayName={}]", origMetric.getName(),
                    origMetric.getDisplayName());
            String propertiesFileName = metricService.getUserDefinedMetricPropertiesFile(origMetric.getDatabaseType());
            String queriesFileName = DatabaseMetricsQueryFactory.getUserDefinedMetricQueriesFile();
            xmlFileWriter.deleteMetric(origMetric, propertiesFileName, queriesFileName);

            Integer queryID = origMetric.getInternalQueryId();

            // Remove the query of this custom metric
            DatabaseMetricsQueryFactory.removeMetricQuery(queryID);

            // Unlike saveMetric, this does not check isRunning, so the job is removed from every
            // monitor the manager returns.
            for (DatabaseMonitor monitor : databaseManager.getDatabaseMonitors()) {
                logger.debug("Stopping query job in database [{}] for metric [{}]", monitor.getName(),
                        origMetric.getDisplayName());
                MetricsQuerySchedulerService scheduler = monitor.getMetricsQuerySchedulerService();
                scheduler.removeMetricsQueryJob(monitor.getMetricsScheduler(), queryID);
            }

            metricService.removeUserDefinedMetric(origMetric);

            logger.debug("Starting MetricDeletionThread for metric [name={}, displayName={}]", origMetric.getName(),
            		origMetric.getDisplayName());
            // The thread is started and not joined, so deleteMetric returns before the repository
            // rows are gone. Failures in that thread are only logged at debug level and never
            // reach the caller.
            MetricDeletionThread thread = new MetricDeletionThread(origMetric.getMetricName());
            thread.start();
            
        } catch (Exception e) {
            logger.error("Erroring deleting metric [{}]: {}", displayName, e, e);

            if (e instanceof CustomMetricException) {
                throw (CustomMetricException) e;
            } else {
                throw new CustomMetricDeleteException("An error occurred deleting the metric [" + e + "]", e);
            }
        }
    }

    /**
     * Looks a metric up by id. When none matches, the not-found exception carries the id and
     * leaves the name null.
     */
    @Override
    public String getMetricName(String metricId) throws CustomMetricException {
        DatabaseMetric metric = metricService.getUserDefinedMetricById(metricId);

        if (metric == null) {
            throw new CustomMetricNotFoundException(null, metricId);
        }

        return metric.getName();
    }

    /**
     * Returns true at the first difference among display-level properties. Display name and
     * category are compared with equals and so must be non-null on cm1; validation ensures this
     * for the metric being saved. Description and units are compared through the null-safe
     * StringUtils.equals. Query type counts here as well as in the query check.
     */
    private boolean getMetricPropertiesChanged(CustomMetric cm1, CustomMetric cm2) {
        if (cm1.isEnabled() != cm2.isEnabled()) {
            return true;
        } else if (!cm1.getDisplayName().equals(cm2.getDisplayName())) {
            return true;
        } else if (!cm1.getCategory().equals(cm2.getCategory())) {
            return true;
        } else if (!StringUtils.equals(cm1.getDescription(), cm2.getDescription())) {
            return true;
        }

        MetricThreshold warningThreshold1 = cm1.getWarningThreshold();
        MetricThreshold warningThreshold2 = cm2.getWarningThreshold();
        // Thresholds are compared null-safely. Null against null counts as unchanged; null against
        // a value counts as changed; two values fall back to MetricThreshold.equals.
        if (warningThreshold1 == null && warningThreshold2 != null) {
            return true;
        } else if (warningThreshold1 != null && warningThreshold2 == null) {
            return true;
        } else if (warningThreshold1 != null && !warningThreshold1.equals(warningThreshold2)) {
            return true;
        }

        MetricThreshold criticalThreshold1 = cm1.getCriticalThreshold();
        MetricThreshold criticalThreshold2 = cm2.getCriticalThreshold();
        if (criticalThreshold1 == null && criticalThreshold2 != null) {
            return true;
        } else if (criticalThreshold1 != null && criticalThreshold2 == null) {
            return true;
        } else if (criticalThreshold1 != null && !criticalThreshold1.equals(criticalThreshold2)) {
            return true;
        }

        if (!StringUtils.equals(cm1.getUnits(), cm2.getUnits())) {
            return true;
        } else if (cm1.isPercent() != cm2.isPercent()) {
            return true;
        } else if (cm1.getHeartbeat() != cm2.getHeartbeat()) {
            return true;
        } else if (cm1.getQueryType() != cm2.getQueryType()) {
            return true;
        }
        return false;
    }

    /**
     * Returns true at the first difference among properties that affect the scheduled query. SQL
     * is compared after trimming, so "SELECT 1 " against "SELECT 1" counts as unchanged. Frequency
     * and timeout are compared with !=, as for the heartbeat.
     */
    private boolean getQueryPropertiesChanged(CustomMetric cm1, CustomMetric cm2) {

        if (cm1.isEnabled() != cm2.isEnabled()) {
            return true;
        } else if (!cm1.getSql().trim().equals(cm2.getSql().trim())) {
            return true;
        } else if (cm1.getQueryType() != cm2.getQueryType()) {
            return true;
        } else if (cm1.getQueryFrequency() != cm2.getQueryFrequency()) {
            return true;
        } else if (cm1.getQueryTimeout() != cm2.getQueryTimeout()) {
            return true;
        }

        // Both versions are parsed with cm1's database type. The two strings are swapped relative
        // to the parameter order, which makes no difference because every test below is symmetric.
        DatabaseType dbType = cm1.getDatabaseType();
        String ver1 = cm2.getMinimumVersion();
        String ver2 = cm1.getMinimumVersion();

        // A version without text counts as absent. Blank against blank is skipped. Blank against
        // "12.1" counts as changed. Two non-blank values are compared as DatabaseVersion objects,
        // so equal versions written in different forms may still match.
        if (StringUtils.hasText(ver2) || StringUtils.hasText(ver1)) {
            if (StringUtils.hasText(ver2) && !StringUtils.hasText(ver1)) {
                return true;
            } else if (!StringUtils.hasText(ver2) && StringUtils.hasText(ver1)) {
                return true;
            } else if (!new DatabaseVersion(dbType, ver1).equals(new DatabaseVersion(dbType, ver2))) {
                return true;
            }
        }

        ver1 = cm2.getMaximumVersion();
        ver2 = cm1.getMaximumVersion();

        if (StringUtils.hasText(ver2) || StringUtils.hasText(ver1)) {
            if (StringUtils.hasText(ver2) && !StringUtils.hasText(ver1)) {
                return true;
            } else if (!StringUtils.hasText(ver2) && StringUtils.hasText(ver1)) {
                return true;
            } else if (!new DatabaseVersion(dbType, ver1).equals(new DatabaseVersion(dbType, ver2))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the required properties in a fixed order and throws on the first that fails.
     * DatabaseType.UNKNOWN is rejected with its value in the exception. The type-specific check
     * needs a query for CUSTOM_QUERY metrics and a wait event name for WAIT_TIME metrics. For
     * WAIT_TIME, the metric must actually be a CustomWaitTimeMetric, or the cast throws.
     */
    private void validateMetricForSave(CustomMetric customMetric, CustomMetric origMetric) throws CustomMetricSaveException {
        validateRequiredProperty("Display Name", customMetric.getDisplayName());
        validateRequiredProperty("Category", customMetric.getCategory());
        validateRequiredProperty("Database Type", customMetric.getDatabaseType());
        if (customMetric.getDatabaseType() == DatabaseType.UNKNOWN) {
            throw new InvalidMetricPropertyException("Database Type", customMetric.getDatabaseType().toString());
        }
        validateRequiredProperty("Metric Query Target", customMetric.getQueryTarget());
        validateRequiredProperty("Metric Query Type", customMetric.getQueryType());
        validateRequiredProperty("Metric Type", customMetric.getType());
        if (customMetric.getType() == CustomMetricType.CUSTOM_QUERY) {
            validateRequiredProperty("Metric Query", customMetric.getSql());
        } else if (customMetric.getType() == CustomMetricType.WAIT_TIME) {
            validateRequiredProperty("Wait Name", ((CustomWaitTimeMetric)customMetric).getWaitEventName());
        }
    }

    /**
     * A String value must pass StringUtils.isEmpty, so an empty string fails just as null does.
     * Any other value only has to be non-null.
     */
    private void validateRequiredProperty(String propertyName, Object value) throws InvalidMetricPropertyException {
        if (value instanceof String) {
            if (StringUtils.isEmpty((String) value)) {
               throw new InvalidMetricPropertyException(propertyName);
            }
        } else if (value == null) {
            throw new InvalidMetricPropertyException(propertyName);
        }
    }
    
    
	/**
	 * An inner, non-static thread, so it uses the enclosing service's DAOs and logger. It owns
	 * only the name of the metric being removed.
	 */
	private class MetricDeletionThread extends Thread {
	
		private MetricName metricName;
		
		MetricDeletionThread(MetricName metricName)	{
			super("CustomMetricDeletionThread");
			this.metricName = metricName;
		}
		
		@Override
		public void run() {
			// The thresholds and disabled-state deletes each have their own catch, so a failure in
			// one still lets the next steps run. A failure in the final delete is caught by the
			// outer handler instead.
			try	{
				try	{
					logger.debug("Removing metric [name={}] from CON_METRICS_THRESHOLDS table.", metricName);
					metricPropsDao.deleteMetricsThresholds(metricName);
				} catch (Exception e) {
					logger.debug("Error removing threshold overrides for deleted metric [{}]. This error can safely be ignored.", metricName, e);
				}
				
				try	{
					logger.debug("Removing metric [name={}] from CON_METRICS_DISABLED table.", metricName);
					metricPropsDao.deleteMetricsDisabled(metricName);
				} catch (Exception e) {
					logger.debug("Error removing disabled state for deleted metric [{}]. This error can safely be ignored.", metricName, e);
				}
				
				logger.debug("Removing metric [name={}] from CON_METRICS_ID and CON_METRICS_NAMES database tables.", metricName);
				// Runs last, after the property tables have been cleared for this metric.
				metricDataDao.deleteMetric(metricName, true);
				
			} catch (Exception e) {
				logger.debug("Error occurred in run method while deleting custom metric from Repository", e);
			}
		}
	}
}
