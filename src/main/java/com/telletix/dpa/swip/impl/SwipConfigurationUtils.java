package com.telletix.dpa.swip.impl;

import com.zaltadex.iwc.utils.FileUtils;
import com.zaltadex.iwc.utils.IWC;
import com.telletix.dpa.swip.exceptions.SwipConfigurationException;
import com.telletix.swip.SwipConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for creating various SWIP properties based on {@link Properties}. Takes care of every part of the configuration.
 *
 */
public final class SwipConfigurationUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(SwipConfigurationUtils.class);

    /**
     * Fixed once when the class loads; later changes to the config directory are not picked up.
     */
    private static final String SWIP_FOLDER_LOCATION = FileUtils.getConfigDirectoryPath(SwipConfigurationUtils.class) + "swip";
    private static final String SWIP_CONFIGURATION_PATH = SWIP_FOLDER_LOCATION + File.separatorChar + "swip.conf";

    /**
     * Delay constants are minutes and interval constants are hours; DELAY_TO_SECONDS and
     * INTERVAL_TO_SECONDS turn them into seconds for the builder.
     */
    private static final int COLLECTION_INITIAL_DELAY = 60; // 60 min
    private static final int COLLECTION_INITIAL_DELAY_MINIMUM = 1;
    private static final int COLLECTION_INTERVAL = 7 * 24; // 168h = 7 days
    private static final int COLLECTION_INTERVAL_TRIAL = 24; // 24h for trial
    /**
     * Interval values read from the file are raised to at least this many hours, so even a
     * configured value of 1 becomes 24.
     */
    private static final int COLLECTION_INTERVAL_MINIMUM = 24;
    private static final int UPLOAD_RETRY_INITIAL_DELAY = 60; // 60 min
    private static final int UPLOAD_RETRY_INITIAL_DELAY_MINIMUM = 1;
    private static final int UPLOAD_RETRY_INTERVAL = 12; // 12h
    private static final int UPLOAD_RETRY_INTERVAL_TRIAL = 12; // for trial
    private static final int UPLOAD_RETRY_INTERVAL_MINIMUM = 1;
    private static final int FAILURES_TO_THROTTLE_COLLECTION = 5;
    private static final int FAILURES_TO_STOP_COLLECTION = 10;
    private static final int THROTTLED_COLLECTION_INTERVAL_MULTIPLICATION = 2;
    /**
     * Hours to seconds: for example, the default 168 h gives 604800 s.
     */
    private static final int INTERVAL_TO_SECONDS = 60 * 60;
    private static final int DELAY_TO_SECONDS = 60;

    private SwipConfigurationUtils() {
    }

    /**
     * Loads properties from swip.conf file and verifies them.
     *
     * @param trial Whether the license is evaluation/trial.
     * @return Properties holding SWIP properties
     * @throws SwipConfigurationException If an error occurs, e.g., during I/O.
     */
    public static Properties getSwipProperties(boolean trial) throws SwipConfigurationException {
        File swipConfFile = new File(SWIP_CONFIGURATION_PATH);
        Properties swipProperties;
        try {
            // An empty file is treated the same as a missing one: it is touched again and defaults
            // are filled in.
            if (swipConfFile.exists() && swipConfFile.length() > 0) {
                LOGGER.info("Loading existing SWIP configuration file: {}", swipConfFile.getAbsolutePath());
                try (final InputStream input = new FileInputStream(swipConfFile)) {
                    swipProperties = new Properties();
                    swipProperties.load(input);
                }
            } else {
                LOGGER.info("No SWIP configuration file exists. Creating new one at the following location: {}", swipConfFile.getAbsolutePath());
                // Creates the file, and any missing parent directories, so a later
                // updatePropertiesFile can write to it.
                org.apache.commons.io.FileUtils.touch(swipConfFile);
                swipProperties = new Properties();
            }
            // Fills in every missing key, so later lookups mostly find a value; a value that is
            // present but invalid still falls back in getIntProperty.
            checkSwipProperties(swipProperties, trial);
            return swipProperties;
        } catch (IOException e) {
            LOGGER.error("Cannot initialize SWIP configuration: {}", e.getMessage());
            throw new SwipConfigurationException("Cannot initialize SWIP configuration", e);
        }
    }

    /**
     * Sets properties for collection of SWIP statistics.
     *
     * @param builder         Configuration builder to set properties to.
     * @param swipProperties  SWIP properties for collection.
     * @param trial           Whether the license is evaluation/trial.
     * @param useDefaultTimes Whether to override collection and upload interval by defaults.
     */
    public static void setCollectionProperties(SwipConfiguration.Builder builder, Properties swipProperties, boolean trial, boolean useDefaultTimes) {
        int collectionIntervalDefault = trial ? COLLECTION_INTERVAL_TRIAL : COLLECTION_INTERVAL;
        // With useDefaultTimes the file value is ignored entirely and the license-dependent
        // default is used.
        int collectionIntervalValue = useDefaultTimes ? collectionIntervalDefault
                : getIntProperty(swipProperties, SwipProperty.COLLECTION_INTERVAL, collectionIntervalDefault, COLLECTION_INTERVAL_MINIMUM);
        // 24 h for trial becomes 86400 s; 168 h becomes 604800 s.
        builder.withCollectionInterval(collectionIntervalValue * INTERVAL_TO_SECONDS);

        int collectionInitialDelay = getIntProperty(swipProperties, SwipProperty.COLLECTION_INITIAL_DELAY, COLLECTION_INITIAL_DELAY,
            COLLECTION_INITIAL_DELAY_MINIMUM);
        // Minutes to seconds: the default 60 min becomes 3600 s.
        builder.withCollectionInitialDelay(collectionInitialDelay * DELAY_TO_SECONDS);

        int uploadRetryIntervalDefault = trial ? UPLOAD_RETRY_INTERVAL_TRIAL : UPLOAD_RETRY_INTERVAL;
        int uploadRetryIntervalValue = getIntProperty(swipProperties, SwipProperty.UPLOAD_RETRY_INTERVAL, uploadRetryIntervalDefault,
            UPLOAD_RETRY_INTERVAL_MINIMUM);
        // replace the trial upload interval by the regular one for non-trial license when defaults are used
        uploadRetryIntervalValue = (uploadRetryIntervalValue == UPLOAD_RETRY_INTERVAL_TRIAL && !trial && useDefaultTimes) ?
                UPLOAD_RETRY_INTERVAL : uploadRetryIntervalValue;
        builder.withUploadRetryInterval(uploadRetryIntervalValue * INTERVAL_TO_SECONDS);

        int uploadRetryInitialDelay = getIntProperty(swipProperties, SwipProperty.UPLOAD_RETRY_INITIAL_DELAY, UPLOAD_RETRY_INITIAL_DELAY,
            UPLOAD_RETRY_INITIAL_DELAY_MINIMUM);
        builder.withUploadRetryInitialDelay(uploadRetryInitialDelay * DELAY_TO_SECONDS);
        builder.withFailuresToThrottleCollection(FAILURES_TO_THROTTLE_COLLECTION);
        builder.withFailuresToStopCollection(FAILURES_TO_STOP_COLLECTION);
        builder.withThrottledCollectionIntervalMultiplication(THROTTLED_COLLECTION_INTERVAL_MULTIPLICATION);
    }

    /**
     * Creates SWIP module based on product version.
     *
     * @return Module with filled fields.
     */
    public static com.telletix.swip.Module getDpaModule() {
        String version = getVersion();
        com.telletix.swip.Module module = new com.telletix.swip.Module();
        module.setProductName("Database Performance Analyzer Java");
        module.setProductShortName("DPAJ");
        module.setVersion(version);
        return module;
    }

    /**
     * Updates the properties, e.g. after download or change of license, and updates the persistent properties file.
     *
     * @param previousProperties     Properties used from last invocation (or loaded from file).
     * @param finalizedConfiguration Configuration with final settings INCLUDING upload interval.
     */
    public static void updatePropertiesFile(Properties previousProperties, SwipConfiguration finalizedConfiguration) {
        // Works on a copy so the caller's properties are left unchanged.
        Properties updated = new Properties();
        updated.putAll(previousProperties);
        // The folder is recomputed at load time, so it is not written back to the file.
        updated.remove(SwipProperty.SWIP_FOLDER_LOCATION.name()); // location should not be persistent
        // Server URLs are only written back if they were already in the file, so default servers
        // are never pinned into it.
        if (previousProperties.containsKey(SwipProperty.SWIP_SERVER.name())) {
            updatePropertyValue(updated, SwipProperty.SWIP_SERVER, finalizedConfiguration.getUploadServer());
        }
        if (previousProperties.containsKey(SwipProperty.SWIP_SERVER_DOWNLOAD.name())) {
            updatePropertyValue(updated, SwipProperty.SWIP_SERVER_DOWNLOAD, finalizedConfiguration.getDownloadServer());
        }
        // Integer division turns seconds back into the units used in the file, dropping any
        // remainder; for example, 90000 s is stored as 25 h.
        updatePropertyValue(updated, SwipProperty.COLLECTION_INTERVAL,
            String.valueOf(finalizedConfiguration.getCollectionInterval() / INTERVAL_TO_SECONDS));
        updatePropertyValue(updated, SwipProperty.COLLECTION_INITIAL_DELAY,
            String.valueOf(finalizedConfiguration.getCollectionInitialDelay() / DELAY_TO_SECONDS));
        updatePropertyValue(updated, SwipProperty.UPLOAD_RETRY_INTERVAL,
            String.valueOf(finalizedConfiguration.getUploadRetryInterval() / INTERVAL_TO_SECONDS));
        updatePropertyValue(updated, SwipProperty.UPLOAD_RETRY_INITIAL_DELAY,
            String.valueOf(finalizedConfiguration.getUploadRetryInitialDelay() / DELAY_TO_SECONDS));
        updatePropertyValue(updated, SwipProperty.FORCE_CONFIG_DOWNLOAD, Boolean.toString(finalizedConfiguration.isConfigDownloadForced()));

        // Overwrites the whole file; a write failure is only logged, and the in-memory
        // configuration stays in use.
        try (OutputStream output = new FileOutputStream(SWIP_CONFIGURATION_PATH)) {
            updated.store(output, null);
        } catch (IOException e) {
            LOGGER.warn("Could not persist new values into swip.conf file", e);
        }
    }

    private static void updatePropertyValue(Properties swipProperties, SwipProperty propertyName, String value) {
        // Blank values are skipped so an existing entry is never replaced by an empty one.
        if (StringUtils.isNotBlank(value)) {
            swipProperties.setProperty(propertyName.name(), value);
        }
    }

    /**
     * Gets the integer value of property if found and valid.
     *
     * @param swipProperties SWIP properties containing the property.
     * @param property       Property whose value to read.
     * @param defaultValue   Value to return if the property is missing or invalid.
     * @param minimumValue   Minimum value to return.
     * @return Integer value of property if found and valid, otherwise default value.
     */
    private static int getIntProperty(Properties swipProperties, SwipProperty property, int defaultValue, int minimumValue) {
        String value = swipProperties.getProperty(property.name());
        if (value == null) {
            return defaultValue;
        }
        try {
            // Values below the minimum are clamped up instead of being rejected; for example, "0"
            // with a minimum of 24 gives 24. A non-number falls back to the default.
            return Math.max(Integer.parseInt(value), minimumValue);
        } catch (NumberFormatException nfe) {
            LOGGER.warn("Property {} in {} is not a valid integer number; using default: {}", property, SWIP_CONFIGURATION_PATH, defaultValue);
            return defaultValue;
        }
    }

    private static void checkSwipProperties(Properties swipProperties, boolean trial) {
        setPropertyIfMissing(swipProperties, SwipProperty.SWIP_FOLDER_LOCATION, SWIP_FOLDER_LOCATION);
        setPropertyIfMissing(swipProperties, SwipProperty.COLLECTION_INTERVAL,
            String.valueOf(trial ? COLLECTION_INTERVAL_TRIAL : COLLECTION_INTERVAL));
        setPropertyIfMissing(swipProperties, SwipProperty.COLLECTION_INITIAL_DELAY, String.valueOf(COLLECTION_INITIAL_DELAY));
        setPropertyIfMissing(swipProperties, SwipProperty.UPLOAD_RETRY_INTERVAL,
            String.valueOf(trial ? UPLOAD_RETRY_INTERVAL_TRIAL : UPLOAD_RETRY_INTERVAL));
        setPropertyIfMissing(swipProperties, SwipProperty.UPLOAD_RETRY_INITIAL_DELAY, String.valueOf(UPLOAD_RETRY_INITIAL_DELAY));
        setPropertyIfMissing(swipProperties, SwipProperty.FORCE_CONFIG_DOWNLOAD, String.valueOf(false));
    }

    private static void setPropertyIfMissing(Properties properties, SwipProperty property, String value) {
        if (properties.getProperty(property.name()) == null) {
            properties.setProperty(property.name(), value);
        }
    }

    private static String getVersion() {
        String iwcVersion = IWC.getVersion();
        int secondDotIndex = iwcVersion.indexOf('.');
        if (secondDotIndex != -1) {
            int thirdDotIndex = iwcVersion.indexOf('.', secondDotIndex + 1);
            // With exactly one dot, the whole version is returned; with no dot at all, the result
            // is "unknown".
            if (thirdDotIndex == -1) {
                return iwcVersion;
            }
            return iwcVersion.substring(0, thirdDotIndex);
        }
        return "unknown";
    }

}
