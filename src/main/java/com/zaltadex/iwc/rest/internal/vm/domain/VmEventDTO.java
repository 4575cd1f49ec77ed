/*
 * Response item for one VM event, holding its time as an ISO offset string, its description and
 * whether it concerns the primary entity.
 */
package com.zaltadex.iwc.rest.internal.vm.domain;

import com.zaltadex.ignite.common.utils.DateTimeUtils;

import java.time.ZonedDateTime;

/**
 * Data transfer object of the vm event entity.
 */
public class VmEventDTO {

    private final String time;
    private final String description;
    private final boolean primaryEntity;

    public VmEventDTO(final ZonedDateTime zonedDateTime, final String description, final boolean primaryEntity) {
        // The time is formatted once here, so the getter returns a string and the ZonedDateTime is
        // not kept.
        this.time = DateTimeUtils.zdtToIsoOffsetString(zonedDateTime);
        this.description = description;
        this.primaryEntity = primaryEntity;
    }

    public String getTime() {
        return time;
    }

    public String getDescription() {
        return description;
    }

    public boolean isPrimaryEntity() {
        return primaryEntity;
    }
}
