/*
 * Mutable holder for summary details of a repository database: its name, version, type, connection
 * coordinates (host, port, sid, service name), driver class and size. Every setter returns the
 * same instance, so calls chain, as in new RepositoryInfo().setHost(h).setPort(p). Fields left
 * unset stay null.
 */
package com.zaltadex.iwc.repository.domain;

/**
 * This domain object provides a simple summary of the information regarding the Meta Data Repository database.
 */
public class RepositoryInfo {

    private String name;
    private String version;
    private String type;
    private String host;
    /**
     * The port is kept as text, so nothing here parses it or checks its range.
     */
    private String port;
    private String sid;
    /**
     * This is the only numeric field, and it is a boxed Long, so it stays null until it is set.
     */
    private Long size;
    private String serviceName;
    private String driverClassName;

    public String getName() {
        return name;
    }

    /**
     * Returns this so that setters can be chained; every setter below follows the same pattern.
     */
    public RepositoryInfo setName( String name ) {
        this.name = name;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public RepositoryInfo setVersion( String version ) {
        this.version = version;
        return this;
    }

    public String getType() {
        return type;
    }

    public RepositoryInfo setType( String type ) {
        this.type = type;
        return this;
    }

    public String getHost() {
        return host;
    }

    public RepositoryInfo setHost( String host ) {
        this.host = host;
        return this;
    }

    public String getPort() {
        return port;
    }

    public RepositoryInfo setPort( String port ) {
        this.port = port;
        return this;
    }

    public String getSid() {
        return sid;
    }

    public RepositoryInfo setSid( String sid ) {
        this.sid = sid;
        return this;
    }

    public Long getSize() {
        return size;
    }

    public RepositoryInfo setSize( Long size ) {
        this.size = size;
        return this;
    }

    public String getServiceName() {
        return this.serviceName;
    }

    public RepositoryInfo setServiceName( String serviceName ) {
        this.serviceName = serviceName;
        return this;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public RepositoryInfo setDriverClassName( String driverClassName ) {
        this.driverClassName = driverClassName;
        return this;
    }

    @Override
    public String toString() {
        // Every value is quoted, including the numeric size, and concatenation prints unset fields
        // as null, e.g. port='null'.
        return "RepositoryInfo{" +
                "name='" + name + '\'' +
                ", version='" + version + '\'' +
                ", type='" + type + '\'' +
                ", host='" + host + '\'' +
                ", port='" + port + '\'' +
                ", sid='" + sid + '\'' +
                ", size='" + size + '\'' +
                ", serviceName='" + serviceName + '\'' +
                ", driverClassName='" + driverClassName + '\'' +
                '}';
    }

}
