/*
 * Carries the settings for one database connection as plain strings: type, addressing (host, port,
 * service name, SID, database name, connect descriptor), credentials, driver properties, timeouts,
 * and an override URL and driver class. Values are set only through the all-arguments constructor
 * and read through getters. There are no setters, so an instance built with the no-argument
 * constructor keeps every field null. No field is parsed or checked, so numeric values such as the
 * port and timeouts arrive as text and any conversion falls to the reader.
 */
package com.zaltadex.iwc.rest.external.platformconnect.domain;

public class PlatformConnectConnection {
  /**
   * Every field is a String and may be null; nothing here requires one addressing field (host,
   * SID, service name, connect descriptor) over another.
   */
  private String databaseType;
  private String name;
  private String host;
  private String cyberarkQuery;
  private String port;
  private String serviceName;
  private String user;
  private String jdbcDriverProperties;
  private String additionalProperties;
  private String password;
  private String sid;
  private String databaseName;
  private String created;
  private String clientSocketTimeout;
  private String guid;
  private String socketTimeout;
  private String guidHash;
  private String connectDescriptor;
  private String dpas;
  private String overrideUrl;
  private String overrideDriverClassName;

  public PlatformConnectConnection() {}

  /**
   * Assigns the 21 arguments to the fields of the same names, in order; because all of them are
   * Strings, swapping two arguments still compiles, so match positions to the parameter list when
   * calling it.
   */
  public PlatformConnectConnection(
      String databaseType,
      String name,
      String host,
      String cyberarkQuery,
      String port,
      String serviceName,
      String user,
      String jdbcDriverProperties,
      String additionalProperties,
      String password,
      String sid,
      String databaseName,
      String created,
      String clientSocketTimeout,
      String guid,
      String socketTimeout,
      String guidHash,
      String connectDescriptor,
      String dpas,
      String overrideUrl,
      String overrideDriverClassName) {
    this.databaseType = databaseType;
    this.name = name;
    this.host = host;
    this.cyberarkQuery = cyberarkQuery;
    this.port = port;
    this.serviceName = serviceName;
    this.user = user;
    this.jdbcDriverProperties = jdbcDriverProperties;
    this.additionalProperties = additionalProperties;
    this.password = password;
    this.sid = sid;
    this.databaseName = databaseName;
    this.created = created;
    this.clientSocketTimeout = clientSocketTimeout;
    this.guid = guid;
    this.socketTimeout = socketTimeout;
    this.guidHash = guidHash;
    this.connectDescriptor = connectDescriptor;
    this.dpas = dpas;
    this.overrideUrl = overrideUrl;
    this.overrideDriverClassName = overrideDriverClassName;
  }

  public String getDatabaseType() {
    return databaseType;
  }

  public String getName() {
    return name;
  }

  public String getHost() {
    return host;
  }

  public String getCyberarkQuery() {
    return cyberarkQuery;
  }

  public String getPort() {
    return port;
  }

  public String getServiceName() {
    return serviceName;
  }

  public String getUser() {
    return user;
  }

  public String getJdbcDriverProperties() {
    return jdbcDriverProperties;
  }

  public String getAdditionalProperties() {
    return additionalProperties;
  }

  public String getPassword() {
    return password;
  }

  public String getSid() {
    return sid;
  }

  public String getDatabaseName() {
    return databaseName;
  }

  public String getCreated() {
    return created;
  }

  public String getClientSocketTimeout() {
    return clientSocketTimeout;
  }

  public String getGuid() {
    return guid;
  }

  public String getSocketTimeout() {
    return socketTimeout;
  }

  public String getGuidHash() {
    return guidHash;
  }

  public String getConnectDescriptor() {
    return connectDescriptor;
  }

  public String getDpas() {
    return dpas;
  }

  /**
   * Returned as stored; this class does not decide whether it takes precedence over the host-based
   * fields.
   */
  public String getOverrideUrl() {
    return overrideUrl;
  }

  public String getOverrideDriverClassName() {
    return overrideDriverClassName;
  }
}
