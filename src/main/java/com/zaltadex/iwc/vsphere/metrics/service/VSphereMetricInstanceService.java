package com.zaltadex.iwc.vsphere.metrics.service;

import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricName;
import com.zaltadex.iwc.services.IgniteService;

import java.util.List;

/**
 * Interface with methods for looking up vSphere {@link MetricInstance} objects.
 *
 */
public interface VSphereMetricInstanceService extends IgniteService
{

  /**
   * Returns a list of supported metric categories.
   *
   * @return a list of strings
   */
  public List<String> getMetricCategories();

  /**
   * Returns list of {@link MetricName} for the specified {@link VSphereEntityType}.
   *
   * @param type the entity type
   * @return list of {@link MetricName}s
   */
  public List<MetricName> getSupportedMetricNames(final VSphereEntityType type);

  /**
   * Returns true if there is a vSphere metric with the provided hash.
   *
   * @param hash the metric hash
   * @return true if valid
   */
  public boolean isValidHash(final Long hash);

  /**
   * Returns the {@link VSphereEntityType} for a given metric hash.
   *
   * @param hash the metric hash
   * @return the entity type
   */
  public VSphereEntityType getEntityTypeForHash(final Long hash);

  /**
   * Returns the {@link MetricInstance} for the specified hash.
   *
   * @param entityId the entity id
   * @param hash     the metric hash
   * @return metric instance
   */
  public MetricInstance getMetricInstanceByHash(final Long entityId, final Long hash);

  /**
   * Returns the {@link MetricInstance} for the specified metric.
   *
   * @param entityId   the entity id
   * @param metricName the metric name
   * @return metric instance
   */
  public MetricInstance getMetricInstanceByName(final Long entityId, final MetricName metricName);

  /**
   * Returns the default {@link MetricInstance} for the specified hash.
   *
   * @param hash the metric hash
   * @return metric instance
   */
  public MetricInstance getDefaultMetricInstanceByHash(final Long hash);

  /**
   * Returns the default {@link MetricInstance} for the specified metric.
   *
   * @param metricName the metric Name
   * @return metric instance
   */
  public MetricInstance getDefaultMetricInstanceByName(final MetricName metricName);

  /**
   * Returns true if the {@link MetricInstance} for the specified metric is {@link MetricInstance#isDisabled()}.
   * Finds the metric instance override by entityId/hash.  If the override does not exists, finds the default
   * instance for the hash. If neither instance exists, returns true.
   *
   * @param entityId   the entity id
   * @param metricName the metric name
   * @return true if disabled
   */
  public boolean isMetricDisabledForEntity(final Long entityId, MetricName metricName);

}
