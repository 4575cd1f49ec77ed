package com.telletix.dpa.database.properties.domain;

import java.io.Serializable;
import java.util.Objects;

/**
 * One node of a clustered database (an Oracle RAC instance): the host it runs on and the name of
 * the instance there.
 */
public class DatabaseClusterProperties implements Serializable {

    private static final long serialVersionUID = 6532405834474155247L;

    private final String host;
    private final String instanceName;

    public DatabaseClusterProperties(final String host, final String instanceName) {
        this.host = host;
        this.instanceName = instanceName;
    }

    public String getHost() {
        return host;
    }

    public String getInstanceName() {
        return instanceName;
    }

    /**
     * "host/instance", or the host alone when the instance name is unknown.
     */
    public String getFullNodeName() {
        // A blank instance name counts as unknown: host "db1" with instance " " gives "db1".
        return instanceName == null || instanceName.isBlank() ? host : host + "/" + instanceName;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final DatabaseClusterProperties that = (DatabaseClusterProperties) o;
        // Both fields must match, and null matches only null. getClass means an instance of a
        // subclass never equals one of this class.
        return Objects.equals(host, that.host) && Objects.equals(instanceName, that.instanceName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, instanceName);
    }

    @Override
    public String toString() {
        // Same text as getFullNodeName.
        return getFullNodeName();
    }
}
