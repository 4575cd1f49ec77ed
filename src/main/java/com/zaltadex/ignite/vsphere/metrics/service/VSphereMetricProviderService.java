package com.zaltadex.ignite.vsphere.metrics.service;

import com.zaltadex.idc.vsphere.metrics.dao.VSphereMetricDao;
import com.zaltadex.idc.vsphere.metrics.domain.VSphereMetric;
import com.zaltadex.idc.vsphere.metrics.domain.VSphereMetricCalculationProperties;
import com.zaltadex.idc.vsphere.metrics.domain.VSpherePerformanceCounterProperties;
import com.zaltadex.idc.vsphere.metrics.expressions.VSphereMetricExpressionEvaluatorFactory;
import com.zaltadex.ignite.common.bootstrap.RepositoryReadyListener;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.iwc.metrics.domain.MetricName;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.xmlrules.DigesterLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains a cache of known vSphere metrics, and provides methods to allow
 * individuals to query the configured vSphere metrics.  This is loaded from an
 * XML definition file at startup, and maintained in memory for the remainder
 * of the vSphere adapter's runtime.
 */
public class VSphereMetricProviderService implements RepositoryReadyListener {

    // ********************************************************************
    // Constants
    // ********************************************************************
    // Logger
    private static final Logger LOGGER = LoggerFactory.getLogger(VSphereMetricProviderService.class);

    // Metric file locations
    private static final String METRICS_DEFINITIONS_FILENAME = "resources/metrics/vsphere/vsphere-metrics-definitions.xml";
    private static final String METRICS_DEFINITIONS_RULES_FILENAME = "resources/metrics/vsphere/vsphere-metrics-definitions-rules.xml";
    
    // Default interval between vSphere metric collection (in seconds)
    private static final int DEFAULT_COLLECTION_FREQUENCY = 120;
    
    
    // ********************************************************************
    // Fields
    // ********************************************************************
    // Used to get core services
    private VSphereMetricDao metricDao;
    private IgniteParameterService parameterService;
    
    // Used to create expression evaluators for complex metrics
    private VSphereMetricExpressionEvaluatorFactory expressionEvaluatorFactory =
            new VSphereMetricExpressionEvaluatorFactory();
    
    // Metric collection frequency cache
    private Map<Integer, Integer> serverCollectionFrequencyCacheMap = new HashMap<Integer, Integer>();
    
    // Metric cache
    private List<VSphereMetric> metricList;
    private List<String> categoryList = new ArrayList<String>();
    private List<MetricName> vmMetricNameList = new ArrayList<MetricName>();
    private List<MetricName> hostMetricNameList = new ArrayList<MetricName>();
    private Map<VSphereEntityType, List<VSphereMetric>> metricListByEntityTypeMap =
            new HashMap<VSphereEntityType, List<VSphereMetric>>();
    private Map<MetricName, VSphereMetric> metricByMetricNameMap =
            new HashMap<MetricName, VSphereMetric>();
    private Map<Long, VSphereMetric> metricByHashMap = new HashMap<Long, VSphereMetric>();
    private Map<Long, VSphereMetric> metricByIdMap = new HashMap<Long, VSphereMetric>();
    
    // Collection configuration cache
    private Set<String> performanceCounterNames = new HashSet<String>();
    private Map<VSphereEntityType, Map<String, VSpherePerformanceCounterProperties>> performanceCounterPropsByEntityTypeMap =
            new HashMap<VSphereEntityType, Map<String,VSpherePerformanceCounterProperties>>(); 
    
