/*
 * Converts availability-group updates into indications. agUpdated compares each queued new/old
 * pair to produce alertable events and picks a property builder by event type. It reports one
 * SYSTEM_INSTANCE_INDICATION for each event whose builder returns a bag. Listener failovers and
 * role changes go through getAgFailoverProperties, and status changes go through
 * getAgStatusChangeProperties. Any other event type leaves entity null and is dropped.
 */
package com.telletix.dpa.swis.indication.service;

import com.zaltadex.idc.database.ag.AgUtils;
import com.zaltadex.idc.database.domain.AlertableEventField;
import com.zaltadex.idc.database.domain.AlertableEventType;
import com.zaltadex.idc.database.events.AlertableEvent;
import com.zaltadex.idc.database.service.ag.AgQueueData;
import com.zaltadex.idc.database.service.ag.AgUpdateListener;
import com.zaltadex.ignite.common.utils.JSONUtils;
import com.telletix.data.addons.PropertyBag;
import com.telletix.dpa.swis.indication.domain.IndicationEntity;
import com.telletix.dpa.swis.indication.domain.IndicationField;
import com.telletix.dpa.swis.indication.domain.IndicationType;

import java.util.List;
import java.util.Optional;

public class AvailabilityGroupsIndicationProvider extends AbstractIndicationProvider implements AgUpdateListener {
  @Override
  public void agUpdated(List<AgQueueData> agQueueDatas) {
    for (AgQueueData agQueueData : agQueueDatas) {
      // The new data holder is passed before the old one; an empty event list simply produces no
      // indications.
      List<AlertableEvent> alertableEvents = AgUtils.getAlertableEventsByComparingAgData(
          agQueueData.getNewAgDataHolder(), agQueueData.getOldAgDataHolder());
      for (AlertableEvent alertableEvent : alertableEvents) {
        if (alertableEvent != null) {
          IndicationEntity entity = null;
          IndicationType type = null;
          // Starts empty, so event types not handled below fail the report check.
          Optional<PropertyBag> agProperties = Optional.empty();
          switch (alertableEvent.getType()) {
            case AG_LISTENER_FAILOVER:
            case AG_ROLE_CHANGED:
              entity = IndicationEntity.DPA_AVAILABILITY_GROUPS;
              type = IndicationType.SYSTEM_INSTANCE_INDICATION;
              agProperties = getAgFailoverProperties(alertableEvent, entity);
              break;
            case AG_STATUS_CHANGED:
              entity = IndicationEntity.DPA_AVAILABILITY_GROUPS;
              type = IndicationType.SYSTEM_INSTANCE_INDICATION;
              agProperties = getAgStatusChangeProperties(alertableEvent, entity);
            default:
          }
          // createIndicationProperties is called only once a source bag exists, so skipped events
          // use up no sequence number.
          if (entity != null && type != null && agProperties.isPresent()) {
            reportIndication(type, createIndicationProperties(entity), agProperties.get());
          }
        }
      }
    }
  }

  /**
   * Builds the source bag for listener failovers and role changes, copying the listener, group id,
   * name and both primary replicas from the event detail.
   */
  private Optional<PropertyBag> getAgFailoverProperties(AlertableEvent event, IndicationEntity entity) {
    List properties = event.getDetail();
    String oldPrimaryReplica = JSONUtils.getValueByName(properties, AlertableEventField.AG_PRIMARY_REPLICA_OLD);
    String primaryReplica = JSONUtils.getValueByName(properties, AlertableEventField.AG_PRIMARY_REPLICA);

    // generate indication on role change only if replica is different (failover change)
    if (event.getType() == AlertableEventType.AG_ROLE_CHANGED
        && oldPrimaryReplica != null && oldPrimaryReplica.equals(primaryReplica)) {
      // Reached only for a role change whose old and new primary replica match, such as R1 to R1.
      // A listener failover, a null old replica, or a change such as R1 to R2 goes on to build a
      // bag.
      return Optional.empty();
    }

    // The event's database id becomes the DatabaseInstanceID value, so it must not be null.
    PropertyBag sourceInstanceProps = initSourceProperties(entity, event.getDbId());
    sourceInstanceProps.put(IndicationField.AG_LISTENER.getName(),
        JSONUtils.getValueByName(properties, AlertableEventField.AG_LISTENER));
    sourceInstanceProps.put(IndicationField.AG_GROUP_ID.getName(),
        JSONUtils.getValueByName(properties, AlertableEventField.AG_GROUP_ID));
    sourceInstanceProps.put(IndicationField.AG_NAME.getName(),
        JSONUtils.getValueByName(properties, AlertableEventField.AG_NAME));
    sourceInstanceProps.put(IndicationField.AG_PRIMARY_REPLICA_OLD.getName(), oldPrimaryReplica);
    sourceInstanceProps.put(IndicationField.AG_PRIMARY_REPLICA.getName(), primaryReplica);
    return Optional.of(sourceInstanceProps);
  }

  /**
   * Builds the status-change bag. It carries no listener, and the event's AG_STATUS_NEW value is
   * stored under the Status key beside StatusOld.
   */
  private Optional<PropertyBag> getAgStatusChangeProperties(AlertableEvent event, IndicationEntity entity) {
    PropertyBag sourceInstanceProps = initSourceProperties(entity, event.getDbId());
    List properties = event.getDetail();
    sourceInstanceProps.put(IndicationField.AG_GROUP_ID.getName(),
        JSONUtils.getValueByName(properties, AlertableEventField.AG_GROUP_ID));
    sourceInstanceProps.put(IndicationField.AG_NAME.getName(),
        JSONUtils.getValueByName(properties, AlertableEventField.AG_NAME));
    sourceInstanceProps.put(IndicationField.AG_PRIMARY_REPLICA.getName(),
        JSONUtils.getValueByName(properties, AlertableEventField.AG_PRIMARY_REPLICA));
    sourceInstanceProps.put(IndicationField.AG_STATUS_OLD.getName(),
        JSONUtils.getValueByName(properties, AlertableEventField.AG_STATUS_OLD));
    sourceInstanceProps.put(IndicationField.AG_STATUS.getName(),
        JSONUtils.getValueByName(properties, AlertableEventField.AG_STATUS_NEW));
    return Optional.of(sourceInstanceProps);
  }
}
