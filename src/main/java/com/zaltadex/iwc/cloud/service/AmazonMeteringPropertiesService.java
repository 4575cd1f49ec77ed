/*
 * Contract for reading and persisting the metering start minute and the last metered hour
 * timestamp. Setters throw IOException when storage fails.
 */
package com.zaltadex.iwc.cloud.service;

import java.io.IOException;
import java.time.OffsetDateTime;

public interface AmazonMeteringPropertiesService {

    Integer getStartMinuteUTC();

    OffsetDateTime getLastCloudMeteringUsage();

    void setStartMinuteUTC(int startMinuteUTC) throws IOException;

    void setLastCloudMeteringUsage(OffsetDateTime timestamp) throws IOException;

}
