/*
 * Builds a flat list of metric resource definitions with their warning and critical thresholds,
 * one Record per category, resource name and database. queryData narrows the data in three passes:
 * repository databases by id, then the metric categories each database reports, then the metric
 * instances for each category and database by name. Each kept instance is indexed under a
 * composite key. A last pass walks the nested category to name to database-id map, looks each
 * instance back up by the same key and turns it into a Record. The metric service must be set
 * through its setter before queryData runs.
 */
package com.telletix.dpa.swis.dataprovider.resourcedefinition;

import com.zaltadex.idc.vsphere.metrics.domain.VSphereMetricInstance;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricThreshold;
import com.zaltadex.iwc.metrics.domain.MetricThresholdCollection;
import com.zaltadex.iwc.metrics.service.MetricDataProviderService;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.telletix.dpa.swis.dataprovider.BaseServiceAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceDefinitionServiceAdapter extends BaseServiceAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResourceDefinitionServiceAdapter.class);

    /**
     * Joined between resource name, category and database id to build the keys of
     * resourceDefinitionByKey. The key is written and read with the same concatenation order, so
     * both places must change together.
     */
    private static final String SEPARATOR = "(.)(.)";

    /**
     * Injected through the setter and used by queryData for both category and property lookups. If
     * it is unset, queryData throws NullPointerException as soon as a database passes the id
     * filter.
     */
    private MetricDataProviderService metricDataProviderService;

    public void setMetricDataProviderService(MetricDataProviderService metricDataProviderService) {
        this.metricDataProviderService = metricDataProviderService;
    }

    /**
     * Each filter set means no restriction when it is null or empty; otherwise only matching
     * database ids, category names or resource names are kept. Records come out in HashMap
     * iteration order, so callers must not depend on their order.
     */
    @SuppressWarnings("java:S117")
    public List<Record> queryData(Set<String> resourceNames, Set<String> categories, Set<Integer> databaseIds) {
        List<Record> result = new ArrayList<>();

        try {
            // repositoryManagementService is inherited from BaseServiceAdapter. Both repository
            // exceptions are caught at the end of the method, so a failure here returns an empty
            // list instead of propagating.
            var repository = repositoryManagementService.getRepository();

            // Get databases - map by ID
            Map<Integer, MonitoredDatabase> distinctDatabases = new HashMap<>();
            for (MonitoredDatabase database : repository.getDatabases()) {
                Integer id = database.getId();
                if (databaseIds == null || databaseIds.isEmpty() || databaseIds.contains(id)) {
                    // Keyed by id, so a later database with the same id replaces the earlier one.
                    distinctDatabases.put(id, database);
                }
            }

            // Get categories from available databases
            Map<String, Set<Integer>> categoryDatabaseIds = new HashMap<>();
            for (MonitoredDatabase db : distinctDatabases.values()) {
                for (String category : metricDataProviderService.getMetricCategories(db)) {

                    if (categories == null || categories.isEmpty() || categories.contains(category)) {
                        // Inverts the data into category to database ids, so each category is
                        // later queried only against the databases that report it; for example,
                        // databases 1 and 2 both reporting category CPU give CPU to {1, 2}.
                        if (!categoryDatabaseIds.containsKey(category)) {
                            categoryDatabaseIds.put(category, new HashSet<>());
                        }
                        categoryDatabaseIds.get(category).add(db.getId());
                    } else {
                        // Unrequested categories are dropped here, so no metric properties are
                        // ever fetched for them.
                        LOGGER.trace("Skipping category as it was not requested: {}", category);
                    }
                }
            }

            // Holds one instance per name, category and database triple. If a database returns two
            // instances with the same name in one category, the later one overwrites the earlier.
            Map<String, MetricInstance> resourceDefinitionByKey = new HashMap<>();
            // Maps category to resource name to database ids and drives the final pass. It only
            // holds triples that also have an entry in resourceDefinitionByKey, because both maps
            // are written in the same step below.
            Map<String, Map<String, Set<Integer>>> categoryResourceNameDatabaseId = new HashMap<>();

            // For all available categories
            for (var categoryDatabaseIdPair : categoryDatabaseIds.entrySet()) {
                String categoryName = categoryDatabaseIdPair.getKey();

                // Iterate through databases with that category
                for (Integer databaseId : categoryDatabaseIdPair.getValue()) {
                    // Get all instances of given category
                    var resourceDefinitions = metricDataProviderService.getMetricProperties(
                            distinctDatabases.get(databaseId),
                            categoryName,
                            true
                    );

                    for (var resourceDefinition : resourceDefinitions) {

                        // The name filter runs before the VSphere check, so unrequested names are
                        // logged as not requested even when they are VM metrics.
                        if (resourceNames == null || resourceNames.isEmpty() || resourceNames.contains(resourceDefinition.getName())) {
                            // Skip VM metrics
                            if (resourceDefinition instanceof VSphereMetricInstance) {
                                // VSphere instances are skipped before they are indexed, so they
                                // appear in neither map and produce no Record.
                                LOGGER.trace("Skipping resource definition as it is a VM metric: {}", resourceDefinition);
                                continue;
                            }

                            String resourceName = resourceDefinition.getName();

                            // For example, name X, category CPU and database 3 give the key X +
                            // SEPARATOR + CPU + SEPARATOR + 3.
                            resourceDefinitionByKey.put(resourceName + SEPARATOR + categoryName + SEPARATOR + databaseId, resourceDefinition);

                            // Insert categoryName, resourceName, databaseId
                            if (!categoryResourceNameDatabaseId.containsKey(categoryName)) {
                                categoryResourceNameDatabaseId.put(categoryName, new HashMap<>());
                            }
                            Map<String, Set<Integer>> resourceNameDatabaseIds = categoryResourceNameDatabaseId.get(categoryName);
                            if (!resourceNameDatabaseIds.containsKey(resourceName)) {
                                resourceNameDatabaseIds.put(resourceName, new HashSet<>());
                            }
                            resourceNameDatabaseIds.get(resourceName).add(databaseId);

                        } else {
                            LOGGER.trace("Skipping resource definition as it was not requested: {}", resourceDefinition);
                        }
                    }
                }
            }

            // Threshold collection
            MetricThresholdCollection thresholdCollection;
            // Resource definition
            MetricInstance resourceDefinition;

            // Declared outside the loops and reassigned for every triple; nothing carries over,
            // because both thresholds are read again each time.
            MetricThreshold warning = null;
            MetricThreshold critical = null;

            String minRange;
            String maxRange;
            String rangeFormatted;


            // For each category
            for (var categoryResourceNameDatabaseIdPair : categoryResourceNameDatabaseId.entrySet()) {
                String categoryName = categoryResourceNameDatabaseIdPair.getKey();
                var resourceNameDatabaseIds = categoryResourceNameDatabaseIdPair.getValue();

                // For each resource definition in category
                for (var resourceNameDatabaseIdsPair : resourceNameDatabaseIds.entrySet()) {
                    String resourceName = resourceNameDatabaseIdsPair.getKey();

                    // For each database with resource definition in category
                    for (Integer databaseId : resourceNameDatabaseIdsPair.getValue()) {
                        // Rebuilds the key exactly as it was written above, so the lookup finds
                        // the instance indexed for this triple.
                        resourceDefinition = resourceDefinitionByKey.get(resourceName + SEPARATOR + categoryName + SEPARATOR + databaseId);

                        // Extract resource threshold

                        thresholdCollection = resourceDefinition.getMetricsThresholdCollection();

                        warning = thresholdCollection.getWarningThreshold();
                        critical = thresholdCollection.getCriticalThreshold();

                        // Format warning and critical ranges as "min,max,min,max"
                        if (warning != null && warning.getHasValues()) {
                            // A threshold adds its min and max only when it is non-null and
                            // getHasValues is true; otherwise its pair is the literal text
                            // null,null.
                            minRange = String.valueOf(warning.getMinValue());
                            maxRange = String.valueOf(warning.getMaxValue());
                            rangeFormatted = minRange + "," + maxRange;
                        } else {
                            rangeFormatted = "null,null";
                        }

                        if (critical != null && critical.getHasValues()) {
                            minRange = String.valueOf(critical.getMinValue());
                            maxRange = String.valueOf(critical.getMaxValue());
                            // The critical pair is appended after the warning pair, so the string
                            // always has four comma-separated parts. For example, warning values
                            // rendering as 80 and 90 with no critical values give 80,90,null,null.
                            rangeFormatted = rangeFormatted + "," + minRange + "," + maxRange;
                        } else {
                            rangeFormatted = rangeFormatted + "," + "null,null";
                        }

                        // Insert into result
                        result.add(new Record()
                                .setCagetoryName(categoryName)
                                .setName(resourceName)
                                .setDisplayName(resourceDefinition.getDisplayName())
                                .setDescription(resourceDefinition.getDescription())
                                .setThreshold(rangeFormatted)
                                .setValueUnit(resourceDefinition.getUnits())
                                .setDatabaseId(databaseId)
                        );
                    }
                }
            }
        } catch (RepositoryAccessException e) {
            // Both repository exceptions are logged with their stack trace and swallowed. The
            // method then returns the list as built so far.
            LOGGER.warn("Cannot access repository: {}", e.getMessage(), e);
        } catch (RepositoryNotAccessibleException e) {
            LOGGER.warn("Repository not accessable: {}", e.getMessage(), e);
        }

        return result;
    }

    /**
     * Result row with fluent setters that return this, so queryData builds each Record in one
     * chained expression. threshold holds the four-part warning and critical string.
     */
    public static class Record {

        private String name;
        private String displayName;
        private String cagetoryName;
        private String description;
        private String valueUnit;
        private String threshold;
        private Integer databaseId;

        public String getName() {
            return name;
        }

        public Record setName(String name) {
            this.name = name;
            return this;
        }

        public String getDisplayName() {
            return displayName;
        }

        public Record setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public String getCagetoryName() {
            return cagetoryName;
        }

        public Record setCagetoryName(String cagetoryName) {
            this.cagetoryName = cagetoryName;
            return this;
        }

        public String getDescription() {
            return description;
        }

        public Record setDescription(String description) {
            this.description = description;
            return this;
        }

        public String getValueUnit() {
            return valueUnit;
        }

        public Record setValueUnit(String valueUnit) {
            this.valueUnit = valueUnit;
            return this;
        }

        public String getThreshold() {
            return threshold;
        }

        public Record setThreshold(String threshold) {
            this.threshold = threshold;
            return this;
        }

        public Integer getDatabaseId() {
            return databaseId;
        }

        public Record setDatabaseId(Integer databaseId) {
            this.databaseId = databaseId;
            return this;
        }
    }
}
