/*
 * Lists the three kinds of monitored entity, each carrying a numeric id, a display name, a short
 * key and the MetricSource its metrics come from. fromKey and fromId scan values() in order and
 * return null when nothing matches, so callers must handle null. toInt, getInt and getId all
 * return the same id, and toString, getString and getName the same display name.
 */
package com.zaltadex.idc.domain;

import com.zaltadex.iwc.metrics.domain.MetricSource;

public enum MonitoredEntityType {

    /**
     * MonitoredEntity.hashCode and equals are built from the value toInt returns, so renumbering
     * these ids changes which entities count as equal.
     */
    DATABASE(0, "Database Instance", "DB", MetricSource.DATABASE),
    /**
     * VSPHERE_VM and VSPHERE_HOST share MetricSource.VSPHERE, so isVSphereType is true for both.
     */
    VSPHERE_VM(1, "vSphere Virtual Machine", "VM", MetricSource.VSPHERE),
    VSPHERE_HOST(2, "vSphere Host", "HOST", MetricSource.VSPHERE);

    private final int id;
    private final String name;
    private final String key;
    private final MetricSource metricSource;

    MonitoredEntityType(final int id, final String name, final String key, final MetricSource metricSource) {
        this.id = id;
        this.name = name;
        this.key = key;
        this.metricSource = metricSource;
    }

    public int toInt() {
        return id;
    }

    public int getInt() {
        return id;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }

    public String getString() {
        return name;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public MetricSource getMetricSource() {
        return metricSource;
    }

    public boolean isVSphereType() {
        return getMetricSource() == MetricSource.VSPHERE;
    }

    /**
     * Find a type that matches the given key or return null if no such type exists.
     */
    public static MonitoredEntityType fromKey(final String key) {
        for (final MonitoredEntityType type : values()) {
            // The key is the argument to equals, so a null key matches nothing and fromKey returns
            // null instead of throwing.
            if (type.key.equals(key)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Find a type that matches the given id or return null if no such type exists.
     */
    public static MonitoredEntityType fromId(final int id) {
        for (final MonitoredEntityType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }

}
