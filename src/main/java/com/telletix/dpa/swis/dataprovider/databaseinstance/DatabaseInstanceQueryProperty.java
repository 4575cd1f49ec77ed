/*
 * Names the fourteen database-instance attributes a query can request, pairing each constant with
 * its external property name and keeping a lookup from that name to the constant, used by parse
 * and by the data provider's column translation.
 */
package com.telletix.dpa.swis.dataprovider.databaseinstance;

import com.telletix.dpa.swis.dataprovider.SwisProperty;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Enum class that contains Databaseinstance attributes
 */
public enum DatabaseInstanceQueryProperty implements SwisProperty {
    DATABASE_INSTANCE_ID("DatabaseInstanceID"),
    GROUP_ID("GroupId"),
    NAME("Name"),
    HOST("Host"),
    IP("IP"),
    PORT("Port"),
    TYPE("Type"),
    VERSION("Version"),
    VERSION_SUFFIX("VersionSuffix"),
    DEFAULT_DATABASE("DefaultDatabase"),
    SERVICE_NAME("ServiceName"),
    ORACLE_SID("OracleSID"),
    MONITOR_STATUS("MonitorStatus"),
    OVERALL_ALARM_LEVEL("OverallAlarmLevel");

    /**
     * Filled at class load from values(); names must stay distinct, since a duplicate makes
     * toUnmodifiableMap throw and the enum fail to initialise.
     */
    private static final Map<String, DatabaseInstanceQueryProperty> propertyMap = Arrays.stream(values())
            .collect(Collectors.toUnmodifiableMap(
                    DatabaseInstanceQueryProperty::getSwisName,
                    property -> property));

    private final String swisName;

    DatabaseInstanceQueryProperty(final String swisName) {
        this.swisName = swisName;
    }

    @Override
    public String getSwisName() {
        return swisName;
    }

    public static DatabaseInstanceQueryProperty parse(String swisName) {
        // Names are matched exactly, so "groupid" or any unknown name returns null.
        return propertyMap.get(swisName);
    }

    public static Map<String, DatabaseInstanceQueryProperty> getMapping() {
        return propertyMap;
    }
}
