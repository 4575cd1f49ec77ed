/*
 * Converts DatabaseServerInfo to and from JSON, creating a new Jackson ObjectMapper on each call.
 */
package com.zaltadex.idc.database.domain;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DatabaseServerInfoUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseServerInfoUtils.class);

    private DatabaseServerInfoUtils() {
    }

    /**
     * Upper-cases the host name on the caller's own object before writing, so the argument stays
     * changed even if writing then fails. A null argument becomes the JSON text null. A Jackson
     * write error is logged and returns a Java null.
     */
    public static String toJson(DatabaseServerInfo databaseServerInfo) {
        try {
            if (databaseServerInfo != null) {
                // Make sure we set the hostname to all caps when converting DatabaseServerInfo to JSON
                databaseServerInfo.setHostName(StringUtils.upperCase(databaseServerInfo.getHostName()));
            }
            ObjectMapper om = new ObjectMapper();
            return om.writeValueAsString(databaseServerInfo);
        } catch (JsonProcessingException e) {
            LOGGER.error("Failed to write DatabaseServerInfo as JSON.", e);
        }

        return null;
    }

    /**
     * Parse errors are not caught here and reach the caller as IOException. The host name is not
     * upper-cased on read.
     */
    public static DatabaseServerInfo fromJson(String json) throws IOException {
        ObjectMapper om = new ObjectMapper();
        return om.readValue(json, DatabaseServerInfo.class);
    }
}
