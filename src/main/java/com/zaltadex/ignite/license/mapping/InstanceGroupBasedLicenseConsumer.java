/*
 * Represents a license consumer for the registered databases of one type on one server and
 * instance, counted as a single INSTANCE_GROUP unit. The consumer id and the stored names come
 * from the database passed to the constructor, which does not add it to the collection. Databases
 * are added through addRegisteredDatabase, which accepts only those whose type, server name and
 * instance name match this consumer.
 */
package com.zaltadex.ignite.license.mapping;

import com.zaltadex.ignite.license.LicenseConsumerId;
import com.zaltadex.ignite.license.LicenseUnit;

/**
 * Represents the instance group based license unit type. Such consumers correspond to a group of 
 * managed databases on the same server and instance. 
 */
public class InstanceGroupBasedLicenseConsumer extends LicenseConsumer {
  
  private String serverName;
  private String instanceName;
  /**
   * Returned by getInstanceNameRaw; addRegisteredDatabase compares getInstanceNameOnly, not this
   * value.
   */
  private String instanceNameRaw;


  InstanceGroupBasedLicenseConsumer(final RegisteredDatabase database) {
    super(LicenseConsumerId.createInstanceGroupBasedConsumerId(
        database.getDatabaseType(), database.getServerName(), database.getInstanceNameOnly()));
    this.serverName = database.getServerName();
    this.instanceName = database.getInstanceNameOnly();
    this.instanceNameRaw = database.getInstanceNameOnlyRaw();
  }

  @Override
  public LicenseUnit getUnit() {
    return LicenseUnit.INSTANCE_GROUP;
  }

  @Override
  public int getRequiredUnitCount() {
    return 1;
  }

  @Override
  public int getReportedUnitCount() {
    return 1;
  }

  /**
   * Names are compared with case-sensitive equals. For example, a group for server "db1" and
   * instance "inst" rejects a database on "db1" with instance "inst2", or one of another type,
   * with IllegalArgumentException.
   */
  @Override
  final void addRegisteredDatabase(final RegisteredDatabase database) {
    if (database.getDatabaseType() != this.getDatabaseType()
        || !database.getServerName().equals(this.getServerName())
        || !database.getInstanceNameOnly().equals(this.getInstanceName())) {
      throw new IllegalArgumentException("Invalid database "
          + "[type=" + database.getDatabaseType()
          + ", server=" + database.getServerName()
          + ", instance=" + database.getInstanceNameOnly()
          + "] for consumer [dbType=" + this.getDatabaseType()
          + ", server=" + this.getServerName()
          + ", instance=" + this.getInstanceName()
          + "]");
    }
    // Reached only by a matching database, so each group holds databases of one type, server and
    // instance.
    super.addRegisteredDatabase(database);
  }

  public String getInstanceName() {
    return this.instanceName;
  }

  public String getInstanceNameRaw() {
    return this.instanceNameRaw;
  }

  public String getServerName() {
    return this.serverName;
  }

  @Override
  void databaseCollectionChanged() {
  }

  @Override
  public String toString() {
    return "InstanceGroupBasedLicenseConsumer [id = "
        + getConsumerIdentifier()
        + ", dbType="
        + getDatabaseType()
        + ", license key category="
        + getLicenseKeyCategory()
        + ", database edition="
        + getDatabaseCollection().getDatabaseEdition()
        + ", "
        + getDatabaseCollection()
        + "]";
  }
}
