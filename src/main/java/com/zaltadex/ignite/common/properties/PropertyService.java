package com.zaltadex.ignite.common.properties;

import java.io.File;
import java.io.IOException;

/**
 * Reads and writes a single property in a file and/or in the JVM system properties.
 */
public interface PropertyService {
    /**
     * @return the property's value; <code>null</code> if the property does not exist in the given file!
     */
    String getFileProperty(String propName, File file) throws IOException;

    String getSystemProperty(String propName);

    /**
     * Sets the property to the given value in the given file and/or in the system properties. If the value is
     * <code>null</code>, then the property will be deleted instead.
     */
    void setProperty(String propName, String value, File file, boolean isSystemProp) throws IOException;
}
