/*
 * Builds vSphere metric instances by joining the metric definition from the provider service with
 * the disabled flag and thresholds that the base class looks up per entity. Lookups by name reduce
 * to lookups by hash. Per-entity lookups check the base-class cache first; on a miss they build
 * the instance, set its heartbeat from the server's collection frequency and store it in the
 * cache. Default lookups use the default entity id and skip both the cache and the heartbeat. Both
 * collaborators come in through setters and must be set before any lookup.
 */
package com.zaltadex.iwc.vsphere.metrics.service;

import com.zaltadex.idc.vsphere.metrics.domain.VSphereMetric;
import com.zaltadex.idc.vsphere.metrics.domain.VSphereMetricInstance;
import com.zaltadex.ignite.vsphere.dao.VSphereInventoryFromRepositoryDao;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.ignite.vsphere.metrics.service.VSphereMetricProviderService;
import com.zaltadex.iwc.metrics.domain.MetricDisabled;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricName;
import com.zaltadex.iwc.metrics.domain.MetricSource;
import com.zaltadex.iwc.metrics.domain.MetricThreshold;
import com.zaltadex.iwc.metrics.service.AbstractMetricInstanceService;

import java.util.List;

/**
 * Implementation of {@link VSphereMetricInstanceService}.
 *
 */
