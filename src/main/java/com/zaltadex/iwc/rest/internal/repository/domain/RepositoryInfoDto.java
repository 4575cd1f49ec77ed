/*
 * Immutable snapshot copied from a RepositoryInfo. The constructor is private, so
 * createRepositoryInfoDto is the only way to build one. Each getter returns the value copied at
 * creation. The port is kept as a String, as RepositoryInfo gives it. The size is a boxed Long, so
 * it can be absent.
 */
package com.zaltadex.iwc.rest.internal.repository.domain;

import com.zaltadex.iwc.repository.domain.RepositoryInfo;

/**
 * Connection and size details of the DPA repository.
 */
public class RepositoryInfoDto {

    private final String name;
    private final String version;
    private final String type;
    private final String host;
    private final String port;
    private final String sid;
    private final String serviceName;
    private final Long size;
    private final String driverClassName;

    /**
     * Seven of the nine parameters are Strings, so swapping two of them, such as host and port,
     * still compiles. The factory call must keep this exact order.
     */
    private RepositoryInfoDto(String name, String version, String type, String host, String port, String sid, String serviceName, Long size,
            String driverClassName) {
        this.name = name;
        this.version = version;
        this.type = type;
        this.host = host;
        this.port = port;
        this.sid = sid;
        this.serviceName = serviceName;
        this.size = size;
        this.driverClassName = driverClassName;
    }

    /**
     * Reads every getter once. A null info throws NullPointerException at the first call,
     * info.getName().
     */
    public static RepositoryInfoDto createRepositoryInfoDto(RepositoryInfo info) {
        return new RepositoryInfoDto(info.getName(), info.getVersion(), info.getType(), info.getHost(), info.getPort(), info.getSid(),
                info.getServiceName(), info.getSize(), info.getDriverClassName());
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getType() {
        return type;
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getSid() {
        return sid;
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * Size of the repository in bytes.
     */
    public Long getSize() {
        return size;
    }

    public String getDriverClassName() {
        return driverClassName;
    }
}
