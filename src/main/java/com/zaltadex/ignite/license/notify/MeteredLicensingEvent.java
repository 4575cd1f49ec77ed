/*
 * Carries the outcome of a metering attempt through Spring's event mechanism: whether it succeeded
 * and the last cloud metering usage time, which the monitor uses to measure outage length and
 * treats as the longest outage when null.
 */
package com.zaltadex.ignite.license.notify;

import java.time.OffsetDateTime;

import org.springframework.context.ApplicationEvent;

public class MeteredLicensingEvent extends ApplicationEvent {

    private boolean success;
    private OffsetDateTime lastCloudMeteringUsageOffsetDateTime;

    public MeteredLicensingEvent(Object source, boolean success, OffsetDateTime lastCloudMeteringUsageOffsetDateTime) {
        super(source);
        this.success = success;
        this.lastCloudMeteringUsageOffsetDateTime = lastCloudMeteringUsageOffsetDateTime;
    }

    public boolean isSuccess() {
        return success;
    }

    public OffsetDateTime getLastCloudMeteringUsageOffsetDateTime() {
        return lastCloudMeteringUsageOffsetDateTime;
    }
}
