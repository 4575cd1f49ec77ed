/*
 * Adapts a generic metric instance to a vSphere metric. The entity type, monitored entity type,
 * metric id, device-level flag and device type are all read from the wrapped VSphereMetric, so the
 * metric given to the constructor fixes them. Collection frequency is a constant 20 that
 * setFrequency cannot change. The heartbeat is the one mutable setting: it is 180 unless
 * setHeartbeat overrides it.
 */
package com.zaltadex.idc.vsphere.metrics.domain;

import com.zaltadex.idc.domain.MonitoredEntityType;
import com.zaltadex.ignite.vsphere.domain.VSphereDeviceType;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.iwc.metrics.domain.MetricDisabled;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricThreshold;

public class VSphereMetricInstance extends MetricInstance {
    private static final long serialVersionUID = -5300454129276421640L;
    private static final Integer VSPHERE_COLLECTION_FREQUENCY = 20;
    private long heartbeat = 180;

    public VSphereMetricInstance(VSphereMetric metric, Long id, MetricDisabled disabledSetting, MetricThreshold[] thresholds, boolean monitored) {
        super(metric, id, disabledSetting, thresholds, monitored);
    }

    @Override
    public MonitoredEntityType getMonitoredEntityType() {
        return getEntityType().getMonitoredEntityType();
    }

    public VSphereEntityType getEntityType() {
        // The cast succeeds as long as metric still holds the VSphereMetric passed to the
        // constructor; the other getters that read metric depend on this too.
        return ((VSphereMetric) metric).getEntityType();
    }

    @Override
    public Long getMetricId() {
        return ((VSphereMetric)metric).getId();
    }

    @Override
    public Integer getFrequency() {
        return VSPHERE_COLLECTION_FREQUENCY;
    }

    /**
     * The argument is ignored, so getFrequency keeps returning 20 whatever value is passed.
     */
    @Override
    public void setFrequency(Integer frequency) {
        // do nothing, this parameter is not used
    }

    public boolean isDeviceLevelMetric() {
        return ((VSphereMetric) metric).isDeviceLevelMetric();
    }

    public VSphereDeviceType getDeviceType() {
        return ((VSphereMetric) metric).getDeviceType();
    }

    @Override
    public long getHeartbeat() {
        return heartbeat;
    }

    public void setHeartbeat(long heartbeat) {
        this.heartbeat = heartbeat;
    }
}
