/*
 * Spring service that stores two metering values in the encrypted property file. The start minute
 * is kept as a decimal string, and the last metering usage as an ISO offset date-time. Getters
 * return null when a value is unset or unparsable, logging parse failures, so callers treat a
 * corrupt value like a missing one.
 */
package com.zaltadex.iwc.cloud.service;

import com.zaltadex.ignite.common.crypto.encryptors.Encryptor;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AmazonMeteringPropertiesServiceImpl extends AbstractVendorSpecificPropertiesService
        implements AmazonMeteringPropertiesService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AmazonMeteringPropertiesServiceImpl.class);

    private static final String CLOUD_METERING_START_MINUTE_KEY = "cloud.metering.start.minute";

    private static final String LAST_CLOUD_METERING_USAGE_TIMESTAMP_KEY = "last.cloud.metering.usage.timestamp";

    /**
     * Only these two keys are loaded from and written to the file. This array is what
     * getPropertyKeys hands to the base class.
     */
    private static final String[] KEYS =
            new String[] {CLOUD_METERING_START_MINUTE_KEY, LAST_CLOUD_METERING_USAGE_TIMESTAMP_KEY};

    public AmazonMeteringPropertiesServiceImpl(Encryptor encryptor) {
        super(encryptor);
    }

    @Override
    protected String[] getPropertyKeys() {
        return KEYS;
    }

    @Override
    public Integer getStartMinuteUTC() {
        try {
            String strValue = getValue(CLOUD_METERING_START_MINUTE_KEY);
            // A stored "37" yields 37. A non-numeric string yields null after logging, not an
            // exception.
            return strValue == null ? null : Integer.parseInt(strValue);
        } catch (NumberFormatException e) {
            LOGGER.error("Cannot parse start minute decimal - passing null", e);
            return null;
        }
    }

    @Override
    public OffsetDateTime getLastCloudMeteringUsage() {
        try {
            String strValue = getValue(LAST_CLOUD_METERING_USAGE_TIMESTAMP_KEY);
            // The parse keeps the stored offset, which MeteringServiceImpl.onRepositoryReady
            // compares with the current system offset.
            return strValue == null ? null : OffsetDateTime.parse(strValue, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        } catch (DateTimeParseException e) {
            LOGGER.error("Cannot parse last cloud metering usage timestamp - passing null", e);
            return null;
        }
    }

    @Override
    public void setStartMinuteUTC(int startMinuteUTC) throws IOException {
        // Stored as a plain decimal string; 7 becomes "7".
        setValue(CLOUD_METERING_START_MINUTE_KEY, String.valueOf(startMinuteUTC));
    }

    @Override
    public void setLastCloudMeteringUsage(OffsetDateTime timestamp) throws IOException {
        // The ISO offset format keeps the zone offset, for example "2020-01-01T10:00+01:00" rather
        // than a bare instant.
        setValue(LAST_CLOUD_METERING_USAGE_TIMESTAMP_KEY, DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(timestamp));
    }

}
