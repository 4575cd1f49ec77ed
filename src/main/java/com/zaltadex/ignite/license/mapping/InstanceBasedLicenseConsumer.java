/*
 * Represents a license consumer bound to exactly one registered database and counted as one
 * INSTANCES unit. The constructor derives the consumer id from the database's type and id,
 * registers the database through the superclass and keeps only the id. Names and toString look the
 * database up again in the inherited collection on each call, and adding further databases is
 * rejected.
 */
package com.zaltadex.ignite.license.mapping;

import com.zaltadex.ignite.license.LicenseConsumerId;
import com.zaltadex.ignite.license.LicenseUnit;

/**
 * Corresponds to the instance based licensing unit type. Each such consumer wraps a single
 * registered database.
 */
public final class InstanceBasedLicenseConsumer extends LicenseConsumer {

  /**
   * Only the id is stored, so getDatabase returns whatever the collection currently holds under
   * that id.
   */
  private Integer databaseId;

  InstanceBasedLicenseConsumer(final RegisteredDatabase database) {
    super(LicenseConsumerId.createInstanceBasedConsumerId(database.getDatabaseType(), database.getId()));
    // Calls the superclass version directly, because this class's override always throws.
    super.addRegisteredDatabase(database);
    this.databaseId = database.getId();
  }

  @Override
  public final LicenseUnit getUnit() {
    return LicenseUnit.INSTANCES;
  }

  @Override
  public final int getRequiredUnitCount() {
    return 1;
  }

  @Override
  public final int getReportedUnitCount() {
    return 1;
  }

  @Override
  final void addRegisteredDatabase(final RegisteredDatabase database) {
    throw new UnsupportedOperationException("Cannot add database to InstanceBaseLicenseConsumer");
  }

  @Override
  void databaseCollectionChanged() {
  }

  final RegisteredDatabase getDatabase() {
    return this.getDatabaseCollection().getRegistedDatabaseById(databaseId);
  }

  public String getInstanceName() {
    return getDatabase().getInstanceName();
  }

  public String getServerName() {
    return getDatabase().getServerName();
  }

  @Override
  public String toString() {
    RegisteredDatabase database = getDatabase();
    return "InstanceBasedLicenseConsumer [id = "
        + getConsumerIdentifier()
        + ", dbType="
        + getDatabaseType()
        + ", dbName="
        + database.getName()
        + ", serverName="
        + database.getServerName()
        + ", instanceName="
        + database.getInstanceName()
        + ", license key category="
        + getLicenseKeyCategory()
        + ", database edition="
        + getDatabaseCollection().getDatabaseEdition()
        + "]";
  }
}
