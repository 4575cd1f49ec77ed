/*
 * Describes the monitored database in a notification: a required id, name and type, and optional
 * network and version details. All fields are final and set once by the constructor, which stores
 * each argument without checks. The type is the enum from the product's database domain, not the
 * library DatabaseType that RepositoryProps.getDatabaseType returns.
 */
package com.telletix.dpa.alert.notification.model;

import com.telletix.dpa.database.domain.enums.DatabaseType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The monitored database the alert ran on.
 */
public class DatabaseInstanceContext {

    private final int id;
    @NotNull
    private final String name;
    @NotNull
    private final DatabaseType type;
    @Nullable
    private final String ipAddress;
    @Nullable
    private final String hostName;
    /**
     * Boxed Integer so a missing port is null rather than 0.
     */
    @Nullable
    private final Integer port;
    @Nullable
    private final String version;
    /**
     * Kept apart from type and version; nothing here derives it from them, so it holds whatever
     * text the caller passed.
     */
    @Nullable
    private final String typeAndVersion;

    public DatabaseInstanceContext(int id, @NotNull String name, @NotNull DatabaseType type, @Nullable String ipAddress, @Nullable String hostName,
                                   @Nullable Integer port, @Nullable String version, @Nullable String typeAndVersion) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.ipAddress = ipAddress;
        this.hostName = hostName;
        this.port = port;
        this.version = version;
        this.typeAndVersion = typeAndVersion;
    }

    public int getId() {
        return id;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public DatabaseType getType() {
        return type;
    }

    @Nullable
    public String getIpAddress() {
        return ipAddress;
    }

    @Nullable
    public String getHostName() {
        return hostName;
    }

    @Nullable
    public Integer getPort() {
        return port;
    }

    @Nullable
    public String getVersion() {
        return version;
    }

    @Nullable
    public String getTypeAndVersion() {
        return typeAndVersion;
    }

    @Override
    public String toString() {
        // String fields are quoted while port is not, so missing values print as hostName='null'
        // and port=null.
        return "DatabaseInstanceContext{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", ipAddress='" + ipAddress + '\'' +
                ", hostName='" + hostName + '\'' +
                ", port=" + port +
                ", version='" + version + '\'' +
                ", typeAndVersion='" + typeAndVersion + '\'' +
                '}';
    }
}
