package com.zaltadex.idc.vsphere.metrics.dao;

import com.zaltadex.idc.vsphere.dao.VSphereDao;
import com.zaltadex.ignite.vsphere.domain.VSphereEntity;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfInterval;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfQuerySpec;

import java.util.Map;

public interface VSpherePerformanceManagerDao extends VSphereDao {
    Map<String, Long> getPerformanceCounterMap();

    PerfEntityMetricBase queryPerformanceMetrics(VSphereEntity vSphereEntity, PerfQuerySpec querySpec);

    PerfInterval[] getHistoricIntervals();

    /**
     * Returns the refresh rate for the entity, or the given defaultRate when the entity supports
     * only summary data.
     */
    Integer getRefreshRate(VSphereEntity vSphereEntity, Integer defaultRate);

    PerfMetricId[] getPerformanceMetricIds(VSphereEntity vSphereEntity, Integer intervalId);

}
