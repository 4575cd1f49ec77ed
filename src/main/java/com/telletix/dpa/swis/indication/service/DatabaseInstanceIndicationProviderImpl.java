/*
 * Reports indications for database instance lifecycle events received through the registration
 * listener callbacks. Registration yields SYSTEM_INSTANCE_CREATED, final unregistration yields
 * SYSTEM_INSTANCE_DELETED, and repointing yields SYSTEM_INSTANCE_MODIFIED. All three use the
 * ORION_DPA_DATABASE_INSTANCE entity with the instance id in the source bag. Each callback first
 * builds its indication properties, which takes the next shared sequence number, then builds the
 * source bag, then reports.
 */
package com.telletix.dpa.swis.indication.service;

import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.listener.DatabaseRegistrationListener;
import com.zaltadex.ignite.common.messages.DatabaseConnectionData;
import com.telletix.data.addons.PropertyBag;
import com.telletix.dpa.swis.indication.domain.IndicationEntity;
import com.telletix.dpa.swis.indication.domain.IndicationField;
import com.telletix.dpa.swis.indication.domain.IndicationType;

public class DatabaseInstanceIndicationProviderImpl extends AbstractIndicationProvider implements DatabaseRegistrationListener {

  /**
   * Adds this instance to the static IDCStateProviderService listener registry only when
   * listenerRegistered is true; with a false flag, no registration happens here.
   */
  public DatabaseInstanceIndicationProviderImpl(boolean listenerRegistered) {
    if (listenerRegistered){
      IDCStateProviderService.addDatabaseRegistrationListener(this);
    }
  }

  @Override
  public void databaseRegistered(Integer databaseInstanceId) {
    IndicationEntity indicationEntity = IndicationEntity.ORION_DPA_DATABASE_INSTANCE;
    PropertyBag indicationProperties = createIndicationProperties(indicationEntity);
    PropertyBag sourceInstanceProps = initSourceProperties(indicationEntity, databaseInstanceId);
    reportIndication(IndicationType.SYSTEM_INSTANCE_CREATED, indicationProperties, sourceInstanceProps);
  }

  /**
   * No indication is sent for the pending stage; the delete indication comes only from
   * databaseUnregistered.
   */
  @Override
  public void databaseUnregistrationPending(Integer databaseInstanceId) {
    // do nothing
  }

  @Override
  public void databaseUnregistered(Integer databaseInstanceId) {
    IndicationEntity indicationEntity = IndicationEntity.ORION_DPA_DATABASE_INSTANCE;
    PropertyBag indicationProperties = createIndicationProperties(indicationEntity);
    PropertyBag sourceInstanceProps = initSourceProperties(indicationEntity, databaseInstanceId);
    reportIndication(IndicationType.SYSTEM_INSTANCE_DELETED, indicationProperties, sourceInstanceProps);
  }

  /**
   * Carries both connections in one bag, with new values under the plain keys and old values under
   * the matching Old_ keys, so a consumer can compare before and after. Both connection arguments
   * are dereferenced, so neither may be null.
   */
  @Override
  public void databaseRepointed(Integer databaseInstanceId, DatabaseConnectionData oldConnection, DatabaseConnectionData newConnection) {
    IndicationEntity indicationEntity = IndicationEntity.ORION_DPA_DATABASE_INSTANCE;
    PropertyBag indicationProperties = createIndicationProperties(indicationEntity);
    PropertyBag sourceInstanceProps = initSourceProperties(indicationEntity, databaseInstanceId);
    sourceInstanceProps.put(IndicationField.DB_REPOINT_NAME.getName(), newConnection.getName());
    sourceInstanceProps.put(IndicationField.DB_REPOINT_HOST.getName(), newConnection.getHost());
    // The port is stored as getPort returns it, without the toString conversion that is applied to
    // the instance id.
    sourceInstanceProps.put(IndicationField.DB_REPOINT_PORT.getName(), newConnection.getPort());
    sourceInstanceProps.put(IndicationField.DB_REPOINT_ORACLE_SERVICE_NAME.getName(), newConnection.getOracleServiceName());
    sourceInstanceProps.put(IndicationField.DB_REPOINT_ORACLE_SID.getName(), newConnection.getOracleSid());
    sourceInstanceProps.put(IndicationField.DB_REPOINT_DB2_DEFAULT_DATABASE.getName(), newConnection.getDb2DefaultDb());
    sourceInstanceProps.put(IndicationField.DB_REPOINT_OLD_NAME.getName(), oldConnection.getName());
    sourceInstanceProps.put(IndicationField.DB_REPOINT_OLD_HOST.getName(), oldConnection.getHost());
    sourceInstanceProps.put(IndicationField.DB_REPOINT_OLD_PORT.getName(), oldConnection.getPort());
    sourceInstanceProps.put(IndicationField.DB_REPOINT_OLD_ORACLE_SERVICE_NAME.getName(), oldConnection.getOracleServiceName());
    sourceInstanceProps.put(IndicationField.DB_REPOINT_OLD_ORACLE_SID.getName(), oldConnection.getOracleSid());
    sourceInstanceProps.put(IndicationField.DB_REPOINT_OLD_DB2_DEFAULT_DATABASE.getName(), oldConnection.getDb2DefaultDb());
    reportIndication(IndicationType.SYSTEM_INSTANCE_MODIFIED, indicationProperties, sourceInstanceProps);
  }

}
