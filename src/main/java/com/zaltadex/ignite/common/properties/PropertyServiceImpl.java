/*
 * Reads and writes single properties in property files and in JVM system properties, with
 * PropertiesUtils handling the file access. setProperty checks its arguments first. It then writes
 * the property, or deletes it when the value is null, in the file, the system properties, or both,
 * depending on which targets were given.
 */
package com.zaltadex.ignite.common.properties;

import com.zaltadex.ignite.common.utils.PropertiesUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyServiceImpl implements PropertyService {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public String getFileProperty(String propName, File file) throws IOException {
        // Reads the whole file on every call, and Map.get yields null for a key the file lacks.
        return PropertiesUtils.readProperties(file).get(propName);
    }

    @Override
    public String getSystemProperty(String propName) {
        return System.getProperty(propName);
    }

    @Override
    public void setProperty(String propName, String value, File file, boolean isSystemProp) throws IOException {
        if (propName == null) {
            throw new IllegalArgumentException("The property name cannot be null");
        }
        // A null file is accepted only when the system properties are the target; otherwise there
        // would be nowhere to write.
        if (file == null && !isSystemProp) {
            throw new IllegalArgumentException("The property has to be either file-based or system property.");
        }

        // A null value means delete, so passing null clears the property in each chosen target
        // instead of storing it.
        if (value != null) {
            logger.debug(
                    "Setting property [{}] to value [{}] (file=[{}], isSystemProp=[{}]).",
                    propName, value, file, isSystemProp
            );

            if (file != null) {
                PropertiesUtils.saveProperties(Collections.singletonMap(propName, value), file);
            }
            if (isSystemProp) {
                System.setProperty(propName, value);
            }
        } else {
            logger.debug(
                    "Clearing property [{}] (file=[{}], isSystemProp=[{}]).",
                    propName, file, isSystemProp
            );

            if (file != null) {
                PropertiesUtils.removeProperties(Collections.singletonList(propName), file);
            }
            if (isSystemProp) {
                System.clearProperty(propName);
            }
        }
    }
}