public class VSphereMetricInstanceServiceImpl extends AbstractMetricInstanceService implements
    VSphereMetricInstanceService
{

  private VSphereMetricProviderService     metricProviderService;

  private VSphereInventoryFromRepositoryDao inventoryDao;

  /**
   * Sets the {@link VSphereMetricProviderService}.
   *
   * @param metricProviderService service
   */
  public void setMetricProviderService(final VSphereMetricProviderService metricProviderService)
  {
    this.metricProviderService = metricProviderService;
  }

  /**
   * Sets the inventory dao.
   *
   * @param inventoryDao the inventory dao
   */
  public void setInventoryDao(final VSphereInventoryFromRepositoryDao inventoryDao)
  {
    this.inventoryDao = inventoryDao;
  }

  /** {@inheritDoc} */
  @Override
  protected MetricSource getMetricSource()
  {
    return MetricSource.VSPHERE;
  }

  /** {@inheritDoc} */
  @Override
  public List<String> getMetricCategories()
  {
    return metricProviderService.getMetricCategories();
  }

  /** {@inheritDoc} */
  @Override
  public List<MetricName> getSupportedMetricNames(final VSphereEntityType type)
  {
    return metricProviderService.getMetricNames(type);
  }

  /** {@inheritDoc} */
  @Override
  public boolean isValidHash(final Long hash)
  {
    return metricProviderService.getMetricByHash(hash) != null;
  }

  /** {@inheritDoc} */
  @Override
  public VSphereEntityType getEntityTypeForHash(final Long hash)
  {
    final VSphereMetric metric = metricProviderService.getMetricByHash(hash);

    if (metric != null)
    {
      return metric.getEntityType();
    }

    // An unknown hash yields null rather than an exception.
    return null;
  }

  /** {@inheritDoc} */
  @Override
  public MetricInstance getMetricInstanceByHash(final Long entityId, final Long hash)
  {
    // A cache hit returns as stored, so the heartbeat is not refreshed until the entry leaves the
    // cache.
    VSphereMetricInstance instance  = (VSphereMetricInstance) getMetricInstanceFromCache(entityId, hash);

    if (instance == null)
    {
      final VSphereMetric metric = metricProviderService.getMetricByHash(hash);

      if (metric != null)
      {
        // Merge any defaults.
        instance = mergeInstanceAndDefaultProperties(entityId, metric);
      }

      // Instance is null only when the provider knows no metric for the hash, so unknown hashes
      // are never cached and each call asks the provider again.
      if (instance != null)
      {
        final VSphereEntityType type = instance.getEntityType();
        // Update heartbeat.
        final Integer serverId = inventoryDao.getServerId(entityId, type);
        if(serverId != null)
        {
          // Heartbeat is twice the server's collection frequency, e.g. a frequency of 300 gives
          // 600; with no server id the instance keeps whatever heartbeat it was built with.
          instance.setHeartbeat(metricProviderService.getServerCollectionFrequency(serverId)*2);
        }
        // Update property cache.
        updateMetricPropertiesInstanceCache(entityId, hash, instance);
      }
      else
      {
        logger.debug("No vSphere metric found for metric hash [{}].", hash);
      }
    }

    return instance;
  }

  /** {@inheritDoc} */
  @Override
  public MetricInstance getMetricInstanceByName(final Long entityId, final MetricName metricName)
  {
    // metricName must be non-null; the lookup goes through its hash and so shares the cache with
    // getMetricInstanceByHash.
    return getMetricInstanceByHash(entityId, metricName.getHash());
  }

  /** {@inheritDoc} */
  @Override
  public MetricInstance getDefaultMetricInstanceByHash(final Long hash)
  {
    VSphereMetricInstance instance = null;
    final VSphereMetric metric = metricProviderService.getMetricByHash(hash);
    if (metric != null)
    {
      // The result is neither cached nor given a heartbeat, so each call builds a new instance.
      instance = mergeInstanceAndDefaultProperties(getDefaultEntityId(), metric);
    }

    if (instance == null)
    {
      logger.debug("No vSphere metric found for metric hash [{}].", hash);
    }

    return instance;
  }

  /** {@inheritDoc} */
  @Override
  public MetricInstance getDefaultMetricInstanceByName(final MetricName metricName)
  {
    return getDefaultMetricInstanceByHash(metricName.getHash());
  }

  /**
   * entityId must be non-null, since equals is called on it; for the default entity the fallback
   * lookups are skipped because they would repeat the first query.
   */
  private VSphereMetricInstance mergeInstanceAndDefaultProperties(final Long entityId, final VSphereMetric metric)
  {
    final MetricName metricName = metric.getMetricName();

    // Disabled instance overrides.
    // Look for instance specific disabled override first.
    MetricDisabled disabled = getMetricDisabled(entityId, metric.getMonitoredEntityType(), metricName);

    // If not found look for the default disabled field.
    if (disabled == null && !entityId.equals(getDefaultEntityId()))
    {
      disabled = getMetricDisabled(getDefaultEntityId(), metric.getMonitoredEntityType(), metricName);
    }

    // Threshold instance overrides.
    boolean foundThreshold = false;

    // Exact match.
    MetricThreshold[] thresholds = getMetricThresholds(entityId, metric.getMonitoredEntityType(), metricName);
    if (thresholds != null)
    {
      foundThreshold = true;
    }

    // If not found look for the default thresholds.
    if (thresholds == null && !entityId.equals(getDefaultEntityId()))
    {
      thresholds = getMetricThresholds(getDefaultEntityId(), metric.getMonitoredEntityType(), metricName);
    }

    // A disabled setting counts as an override whether it came from the entity or the default, but
    // thresholds count only when found for the entity itself; default thresholds alone leave this
    // false.
    final boolean overrideExists = disabled != null || foundThreshold;

    return new VSphereMetricInstance(metric, entityId, disabled, thresholds, overrideExists);

  }

  /** {@inheritDoc} */
  @Override
  public boolean isMetricDisabledForEntity(final Long entityId, final MetricName metricName)
  {
    // Goes through the cached per-entity lookup, so an entity override wins over the default
    // disabled setting.
    final MetricInstance instance = getMetricInstanceByName(entityId, metricName);
    if (instance != null)
    {
      // A metric the provider does not know falls through to the true below, so unknown metrics
      // read as disabled.
      return instance.isDisabled();
    }

    // Return true for the case where a metric does not exist.
    return true;
  }

}
