package com.zaltadex.iwc.utils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileCacheUtils {
    private final static Logger LOGGER = LoggerFactory.getLogger(FileCacheUtils.class);

    /**
     * Builds a path to a location used as cache persistent storage for a given cache.
     * @param cacheName name of the cache directory
     * @return path to the location, ending with a file separator, or empty if no location could be set
     */
    public static synchronized String buildFileCachePath(String cacheName) {
        String configFilePath = "";
        
        LOGGER.debug("Deriving {} cache location from 'iwc' directory on classpath", cacheName);
        String derivedConfigFilePath = FileUtils.getIWCConfigDirectoryPath(FileCacheUtils.class);
        if (derivedConfigFilePath != null && !derivedConfigFilePath.isEmpty()) {
            // The derived path is assumed to end with a separator, because the cache name is
            // appended directly.
            configFilePath = derivedConfigFilePath + cacheName;
            File configDir = new File(configFilePath);

            if (!configDir.exists()) {
                LOGGER.info("Creating {} cache directory: {}", cacheName, configFilePath);
                if (!configDir.mkdirs()) {
                    LOGGER.warn("Could not create {} cache directory: {}", cacheName, configFilePath);
                    // Null marks a failure and triggers the fallback below. An empty value means
                    // no location was found and skips the fallback.
                    configFilePath = null;
                }
            }
        }
        
        if (configFilePath == null) {
            LOGGER.warn("Could not obtain URL for 'iwc' directory on classpath. Setting {} cache to ignite_config/iwc/{} under working directory", cacheName, cacheName);
            
            // Set a cache directory under the current working directory.
            try {
                String warCacheDirName = "ignite_config/iwc/" + cacheName; // just a File() path part...
                // An empty File resolves to the current working directory through getAbsoluteFile.
                File defaultCacheDir = new File("");
                
                File machineCacheDir = new File(defaultCacheDir.getAbsoluteFile(), warCacheDirName);
                boolean success = machineCacheDir.exists();
                if (!success) {
                    LOGGER.info("Creating directory for {} cache [path={}]", cacheName, machineCacheDir.getAbsolutePath());
                    success = machineCacheDir.mkdirs();
                }
                
                if (success)
                    configFilePath = machineCacheDir.getAbsolutePath();
                else {
                    LOGGER.warn("Could not create {} cache directory: {}", cacheName, warCacheDirName);
                    configFilePath = null;
                }
            } catch (Exception e) {
                LOGGER.warn("Could not create {} cache directory structure under working directory (using working directory): {}", cacheName, e);// do not print stacktrace to log
                configFilePath = null;
            }
        }
        
        if (configFilePath != null) {
            // A trailing separator is added so callers can append a file name directly, for
            // example "/x/cache" becomes "/x/cache/".
            if (!configFilePath.isEmpty() && !configFilePath.endsWith("/") && !configFilePath.endsWith("\\")) {
                configFilePath += "/";
            }
        } else {
            configFilePath = "";
        }

        LOGGER.info("{} file path set [{}]", cacheName, configFilePath);
        return configFilePath;
    }
}
