package com.zaltadex.idc.database.metrics.factory;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.metrics.domain.DatabaseMetricsQuery;
import com.zaltadex.idc.database.metrics.domain.DatabaseMetricsQueryList;
import com.zaltadex.idc.database.metrics.domain.MetricsQuery;
import com.zaltadex.idc.database.metrics.domain.SupportedDatabase;
import com.zaltadex.idc.database.metrics.domain.queries.DeltaCalculationMetricsQuery;
import com.zaltadex.idc.database.metrics.domain.queries.DynamicSingleValueMetricsQuery;
import com.zaltadex.idc.database.metrics.domain.queries.SingleValueMetricsQuery;
import com.zaltadex.idc.database.metrics.domain.queries.TimedMetricsQuery;
import com.zaltadex.idc.database.metrics.domain.queries.WaitTimeMetricsQuery;
import com.zaltadex.ignite.common.database.MonitoredDatabasePropertyProvider;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.metrics.custom.CustomMetric;
import com.zaltadex.iwc.metrics.custom.CustomMetricQueryType;
import com.zaltadex.iwc.metrics.domain.MetricName;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.xmlrules.DigesterLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory class that is responsible for converting the metrics query xml files into DatabaseMetricsQueryList objects.
 * It manages the varying versions of metric queries to handle different database versions, filters the queries based
 * on the supported databases and is a centralized place to get other metric query data.
 */
public class DatabaseMetricsQueryFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseMetricsQueryFactory.class);

    private static final String DEFAULT_DIGESTER_RULES_FILE_NAME =
            "resources/metrics/default-metrics-queries-digester-rules.xml";
    private static final String CUSTOM_DIGESTER_RULES_FILE_NAME =
            "resources/metrics/custom-metrics-queries-digester-rules.xml";
    private static final String USERDEFINED_DIGESTER_RULES_FILE_NAME =
            "resources/metrics/userdefined-metrics-queries-digester-rules.xml";

    private static final String DEFAULT_METRICS_QUERIES_FILE_NAME = "resources/metrics/default-metrics-queries.xml";
    private static final String CUSTOM_METRICS_QUERIES_FILE_NAME = "idc/metrics/custom-metrics-queries.xml";
    private static final String USERDEFINED_METRICS_QUERIES_FILE_NAME =
            "idc/metrics/userdefined/userdefined-metrics-queries.xml";

    /**
     * Only the static initializer writes these lists without a lock; after class loading every
     * access holds QUERY_READ_LOCK or QUERY_WRITE_LOCK.
     */
    private static List<DatabaseMetricsQuery> queryList = new ArrayList<DatabaseMetricsQuery>();
    private static List<DatabaseMetricsQuery> disabledQueryList = new ArrayList<DatabaseMetricsQuery>();

    private static ReentrantReadWriteLock METRIC_QUERY_LOCK = new ReentrantReadWriteLock();
    private static ReentrantReadWriteLock.WriteLock QUERY_WRITE_LOCK = METRIC_QUERY_LOCK.writeLock();
    private static ReentrantReadWriteLock.ReadLock QUERY_READ_LOCK = METRIC_QUERY_LOCK.readLock();

    static {
        // Load order is default, custom, then user-defined; each file is appended to the same
        // lists, so a query name may appear once per file.
        loadMetricsQueryFile(DEFAULT_METRICS_QUERIES_FILE_NAME, DEFAULT_DIGESTER_RULES_FILE_NAME);
        loadMetricsQueryFile(CUSTOM_METRICS_QUERIES_FILE_NAME, CUSTOM_DIGESTER_RULES_FILE_NAME);
        loadMetricsQueryFile(USERDEFINED_METRICS_QUERIES_FILE_NAME, USERDEFINED_DIGESTER_RULES_FILE_NAME);
    }

    /**
     * Load the Digester rules file, so that we can convert the metrics query xml into DatabaseMetricsQueryList objects.
     */
    private static Digester getQueryDigester(String digesterRulesFileName) {
        URL rulesUrl = DatabaseMetricsQueryFactory.class.getClassLoader().getResource(digesterRulesFileName);
        if (rulesUrl == null) {
            throw new IllegalStateException(
                    "Unable to load the metrics queries digester rules file [" + digesterRulesFileName + "]");
        }

        Digester queryDigester = DigesterLoader.createDigester(rulesUrl);
        queryDigester.setValidating(false);
        return queryDigester;
    }

    /**
     * Load the queries from a metrics query xml file so that we can convert it into a DatabaseMetricsQueryList object.
     * 
     * @param metricsQueriesFileName
     *            the name of the xml file that contains queries
     * @param digesterRulesFileName
     *            the name of the Digester rules file, so that we can convert the xml into a
     *            DatabaseMetricsQueryList object.
     */
    private static void loadMetricsQueryFile(String metricsQueriesFileName, String digesterRulesFileName) {
        try {
            Digester queryDigester = getQueryDigester(digesterRulesFileName);
            InputStream customQueries =
                    DatabaseMetricsQueryFactory.class.getClassLoader().getResourceAsStream(metricsQueriesFileName);
            // A missing queries file is skipped silently, while a missing rules file throws and is
            // only logged by the catch below.
            if (customQueries != null) {
                // load the metrics queries using the digester
                DatabaseMetricsQueryList customQueryList =
                        (DatabaseMetricsQueryList) queryDigester.parse(customQueries);
                // sort the parsed queries into the enabled and disabled lists
                for (int index = 0; index < customQueryList.size(); index++) {
                    DatabaseMetricsQuery query = customQueryList.get(index);
                    if (query.isEnabled()) {
                        queryList.add(query);
                    } else {
                        disabledQueryList.add(query);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here is logged, not rethrown, so one bad file leaves the queries from
            // earlier files in place and class loading continues.
            LOGGER.error("Failed to load metrics queries in file [{}] due to [{}].", metricsQueriesFileName,
                    e.getMessage(), e);
        }
    }

    /**
     * Method that returns a list of copies of the enabled metric queries that support the given database.
     * 
     * @param databaseProperties
     *            database information
     * @return MetricsQuery list
     */
    public static List<DatabaseMetricsQuery> getMetricsQueryList(MonitoredDatabaseProperties databaseProperties)
            throws Exception {
        QUERY_READ_LOCK.lock();
        try {
            List<DatabaseMetricsQuery> metricsQueries = new ArrayList<DatabaseMetricsQuery>();
            for (DatabaseMetricsQuery metricsQuery : queryList) {
                if (metricsQuery.supportsDatabase(databaseProperties)) {
                    // Each match is cloned so callers can change per-database state without
                    // altering the shared query held in queryList.
                    metricsQueries.add((DatabaseMetricsQuery) metricsQuery.clone());
                }
            }
            return metricsQueries;
        } finally {
            QUERY_READ_LOCK.unlock();
        }
    }

    /**
     * Gets the frequency of the query.
     * 
     * @param internalQueryID
     *            the hash of a metric name produced by the query
     * @param databasePropertyProvider
     *            database information
     * @return frequency of the query, or 0 if no matching query was found
     */
    public static int getMetricsQueryFrequency(Long internalQueryID, MonitoredDatabasePropertyProvider databasePropertyProvider) {
        // A null id or provider returns 0 without taking the lock, the same as a query that is not
        // found.
        if ((internalQueryID != null) && (databasePropertyProvider != null)) {
            QUERY_READ_LOCK.lock();
            try {
                // Only enabled queries are searched, and the first supporting query whose metric
                // name hash matches wins.
                for (DatabaseMetricsQuery query : queryList) {
                    if (query.supportsDatabase(databasePropertyProvider)) {
                        MetricName[] metricsNames = query.getMetricsNames();
                        for (int index = 0; index < metricsNames.length; index++) {
                            if (metricsNames[index] != null) {
                                if (internalQueryID.equals(metricsNames[index].getHash())) {
                                    return query.getFrequency();
                                }
                            }
                        }

                    }
                }
            } finally {
                QUERY_READ_LOCK.unlock();
            }
        }
        return 0;
    }

    /**
     * Method that returns an array of metrics names that are supported by the current server.
     * 
     * @param dbProperties
     *            database information
     * @return a filtered list of metric names
     */
    public static MetricName[] getMetricNames(MonitoredDatabasePropertyProvider dbProperties) {
        if (dbProperties != null) {
            QUERY_READ_LOCK.lock();
            try {
                List<MetricName> metricNames = new ArrayList<MetricName>();
                for (DatabaseMetricsQuery query : queryList) {
                    if (query.supportsDatabase(dbProperties)) {
                        // Null entries in getMetricsNames() are copied into the result as they
                        // are, unlike getMetricsQueryFrequency, which skips them.
                        metricNames.addAll(Arrays.asList(query.getMetricsNames()));
                    }
                }
                return metricNames.toArray(new MetricName[metricNames.size()]);
            } finally {
                QUERY_READ_LOCK.unlock();
            }
        } else {
            return new MetricName[0];
        }
    }

    /**
     * Gets the metrics queries with the given name, enabled or disabled. Multiple metric queries may be defined using
     * the same query name.
     * 
     * @param queryName
     *            the name of the query
     * @return all the metrics queries with the given name
     */
    public static List<MetricsQuery> getMetricsQueryForName(String queryName) {
        // Unlike getMetricsQueryList, the shared instances are returned, not clones, so changes to
        // them affect every other user of the factory.
        List<MetricsQuery> matchingQueriesList = new ArrayList<MetricsQuery>();

        // query is blank, return before trying to lock
        if (!StringUtils.hasText(queryName)) {
            return matchingQueriesList;
        }

        QUERY_READ_LOCK.lock();
        try {
            // check the enabled list first
            for (DatabaseMetricsQuery metricsQuery : queryList) {
                if (queryName.equals(metricsQuery.getName())) {
                    matchingQueriesList.add(metricsQuery);
                }
            }

            // check the disabled list second
            for (DatabaseMetricsQuery metricsQuery : disabledQueryList) {
                // check to see if we have a match
                if (queryName.equals(metricsQuery.getName())) {
                    matchingQueriesList.add(metricsQuery);
                }
            }
        } finally {
            QUERY_READ_LOCK.unlock();
        }

        return matchingQueriesList;
    }

    public static String getUserDefinedMetricQueriesFile() {
        return USERDEFINED_METRICS_QUERIES_FILE_NAME;
    }

    /**
     * Adds or updates a custom metric query.
     * 
     * @param metric
     *            the CustomMetric object.
     * @return the new DatabaseMetricsQuery.
     */
    public static DatabaseMetricsQuery addOrUpdateCustomMetricQuery(CustomMetric metric) {
        // The write lock is reentrant, so calling removeMetricQuery while holding it does not
        // deadlock.
        QUERY_WRITE_LOCK.lock();
        try {
            // remove the query as we are about to add or update it
            Integer queryId = metric.getInternalQueryId();
            if (queryId != null) {
                // A null internal query id means a new metric, so nothing is removed and the query
                // is only added.
                removeMetricQuery(queryId);
            }

            DatabaseMetricsQuery query;
            CustomMetricQueryType queryType = metric.getQueryType();
            if (queryType == CustomMetricQueryType.SINGLE_VALUE) {
                query = new SingleValueMetricsQuery();
                query.setName(metric.getName());
            } else if (queryType == CustomMetricQueryType.TIMED_QUERY) {
                query = new TimedMetricsQuery();
                query.setName(metric.getName());
            } else if (queryType == CustomMetricQueryType.SINGLE_VALUE_DYNAMIC_SQL) {
                query = new DynamicSingleValueMetricsQuery();
                query.setName(metric.getName());
            } else if (queryType == CustomMetricQueryType.WAIT_TIME) {
                query = new WaitTimeMetricsQuery();
                query.setName(metric.getName());
            } else if (queryType.isDeltaQueryType()) {
                query = new DeltaCalculationMetricsQuery();
                // create the new delta metric
                DeltaCalculationMetricsQuery.DeltaCalculationMetric deltaMetric =
                        new DeltaCalculationMetricsQuery.DeltaCalculationMetric();
                deltaMetric.setName(metric.getName());
                deltaMetric.setExpression(metric.getQueryType().getJaninoExpression());
                deltaMetric.setBranch(metric.getBranch());
                ((DeltaCalculationMetricsQuery) query).addMetric(deltaMetric);
            } else {
                // Throwing here leaves the query removed above unreplaced, because the removal is
                // not undone.
                throw new UnsupportedOperationException("Invalid CustomMetricType [" + queryType + "]");
            }

            query.setEnabled(metric.isEnabled());
            query.setBranch(metric.getBranch());
            query.setFrequency(metric.getQueryFrequency());
            query.setQueryTimeout(metric.getQueryTimeout());
            query.setQueryTarget(metric.getQueryTarget());
            query.setStartDelay(metric.getStartDelay());
            query.setSql(metric.getSql());

            // add the database types supported by the query
            SupportedDatabase supportedDatabase = new SupportedDatabase();
            // Each custom query supports exactly one database type and version range.
            supportedDatabase.setDatabaseType(metric.getDatabaseType().toString());
            supportedDatabase.setMaximumVersion(metric.getMaximumVersion());
            supportedDatabase.setMinimumVersion(metric.getMinimumVersion());
            query.addSupportedDatabase(supportedDatabase);

            // Enabled and disabled queries are kept apart, so toggling isEnabled on a stored query
            // does not move it; re-adding through this method does.
            if (query.isEnabled()) {
                queryList.add(query);
            } else {
                disabledQueryList.add(query);
            }
            return query;
        } finally {
            QUERY_WRITE_LOCK.unlock();
        }
    }

    /**
     * Removes the metric query associated with the given internal metric id.
     * 
     * @param metricInternalId
     *            the internal metric id
     */
    public static void removeMetricQuery(Integer metricInternalId) {
        QUERY_WRITE_LOCK.lock();
        try {
            boolean isRemoved = false;
            // Only the first match is removed, enabled list first; a duplicate internal id in the
            // other list stays. A query with a null internal id throws NullPointerException here.
            Iterator<DatabaseMetricsQuery> iter = queryList.iterator();
            while (iter.hasNext()) {
                DatabaseMetricsQuery query = iter.next();
                if (query.getInternalID().equals(metricInternalId)) {
                    iter.remove();
                    isRemoved = true;
                    break;
                }
            }
            if (!isRemoved) {
                iter = disabledQueryList.iterator();
                while (iter.hasNext()) {
                    DatabaseMetricsQuery query = iter.next();
                    if (query.getInternalID().equals(metricInternalId)) {
                        iter.remove();
                        break;
                    }
                }
            }
        } finally {
            QUERY_WRITE_LOCK.unlock();
        }
    }
}
