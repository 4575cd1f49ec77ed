package com.zaltadex.ignite.common.jdbc.connection;

import java.util.Properties;

/**
 * A JDBC URL and the connection properties (user, password and driver settings) to open it with.
 */
public class JdbcConnectionInformation {

    private final String url;
    private final Properties properties;

    /**
     * Both values are kept as given; nothing is checked or copied.
     */
    public JdbcConnectionInformation(String url, Properties properties) {
        this.url = url;
        this.properties = properties;
    }

    public String getUrl() {
        return url;
    }

    /**
     * This is the held object, so changes made through it change what the connection opens with.
     */
    public Properties getProperties() {
        return properties;
    }
}
