/*
 * Describes one vSphere server as returned by the monitor endpoint: identity, connection settings,
 * credential reference, version, enabled flag, command and status. Jackson can build it through
 * the annotated constructor and writes it through the getters. The Swagger positions 0 to 12 fix
 * the order of properties in the generated model. The NON_NULL rules on user and cyberArkQuery
 * drop whichever credential field is null. Setters remain, so an instance can still be changed
 * after construction.
 */
package com.zaltadex.iwc.rest.external.vsphere.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(
        value = "VSphereServerInfo"
)
public class VSphereServerInfoDTO {

    private Integer id;
    private String name;
    private String uuid;
    private String type;
    private String host;
    /**
     * Null when the server has no port configured, since the controller only parses a port string
     * that is not empty.
     */
    private Integer port;
    /**
     * The controller fills user and cyberArkQuery in opposite CyberArk modes and passes null for
     * the other, so at most one of the two is non-null.
     */
    private String user;
    private String cyberArkQuery;
    /**
     * Primitive, so it always serializes as true or false and never as null; the same holds for
     * enabled.
     */
    private boolean ignoreCerts;
    private String version;
    private boolean enabled;
    private String command;
    private String status;

    @JsonCreator
    public VSphereServerInfoDTO(
            @JsonProperty("id") final Integer id,
            @JsonProperty("name") final String name,
            @JsonProperty("uuid") final String uuid,
            @JsonProperty("type") final String type,
            @JsonProperty("host") final String host,
            @JsonProperty("port") final Integer port,
            @JsonProperty("user") final String user,
            @JsonProperty("cyberArkQuery") final String cyberArkQuery,
            @JsonProperty("ignoreCerts") final boolean ignoreCerts,
            @JsonProperty("version") final String version,
            @JsonProperty("enabled") final boolean enabled,
            @JsonProperty("command") final String command,
            @JsonProperty("status") final String status) {
        this.id = id;
        this.name = name;
        this.uuid = uuid;
        this.type = type;
        this.host = host;
        this.port = port;
        this.user = user;
        this.cyberArkQuery = cyberArkQuery;
        this.ignoreCerts = ignoreCerts;
        this.version = version;
        this.enabled = enabled;
        this.command = command;
        this.status = status;
    }

    /**
     * The position attribute only orders properties in the Swagger model; Jackson does not use it.
     */
    @ApiModelProperty(value = "The ID of the vSphere Server.", position = 0)
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @ApiModelProperty(value = "The name of the vSphere Server.", position = 1)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @ApiModelProperty(value = "The UUID of the vSphere Server.", position = 2)
    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @ApiModelProperty(value = "The type of the vSphere Server.", position = 3)
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @ApiModelProperty(value = "The vSphere Server host.", position = 4)
    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @ApiModelProperty(value = "The vSphere Server port.", position = 5)
    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    /**
     * NON_NULL makes Jackson leave "user" out entirely when it is null, which is the case whenever
     * the controller ran in CyberArk mode.
     */
    @ApiModelProperty(value = "The vSphere Server user.", position = 6)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * Also omitted when null, which happens with CyberArk off. An empty string from a failed
     * CyberArk lookup is still written as "".
     */
    @ApiModelProperty(value = "The vSphere Server CyberArk query.", position = 7)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public String getCyberArkQuery() {
        return cyberArkQuery;
    }

    public void setCyberArkQuery(String cyberArkQuery) {
        this.cyberArkQuery = cyberArkQuery;
    }

    /**
     * The is- prefix makes Jackson name this property ignoreCerts, which matches the key the
     * constructor reads.
     */
    @ApiModelProperty(value = "Does the vSphere Server ignore certs.", position = 8)
    public boolean isIgnoreCerts() {
        return ignoreCerts;
    }

    public void setIgnoreCerts(final boolean ignoreCerts) {
        this.ignoreCerts = ignoreCerts;
    }

    @ApiModelProperty(value = "The version of the vSphere Server.", position = 9)
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @ApiModelProperty(value = "Is the vSphere Server enabled.", position = 10)
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @ApiModelProperty(value = "The vSphere Server command.", position = 11)
    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    @ApiModelProperty(value = "The vSphere Server status.", position = 12)
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
