/*
 * Maps the eight availability group query property names to enum constants. parse does an
 * exact-name lookup and returns null for unknown names, and getMapping supplies the same
 * unmodifiable map that AvailabilityGroupsDataProvider uses to translate requested properties.
 */
package com.telletix.dpa.swis.dataprovider.availabilitygroups;

import com.telletix.dpa.swis.dataprovider.SwisProperty;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
public enum AvailabilityGroupsQueryProperty implements SwisProperty {

    DATABASE_INSTANCE_ID("DatabaseInstanceId"),    // ID of the database to which the AG belongs
    NAME("Name"),                                  // AG name
    HEALTH("Health"),
    ROLE("Role"),
    PRIMARY_REPLICA("PrimaryReplica"),
    PRIMARY_REPLICA_STATUS("PrimaryReplicaStatus"),
    FAILOVER_MODE("FailoverMode"),
    GROUP_ID("GroupId");

    /**
     * Built once when the class loads; toUnmodifiableMap throws on a repeated name, so each
     * swisName must stay unique.
     */
    private static final Map<String, AvailabilityGroupsQueryProperty> map = Arrays.stream(values())
                                                                                  .collect(Collectors.toUnmodifiableMap(AvailabilityGroupsQueryProperty::getSwisName, p -> p));

    private final String swisName;

    AvailabilityGroupsQueryProperty(String swisName) {
        this.swisName = swisName;
    }

    /**
     * Lookup is exact and case-sensitive, so "groupid" returns null while "GroupId" returns
     * GROUP_ID.
     */
    public static AvailabilityGroupsQueryProperty parse(String swisName) {
        return map.get(swisName);
    }

    public static Map<String, AvailabilityGroupsQueryProperty> getMapping() {
        return map;
    }
}
