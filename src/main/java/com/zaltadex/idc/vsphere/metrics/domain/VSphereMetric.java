/*
 * Describes one vSphere metric loaded from text settings: its key, base or derived type, entity
 * type and calculation properties. Setters never throw on bad input; they record a message in
 * invalidReason, and a later bad setter replaces an earlier message. isValid and
 * getValidationFailureReason then combine that message with the calculation properties' own check.
 * Those properties must be set before any validity or device-level method is called, since those
 * methods dereference them.
 */
package com.zaltadex.idc.vsphere.metrics.domain;

import com.zaltadex.idc.domain.MonitoredEntityType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.vsphere.domain.VSphereDeviceType;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.iwc.metrics.domain.AbstractMetric;
import com.zaltadex.iwc.metrics.domain.MetricSource;

import java.util.Objects;

/**
 * Represents a metric that can be collected within an vSphere environment.
 */
public class VSphereMetric extends AbstractMetric {
	private static final long serialVersionUID = 1316184036529266670L;

	private Long id;
	private boolean baseMetric = true;
	private String key;
	private VSphereEntityType entityType;
	private VSphereMetricCalculationProperties calcProps;

	// If populated, indicates an error details as to why this metric is invalid
	private String invalidReason;

	@Override
	public MetricSource getMetricSource() {
		return MetricSource.VSPHERE;
	}

	/**
	 * The match is exact and case-sensitive. Any other text, such as Base, keeps the current flag
	 * (true by default) and marks the metric invalid.
	 */
	public void setType(String type) {
		if ("base".equals(type)) {
			baseMetric = true;
		} else if ("derived".equals(type)) {
			baseMetric = false;
		} else {
			invalidReason = "Invalid metric type parameter [" + type + "]";
		}
	}

	public boolean isBaseMetric() {
		return baseMetric;
	}

	public boolean isDerivedMetric() {
		return !baseMetric;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	/**
	 * The key is stored even when it is rejected, so getName still returns it after the metric has
	 * been marked invalid.
	 */
	public void setKey(String key) {
		this.key = key;

		if (StringUtils.isEmpty(key)) {
			invalidReason = "Invalid metric key [value=" + key + "]";
		}
	}

	@Override
	public String getName() {
		return key;
	}

	/**
	 * Name and key are one value here: setting a name goes through setKey and its emptiness check.
	 */
	@Override
	public void setName(String name) {
		setKey(name);
	}

	public VSphereMetricCalculationProperties getCalcuationProperties() {
		return calcProps;
	}

	public void setCalculationProperties(VSphereMetricCalculationProperties calcProps) {
		this.calcProps = calcProps;
	}

	/**
	 * A name that fromString rejects leaves entityType as it was (null if never set) and stores
	 * the exception's message as the invalid reason.
	 */
	public void setEntityTypeName(String entityTypeName) {
		try {
			entityType = VSphereEntityType.fromString(entityTypeName);
		} catch (IllegalArgumentException e) {
			invalidReason = e.getMessage();
		}
	}

	public VSphereEntityType getEntityType() {
		return entityType;
	}

	/**
	 * Needs a successfully set entity type; while entityType is null this call fails.
	 */
	public MonitoredEntityType getMonitoredEntityType() {
		return entityType.getMonitoredEntityType();
	}

	/**
	 * Only INDIVIDUAL counts as device-level. SUMMATION, AVERAGE and MAXIMUM are not, even though
	 * they still collect device data.
	 */
	public boolean isDeviceLevelMetric() {
		return calcProps.getDeviceUsage() == VSphereMetricDeviceUsage.INDIVIDUAL;
	}

	@Override
	public boolean isMultiValueMetric() {
		return isDeviceLevelMetric();
	}

	/**
	 * Category and entity type together choose the device. For example, a device-level Network
	 * metric on a HOST gives NIC. Network or CPU on any other entity type breaks out of the switch
	 * and returns null, as does an unknown category.
	 */
	public VSphereDeviceType getDeviceType() {
		if (isDeviceLevelMetric()) {
			switch(getCategory()) {
			case "Network":
				if (entityType == VSphereEntityType.HOST) {
					return VSphereDeviceType.NIC;
				} else if (entityType == VSphereEntityType.VIRTUAL_MACHINE) {
					return VSphereDeviceType.VNIC;
				}
				break;

			case "Disk":
			case "Disk Device":
				return VSphereDeviceType.DISK;

			case "CPU":
				if (entityType == VSphereEntityType.HOST) {
					return VSphereDeviceType.CPU;
				} else if (entityType == VSphereEntityType.VIRTUAL_MACHINE) {
					return VSphereDeviceType.VCPU;
				}
				break;

			default:
				// Do nothing
			}
		}

		return null;
	}

	/**
	 * The metric's own reason is checked first, and calcProps must be non-null for this to
	 * complete.
	 */
	public boolean isValid() {
		return (invalidReason == null) && calcProps.isValid();
	}

	/**
	 * The metric's own reason takes precedence over the calculation properties' reason when both
	 * are present.
	 */
	public String getValidationFailureReason() {
		if (!isValid()) {
			if (invalidReason != null) {
				return invalidReason;
			} else if (!calcProps.isValid()) {
				return calcProps.getValidationFailureReason();
			}
		}

		return null;
	}

	/**
	 * Two metrics that differ only in their recorded invalid reason are not equal, and the
	 * superclass fields must also match.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;
		VSphereMetric that = (VSphereMetric) o;
		return baseMetric == that.baseMetric &&
				Objects.equals(id, that.id) &&
				Objects.equals(key, that.key) &&
				entityType == that.entityType &&
				Objects.equals(calcProps, that.calcProps) &&
				Objects.equals(invalidReason, that.invalidReason);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), id, baseMetric, key, entityType, calcProps, invalidReason);
	}

	@Override
	public String toString() {
		return "VSphereMetric [" +
				"id=" + id +
				", key=" + key +
				", type=" + (baseMetric ? "base" : "derived") +
				", category=" + getCategory() +
				", entity=" + (entityType != null ? entityType.getDescription() : "null") +
				", displayName=" + getDisplayName() +
				", units=" + getUnits() +
				']';
	}
}
