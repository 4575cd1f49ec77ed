/*
 * Names the fields of availability-group alert events, each constant carrying the fixed lowercase
 * key that getJsonName returns for JSON output.
 */
package com.zaltadex.idc.database.domain;

import com.zaltadex.ignite.common.utils.JsonName;

public enum AlertableEventField implements JsonName {

    AG_LISTENER("listener"),
    AG_GROUP_ID("ag_id"),
    AG_NAME("ag_name"),
    AG_PRIMARY_REPLICA("primary_replica"),
    AG_PRIMARY_REPLICA_OLD("old_primary_replica"),
    AG_STATUS_NEW("new_status"),
    AG_STATUS_OLD("old_status");

    private final String name;
    
    private AlertableEventField(final String name) {
        this.name = name;
    }
    
    @Override
    public String getJsonName() {
        return name;
    }
}
