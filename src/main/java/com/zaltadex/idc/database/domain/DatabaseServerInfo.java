/*
 * Describes one monitored database server, both for JSON exchange through Jackson and for Java
 * serialization. A few fields use short JSON keys, and null fields are left out of the output. The
 * database type is fixed by the constructor, while every other attribute has a setter. equals and
 * hashCode cover all ten fields, so two infos match only when every collected value matches.
 */
package com.zaltadex.idc.database.domain;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * NON_NULL drops unset fields from written JSON. ignoreUnknown lets payloads that carry extra keys
 * still deserialize instead of failing.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatabaseServerInfo implements Serializable {

    private static final long serialVersionUID = 5253150940818589537L;

    /**
     * The field annotation also lets Jackson assign this field on read even though there is no
     * setter, so the type survives a JSON round trip under the key dbType.
     */
    @JsonProperty("dbType")
    private DatabaseType databaseType;
    
    @JsonProperty("host")
    private String hostName;

    private String instance;
    
    private String virtualServer;
    
    private String clustered;

    @JsonProperty("dbName")
    private String databaseName;

    private String serviceObjective;

    /**
     * The edition is held twice, as this typed value and as the free text in editionString. Both
     * take part in equals and hashCode.
     */
    @JsonProperty("dbEdition")
    private DatabaseEdition databaseEdition;

    @JsonProperty("dbEditionStr")
    private String editionString;
    
    private Integer engineEdition;

    /**
     * Private no-argument constructor that Jackson can call reflectively when building an instance
     * from JSON. Application code must go through a constructor that supplies a type.
     */
    private DatabaseServerInfo() {        
    }

    public DatabaseServerInfo(DatabaseType databaseType) {
        this.databaseType = databaseType;
    }

    public DatabaseServerInfo(DatabaseType databaseType, String hostName) {
        this.databaseType = databaseType;
        this.hostName = hostName;
    }

    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    public String getHostName() {
        return hostName;
    }
    
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getInstance() {
        return instance;
    }
    
    public void setInstance(String instance) {
        this.instance = instance;
    }

    public String getVirtualServer() {
        return virtualServer;
    }

    public void setVirtualServer(String virtualServer) {
        this.virtualServer = virtualServer;
    }

    public String getClustered() {
        return clustered;
    }
    
    public void setClustered(String clustered) {
        this.clustered = clustered;
    }

    public DatabaseEdition getDatabaseEdition() {
        return databaseEdition;
    }        

    public void setDatabaseEdition(DatabaseEdition databaseEdition) {
        this.databaseEdition = databaseEdition;
    }

    public String getEditionString() {
        return editionString;
    }

    public void setEditionString(String editionString) {
        this.editionString = editionString;
    }
    
    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getServiceObjective() {
        return serviceObjective;
    }

    public void setServiceObjective(String serviceObjective) {
        this.serviceObjective = serviceObjective;
    }

    public Integer getEngineEdition() {
        return engineEdition;
    }

    public void setEngineEdition(Integer engineEdition) {
        this.engineEdition = engineEdition;
    }

    /**
     * Requires the exact same class, so a subclass instance never equals a plain one. Strings and
     * the engine edition go through Objects.equals, so two nulls match. The type and the edition
     * are compared with ==.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        DatabaseServerInfo that = (DatabaseServerInfo) obj;
        return databaseType == that.databaseType &&
                Objects.equals(hostName, that.hostName) &&
                Objects.equals(instance, that.instance) &&
                Objects.equals(virtualServer, that.virtualServer) &&
                Objects.equals(clustered, that.clustered) &&
                Objects.equals(databaseName, that.databaseName) &&
                Objects.equals(serviceObjective, that.serviceObjective) &&
                databaseEdition == that.databaseEdition &&
                Objects.equals(editionString, that.editionString) &&
                Objects.equals(engineEdition, that.engineEdition);
    }

    /**
     * Hashes the same ten fields that equals compares, so equal instances hash alike. Changing a
     * field after the object is used as a hash key leaves it filed under its old hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(databaseType, hostName, instance, virtualServer, clustered,
                databaseName, serviceObjective, databaseEdition, editionString, engineEdition);
    }
}