    // Initialization
    private boolean initialized;

    
    // ********************************************************************
    // Initialization
    // ********************************************************************
    public void setMetricDao(VSphereMetricDao metricDao) {
        this.metricDao = metricDao;
    }
    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }
    @Override
    public void onRepositoryReady() {
        init();
    }
    /**
     * Runs the load only while initialized is false; a failed load leaves it false, so a later
     * repository-ready event retries, while a successful one makes further calls no-ops.
     */
    private void init() {
        if (!initialized) {
            initialized = loadMetrics();
        }
    }

    
    // ********************************************************************
    // Metric Definition Loading
    // ********************************************************************
    private Digester getDigester(String rulesPath) {
        // The rules file is looked up on the class path, not the file system; a missing resource
        // fails fast here instead of surfacing later as a null URL inside the parser.
        URL url = VSphereMetricProviderService.class.getClassLoader().getResource(rulesPath);
        if (url == null) {
            throw new IllegalStateException(
                    "Unable to load the vSphere metrics definition digester rules file ["+rulesPath+"]");
        }
        
        // If the resource could be found, then the parser must be able to be constructed
        Digester digester = DigesterLoader.createDigester(url);
        // Validation is off, so the definitions file is parsed without checking it against a DTD
        // or schema.
        digester.setValidating(false);
        return digester;
    }
    /**
     * Load the metric definitions from the metrics definition file into the local
     * list for metric resolution
     * 
     * @return True if the load succeeded, false if any exception was thrown
     */
    @SuppressWarnings("unchecked")
    private boolean loadMetrics() {
        // Every failure, including a missing rules or definitions file, is caught below so startup
        // continues with an empty metric list rather than aborting.
        try {
            // Get the digester to parse the file
            Digester digester = this.getDigester(METRICS_DEFINITIONS_RULES_FILENAME);
            
            // Create an input stream to the metrics definition file
            InputStream is = VSphereMetricProviderService.class.getClassLoader()
                    .getResourceAsStream(METRICS_DEFINITIONS_FILENAME);
            // getResourceAsStream returns null rather than throwing when the resource is absent,
            // hence the explicit check.
            if (is == null) {
                // Unlikely scenario
                throw new IllegalStateException(
                    "Could not create InputStream for vSphere metric definitions file "
                            +"[resourcePath="+METRICS_DEFINITIONS_FILENAME+"]");
            }
            
            // Parse the definitions file
            metricList = (List<VSphereMetric>)digester.parse(is);
            
            // Process the list of metrics
            processMetricList();
            
            return true;
        } catch (Exception e) {
            LOGGER.error("Failed to loading metrics in file [" + METRICS_DEFINITIONS_FILENAME + "] due to [{}].",
                    e.getMessage(), e);
            // Leaves metricList non-null so getAllMetrics still works; the caches built in
            // processMetricList stay as far as they got, which is empty if parsing failed.
            metricList = Collections.emptyList();
            return false;
        }
    }
    /**
     * Called to process the list of loaded metrics encoded in the metricList field.
     * 
     * This does the following:
     * 1) Validates the list of metrics, and removes any that are invalid
     * 2) For all valid metrics, populates their id field
     * 3) Several types of metrics require the creation of an expression evaluator,
     *    which allows for the calculation of the value expressed by the metric.  These
     *    are handled here as well.
     * 4) Builds the internal caches used to quickly return metrics, so that they don't
     *    have to be looped over to find certain attributes
     */
    private void processMetricList() {
        // Perform validation of the metric list
        validateMetrics();
        
        // Resolve metric ids
        resolveMetricIds();
        
        // Build expression evaluators for required metrics
        buildExpressionEvaluators();
        
        // Build internal caches on the list of metrics
        buildMetricCacheMaps();
    }
    /**
     * Performs validation on the list of loaded metrics.
     * 
     * Invalid metrics are logged as warnings and dropped from the list.
     */
    private void validateMetrics() {
        // Builds a new list instead of removing in place, so the index loop never skips an element
        // after a removal.
        List<VSphereMetric> validMetricList = new ArrayList<VSphereMetric>();
        for (int i=0; i<metricList.size(); i++) {
            VSphereMetric metric = metricList.get(i);
            if (metric.isValid()) {
                validMetricList.add(metric);
            } else {
                LOGGER.warn("Invalid metric [{}]: {}",
                        metric.getDisplayName(), metric.getValidationFailureReason());
            }
        }
        
        // Use the new list with valid metrics only
        metricList = validMetricList;
    }
    /**
     * Retrieves the current metric IDs from Ignite and sets them on the loaded
     * metrics.  If a metric ID cannot be found, this inserts the metric
     * definition into Ignite and sets the returned ID.
     */
    private void resolveMetricIds() {
        // Retrieve metric ids from Ignite so they can be set on the in-memory metrics
        Map<String, Long> idsByKey = metricDao.getMetrics();
        
        // Metrics that need to be created will be added to this list
        List<VSphereMetric> metricsToCreate = new ArrayList<VSphereMetric>();

        // Set the metric ID if available and add metrics to be created
        // to the list
        for (int i=0; i<metricList.size(); i++) {
            // Metrics are matched to stored ids by key; a metric whose key is absent from the
            // repository is queued for insertion instead.
            VSphereMetric metric = metricList.get(i);
            Long id = idsByKey.get(metric.getKey());
            if (id != null) {
                metric.setId(id);
            } else {
                metricsToCreate.add(metric);
            }
        }
        
        // Insert any missing metrics
        if (!metricsToCreate.isEmpty()) {
            // Relies on insertMetrics returning ids in the same order as the array it was given,
            // one per metric; a shorter array would throw here.
            VSphereMetric[] insertedMetrics = metricsToCreate.toArray(
                    new VSphereMetric[metricsToCreate.size()]);
            Long[] ids = metricDao.insertMetrics(insertedMetrics);
            for (int i=0; i<insertedMetrics.length; i++) {
                insertedMetrics[i].setId(ids[i]);
            }
        }
    }
    /**
     * Builds the expression evaluators on all metrics that require them
     */
    private void buildExpressionEvaluators() {
        // Some metrics get removed if we can't create an expression; do that here
        List<VSphereMetric> validMetricList = new ArrayList<VSphereMetric>();

        // Loop over metrics to see if any require expressions
        for (int i=0; i<metricList.size(); i++) {
            // Runs after resolveMetricIds, so a metric dropped here for a bad expression still
            // keeps the id it was inserted with.
            VSphereMetric metric = metricList.get(i);
            VSphereMetricCalculationProperties props = metric.getCalcuationProperties();
            if (props.requiresExpressionEvaluation()) {
                // Have to build the expression evaluator
                try {
                    props.setExpressionEvaluator(
                            expressionEvaluatorFactory.createExpressionEvaluator(props.getExpression()));
                    validMetricList.add(metric);
                } catch (Exception e) {
                    // A metric whose expression cannot be built is logged and left out of the new
                    // list; the other metrics still load.
                    LOGGER.warn("Error processing metric [{}]: {}", metric.getDisplayName(), e, e);
                }
            } else {
                validMetricList.add(metric);
            }
        }
        
        // Set the metrics list to be the metrics that we retained
        metricList = validMetricList;
    }
    /**
     * Builds the internal metric cache maps.
     */
    private void buildMetricCacheMaps() {
        // Loop over all metrics and place them in the respective caches
        for (int i=0; i<metricList.size(); i++) {
            // Runs last, so only metrics that passed validation and expression building reach the
            // caches, and each already has its id.
            VSphereMetric metric = metricList.get(i);
            VSphereEntityType entityType = metric.getEntityType();
            
            // Add to the category list
            String category = metric.getCategory();
            // contains is a linear scan, which keeps categories unique and in first-seen file
            // order; a null category is added once like any other.
            if (!categoryList.contains(category)) {
                categoryList.add(category);
            }
            
            // Add to the metric name list
            if (entityType == VSphereEntityType.VIRTUAL_MACHINE) {
                // Only virtual machine and host metrics get name lists; other entity types appear
                // only in the per-type map.
                vmMetricNameList.add(metric.getMetricName());
            } else if (entityType == VSphereEntityType.HOST) {
                hostMetricNameList.add(metric.getMetricName());
            }
            
            // Add to the list of metrics accessible by object type
            List<VSphereMetric> metricListForObjectType = metricListByEntityTypeMap.get(entityType);
            if (metricListForObjectType == null) {
                metricListForObjectType = new ArrayList<VSphereMetric>();
                metricListByEntityTypeMap.put(entityType, metricListForObjectType);
            }
            metricListForObjectType.add(metric);
            
            // If this metric is a base metric calculated from a performance counter
            // value, add it to the performance counter collection set
            if (metric.isBaseMetric()) {
                // Get the performance counter required for collecting this metric
                String counterName = metric.getCalcuationProperties().getPerformanceCounter();
                
                // Add the performance counter name to the set of collected metrics
                performanceCounterNames.add(counterName);
                
                // Grab or create the performance counter properties
                VSpherePerformanceCounterProperties props = null;
                // The counter properties are shared by every base metric of the same entity type
                // and counter name, so each counter is collected once per type.
                Map<String, VSpherePerformanceCounterProperties> perfPropsMap = performanceCounterPropsByEntityTypeMap.get(entityType);
                if (perfPropsMap == null) {
                    perfPropsMap = new HashMap<String, VSpherePerformanceCounterProperties>();
                    performanceCounterPropsByEntityTypeMap.put(entityType, perfPropsMap);
                } else {
                    props = perfPropsMap.get(counterName);
                }
                if (props == null) {
                    props = new VSpherePerformanceCounterProperties(counterName);
                    perfPropsMap.put(counterName, props);
                }
                
                // If this metric requires device level data, set this boolean flag on the
                // counter properties
                if (metric.getCalcuationProperties().getCollectDeviceLevelData()) {
                    // The flag is only ever set to true, so one metric needing device-level data
                    // turns it on for all metrics sharing that counter.
                    props.setCollectDeviceLevelData(true);
                }
            }
            
            // Add to the metric-name-by-metric-name map
            metricByMetricNameMap.put(metric.getMetricName(), metric);
            
            // Add to the metric-id-by-hash map
            metricByHashMap.put(metric.getHash(), metric);
            
            // Add to the metric-id-by-id map
            metricByIdMap.put(metric.getId(), metric);
        }
        
        // Make category and metric names lists unmodifiable
        categoryList = Collections.unmodifiableList(categoryList);
        // The lists are wrapped after filling, so getMetricCategories and getMetricNames can hand
        // them out directly and callers cannot change them.
        vmMetricNameList = Collections.unmodifiableList(vmMetricNameList);
        hostMetricNameList = Collections.unmodifiableList(hostMetricNameList);
    }

    
    // ********************************************************************
    // Cache Retrieval
    // ********************************************************************
    /**
     * Determines if the specified performance counter is required for the
     * calculation of any metrics tracked by the adapter
     * 
     * @param counterName The name of the performance counter
     * @return True if the counter is collected, false if not
     */
    public boolean isCollected(String counterName) {
        // Empty until loading succeeds, so before init every counter is reported as not collected.
        return performanceCounterNames.contains(counterName);
    }
    /**
     * Gets the properties of the counters that are required to be collected
     * for the specified entity type
     */
    public Map<String, VSpherePerformanceCounterProperties> getPerformanceCounterPropertiesForEntityType(VSphereEntityType entityType) {
        Map<String, VSpherePerformanceCounterProperties> counterPropsMap =
                performanceCounterPropsByEntityTypeMap.get(entityType);
        if (counterPropsMap != null) {
            // A read-only view, not a copy: callers cannot change the map, but the properties
            // objects inside it can still be modified.
            return Collections.unmodifiableMap(counterPropsMap);
        } else {
            return Collections.emptyMap();
        }
    }
    /**
     * Get the metric with the specified metric name from the loaded metrics
     * definition list
     *
     * @return The metric with the provided metric name, or null if no such
     *         metric was found
     */
    public VSphereMetric getMetricByName(MetricName metricName) {
        return metricByMetricNameMap.get(metricName);
    }
    /**
     * Get the metric with the specified hash from the loaded metrics
     * definition list
     *
     * @return The metric with the provided hash, or null if no such metric was
     *         found
     */
    public VSphereMetric getMetricByHash(Long hash) {
        return metricByHashMap.get(hash);
    }
    /**
     * Get the metric with the specified id from the loaded metrics
     * definition list
     *
     * @return The metric with the provided id, or null if no such metric was
     *         found
     */
    public VSphereMetric getMetricById(Long id) {
        return metricByIdMap.get(id);
    }
    /**
     * Gets the list of all metrics for the specified object type
     * 
     * @param entityType The type of object for which to get all metrics
     * @return A list of all metrics for the specified vSphere objects
     */
    public List<VSphereMetric> getMetricsForEntityType(VSphereEntityType entityType) {
        List<VSphereMetric> metricList = metricListByEntityTypeMap.get(entityType);
        if (metricList != null) {
            return Collections.unmodifiableList(metricList);
        } else {
            return Collections.emptyList();
        }
    }
    /**
     * Gets the complete list of all metrics loaded from the definitions file
     * 
     * @return A list of all metrics known by the provider
     */
    public List<VSphereMetric> getAllMetrics() {
        return Collections.unmodifiableList(metricList);
    }
    /**
     * Return the list of categories that have been defined by the metrics
     * configuration file.
     *
     * @return The list of categories that have been defined by the metrics
     *         configuration file
     */
    public List<String> getMetricCategories() {
        return categoryList;
    }
    /**
     * Get the list of metric names for the given object type
     *
     * @return The list of metric names for the given object type, or an empty
     *         list for types other than virtual machines and hosts
     */
    public List<MetricName> getMetricNames(VSphereEntityType entityType) {
        if (entityType == VSphereEntityType.VIRTUAL_MACHINE) {
            return vmMetricNameList;
        } else if (entityType == VSphereEntityType.HOST) {
            return hostMetricNameList;
        }
        return Collections.emptyList();
    }

    
    // ********************************************************************
    // Parameter-Driven Content Caching
    // ********************************************************************
    /**
     * Gets the collection frequency (in seconds) for the vSphere server matching the
     * provided server id.
     * 
     * If the metrics have not been initialized, this method returns the
     * default collection frequency.
     * 
     * @param vsphereServerId The id of the server to query
     */
    public int getServerCollectionFrequency(Integer vsphereServerId) {
        // If the metrics are not yet loaded, default the frequency
        if (!initialized) {
            // Before loading succeeds the parameter service is not consulted and nothing is
            // cached.
            return DEFAULT_COLLECTION_FREQUENCY;
        }
        
        // Check the cache for the requested value
        Integer value = serverCollectionFrequencyCacheMap.get(vsphereServerId);
        if (value != null) {
            // A cached value is kept for the life of the service, so a later change to the server
            // parameter is not picked up here.
            return value;
        }

        
        // Not in the cache yet, so get it and cache it
        value = parameterService.getVsphereServerParameterValue(
                vsphereServerId, Parameter.VSPHERE_METRIC_COLLECTION_FREQUENCY).getInteger() * 60;
        // The parameter is in minutes and the cache holds seconds; for example 2 becomes 120, the
        // same as the default.
        serverCollectionFrequencyCacheMap.put(vsphereServerId, value);
        return value;
    }

}
