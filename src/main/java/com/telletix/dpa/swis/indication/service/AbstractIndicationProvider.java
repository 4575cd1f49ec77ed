/*
 * Base class for providers that turn monitoring events into indications. A subclass builds two
 * property bags. createIndicationProperties fills one with an id, a UTC time, a sequence number
 * and the source type. initSourceProperties fills the other with the instance type and database
 * id. The subclass then passes both bags and an IndicationType to reportIndication, which forwards
 * them to the injected reporter.
 */
package com.telletix.dpa.swis.indication.service;

import com.telletix.data.addons.IIndicationReporter;
import com.telletix.data.addons.PropertyBag;
import com.telletix.dpa.swis.indication.domain.IndicationEntity;
import com.telletix.dpa.swis.indication.domain.IndicationField;
import com.telletix.dpa.swis.indication.domain.IndicationType;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractIndicationProvider {

  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractIndicationProvider.class);
  /**
   * Static, so one counter is shared by every provider subclass and instance; numbering starts at
   * 1 because incrementAndGet runs before the first value is read.
   */
  private static final AtomicLong indicationSequence = new AtomicLong();

  /**
   * Set by Spring field injection; on an instance that Spring did not wire, it stays null and
   * reportIndication throws NullPointerException.
   */
  @Autowired
  private IIndicationReporter indicationReporter;


  protected void reportIndication(
          IndicationType indicationType,
          PropertyBag indicationProperties,
          PropertyBag sourceInstanceProperties) {
    LOGGER.trace("reportIndication(indicationType={}, indicationProperties={}, sourceInstanceProperties={})",
            indicationType, indicationProperties, sourceInstanceProperties);
    indicationReporter.reportIndication(indicationType.getName(), indicationProperties, sourceInstanceProperties);
  }

  protected PropertyBag initSourceProperties(IndicationEntity indicationEntity, Integer databaseInstanceId) {
    PropertyBag sourceInstanceProps = new PropertyBag();
    sourceInstanceProps.put(IndicationField.INSTANCE_TYPE_KEY.getName(), indicationEntity.getName());
    // The id is stored in its string form, so a null id throws NullPointerException here.
    sourceInstanceProps.put(IndicationField.DATABASE_INSTANCE_ID.getName(), databaseInstanceId.toString());
    return sourceInstanceProps;
  }

  protected  static PropertyBag createIndicationProperties(IndicationEntity sourceInstanceType) {
    if (sourceInstanceType == null) {
      throw new IllegalArgumentException("sourceInstanceType cannot be null");
    }
    PropertyBag indicationProperties = new PropertyBag();
    // Unlike the source bag, these values are stored as UUID, ZonedDateTime and long objects
    // rather than as strings.
    indicationProperties.put(IndicationField.INDICATION_ID_KEY.getName(), UUID.randomUUID());
    indicationProperties.put(IndicationField.INDICATION_TIME_KEY.getName(), ZonedDateTime.now(ZoneOffset.UTC));
    indicationProperties.put(IndicationField.INDICATION_SEQUENCE_KEY.getName(), indicationSequence.incrementAndGet());
    indicationProperties.put(IndicationField.SOURCE_INSTANCE_TYPE_KEY.getName(), sourceInstanceType.getName());
    return indicationProperties;
  }
}
