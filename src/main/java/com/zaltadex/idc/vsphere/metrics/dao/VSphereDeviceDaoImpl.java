package com.zaltadex.idc.vsphere.metrics.dao;

import com.zaltadex.idc.core.dao.KeyGeneratorDao;
import com.zaltadex.ignite.vsphere.domain.VSphereDevice;
import com.zaltadex.ignite.vsphere.domain.VSphereDeviceType;
import com.zaltadex.ignite.vsphere.domain.VSphereEntity;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;

import java.sql.Types;

import org.springframework.dao.EmptyResultDataAccessException;

/**
 * Implementation of the <code>VSphereDeviceDao</code> interface for
 * VMwares's VSphere platform
 */
public class VSphereDeviceDaoImpl extends AbstractRepositoryDao implements VSphereDeviceDao {

  // SQL for retrieving a specific device by instance_name
  private final static String ID_LOOKUP_WITH_ENTITY_SQL = "select max(ID) from CONV_DEVICE " +
                                                          "where INSTANCE_NAME=? and " +
                                                          "DEVICE_TYPE=? and " +
                                                          "SERVER_ID=? and " +
                                                          "ENTITY_ID=?";

  // SQL for retrieving a specific device by instance_name that is not associated with an entity
  private final static String ID_LOOKUP_WITHOUT_ENTITY_SQL = "select max(ID) from CONV_DEVICE " +
                                                             "where INSTANCE_NAME=? and " +
                                                             "DEVICE_TYPE=? and " +
                                                             "SERVER_ID=? and " +
                                                             "ENTITY_ID is null";
  // SQL for inserting key information about the device
  private final static String DEVICE_INSERT_SQL = "insert into CONV_DEVICE " +
                                                 "(ID,DEVICE_TYPE,ENTITY_ID,SERVER_ID,INSTANCE_NAME,DISPLAY_NAME) values (?,?,?,?,?,?)";

  // SQL for removing the devices of a server from the repository
  private final static String DEVICE_DELETE_FOR_SERVER_ID_SQL = "delete from CONV_DEVICE where SERVER_ID = ?";

  // A handle to a DAO for generating unique keys
  private KeyGeneratorDao keyGeneratorDao;

  /**
   * Sets the DAO for generating unique keys
   * @param keyGeneratorDao The DAO to use for generating unique keys
   */
  public void setKeyGeneratorDao(KeyGeneratorDao keyGeneratorDao) {
    this.keyGeneratorDao = keyGeneratorDao;
  }

  /**
   * Returns the unique device id for the specified parameters
   * @param entity The <code>VSphereEntity</code> to which this device belongs
   * @param deviceType The device type
   * @param instanceId The device instance id
   * @return The device id
   */
  @Override
  public Long getDeviceId(VSphereEntity entity, VSphereDeviceType deviceType, String instanceId) {
    StringBuffer sql;
    Object[] args;
    // Entity-specific device types are keyed by server and entity, others by server alone with a
    // null ENTITY_ID, matching how buildDeviceObject sets the entity id.
    if (deviceType.isEntitySpecific()) {
      sql = new StringBuffer(ID_LOOKUP_WITH_ENTITY_SQL);
      args = new Object[] {instanceId,
                           deviceType.getDescription(),
                           entity.getServerId(),
                           entity.getId()};
    }
    else {
      sql = new StringBuffer(ID_LOOKUP_WITHOUT_ENTITY_SQL);
      args = new Object[] {instanceId,
                           deviceType.getDescription(),
                           entity.getServerId()};
    }
    try {
      // The query selects max(ID), so duplicate rows for the same key resolve to the newest id,
      // and no match yields a single null row rather than an empty result.
      return getJdbcTemplate().queryForObject(sql.toString(), args, Long.class);
    }
    catch (EmptyResultDataAccessException erda) {
      // An empty result is reported as null, so callers treat null as "device not yet stored"
      // rather than catching an exception.
      return null;
    }
  }

  /**
   * Inserts a new device into the repository
   * @param device The <code>VSphereDevice</code> to insert into the repository
   * @return The device identifier
   */
  @Override
  public Long insertDevice(VSphereDevice device) {
    // The key is taken from the key generator before the insert, so the id is known without
    // reading it back from the table.
    Long deviceId = keyGeneratorDao.generateKey("CONV_DEVICE");

    // Argument order must match the column list in DEVICE_INSERT_SQL: ID, DEVICE_TYPE, ENTITY_ID,
    // SERVER_ID, INSTANCE_NAME, DISPLAY_NAME.
    Object[] args = new Object[] { deviceId,
                                   device.getType().getDescription(),
                                   device.getEntityId(),
                                   device.getServerId(),
                                   device.getInstanceId(),
                                   device.getDisplayName() };

    getJdbcTemplate().update(DEVICE_INSERT_SQL, args);

    // Update device id and return
    device.setId(deviceId);
    // The generated id is written back onto the device as well as returned, so the caller's object
    // matches the stored row.
    return deviceId;
  }

  /**
   * Deletes all devices from the repository for the specified server.
   * @param serverId The id of the server for which to remove all devices.
   * @return The number of records affected.
   */
  @Override
  public int deleteDeviceForServerId(Integer serverId) {
    Object[] args = {serverId};
    // The SQL type is given explicitly so a null serverId still binds as INTEGER.
    int[] argTypes = {Types.INTEGER};
    return this.getJdbcTemplate().update(DEVICE_DELETE_FOR_SERVER_ID_SQL, args, argTypes);
  }

}
