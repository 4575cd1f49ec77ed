/*
 * Keeps two inverse maps between counter names and server counter IDs, limited to the counters the
 * provider service marks as collected. startup fills both maps from the DAO, while shutdown and
 * destroy empty them. Before startup, or for a counter that is not collected, both lookups return
 * null. The other methods pass straight through to the provider service, and the collection
 * frequency uses the server ID set through setServerId.
 */
package com.zaltadex.idc.vsphere.metrics.service;

import com.zaltadex.idc.vsphere.metrics.dao.VSpherePerformanceManagerDao;
import com.zaltadex.idc.vsphere.metrics.domain.VSphereMetric;
import com.zaltadex.idc.vsphere.metrics.domain.VSpherePerformanceCounterProperties;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.ignite.vsphere.metrics.service.VSphereMetricProviderService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides lookups for metric related entities. The vSphere server requires an integer to reference a defined
 * counter/metric. These are not legible values to determine what type of metric is actually being requested, so a
 * mapping service is provided to translate server-defined counter values into text descriptions, and vice versa.
 */
public class VSphereMetricMappingService {

    private VSphereMetricProviderService metricProviderService;
    private VSpherePerformanceManagerDao perfManagerDao;
    private Integer serverId;
    /**
     * Both maps hold the same pairs, one keyed by name and the other by ID, and the two are always
     * cleared and filled together.
     */
    private Map<String, Long> perfCounterNameToIdMap = new HashMap<>();
    private Map<Long, String> perfCounterIdToNameMap = new HashMap<>();

    public void setMetricProviderService(VSphereMetricProviderService metricProviderService) {
        this.metricProviderService = metricProviderService;
    }

    public void setPerformanceManagerDao(VSpherePerformanceManagerDao perfManagerDao) {
        this.perfManagerDao = perfManagerDao;
    }

    public void setServerId(Integer serverId) {
        this.serverId = serverId;
    }

    public void startup() throws Exception {
        buildPerformanceCounterMaps();
    }

    public void shutdown() {
        clearPerformanceCounterMaps();
    }

    public void destroy() {
        clearPerformanceCounterMaps();
    }

    private void clearPerformanceCounterMaps() {
        perfCounterNameToIdMap.clear();
        perfCounterIdToNameMap.clear();
    }

    private void buildPerformanceCounterMaps() throws Exception {
        // Clearing first makes a repeated startup rebuild the maps rather than merge into them. If
        // two names share an ID, the name iterated last wins in the ID-to-name map.
        clearPerformanceCounterMaps();
        Map<String, Long> perfCounterMap = perfManagerDao.getPerformanceCounterMap();
        for (Map.Entry<String, Long> entry : perfCounterMap.entrySet()) {
            String counterName = entry.getKey();
            // Counters the provider does not collect are left out of both maps.
            if (metricProviderService.isCollected(counterName)) {
                Long counterId = entry.getValue();
                perfCounterNameToIdMap.put(counterName, counterId);
                perfCounterIdToNameMap.put(counterId, counterName);
            }
        }
    }

    public Map<String, VSpherePerformanceCounterProperties> getPerformanceCounterProperties(VSphereEntityType entityType) {
        return metricProviderService.getPerformanceCounterPropertiesForEntityType(entityType);
    }

    public Long getPerformanceCounterId(String counterName) {
        return perfCounterNameToIdMap.get(counterName);
    }

    public String getPerformanceCounter(long counterId) {
        // The primitive counterId is autoboxed to Long, which matches the map's key type.
        return perfCounterIdToNameMap.get(counterId);
    }

    public List<VSphereMetric> getMetricsForEntityType(VSphereEntityType entityType) {
        return metricProviderService.getMetricsForEntityType(entityType);
    }

    public long getServerCollectionFrequency() {
        return metricProviderService.getServerCollectionFrequency(serverId);
    }
}
