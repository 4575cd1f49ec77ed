/*
 * Reads the product version once from a properties file on the classpath and caches it in a static
 * field for later calls.
 */
package com.zaltadex.iwc.utils;

import java.io.IOException;
import java.util.Objects;

import org.springframework.core.io.support.PropertiesLoaderUtils;

public final class IWC {
    public static final String VERSION_UNKNOWN = "unknown";

    private static String igniteVersion;

    private IWC() {
        // empty
    }

    public static String getVersion() {
        if (igniteVersion == null) {
            final String iwcPropsFile = "resources/WebMessage.properties";
            try {
                String version = PropertiesLoaderUtils.loadAllProperties(iwcPropsFile).get("login.version").toString();

                // A literal @version_num@ value falls back to a system property and then to
                // unknown; a read failure also caches unknown.
                if ("@version_num@".equals(version)) {
                    igniteVersion = Objects.requireNonNullElse(System.getProperty("com.zaltadex.dpa.version"), VERSION_UNKNOWN);
                } else {
                    igniteVersion = version;
                }
            } catch (IOException e) {
                igniteVersion = VERSION_UNKNOWN;
            }
        }

        return igniteVersion;
    }
}
