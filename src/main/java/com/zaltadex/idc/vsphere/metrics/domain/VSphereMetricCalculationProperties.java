/*
 * Holds how a vSphere metric's value is worked out: from a single performance counter, from a list
 * of base metric keys, or through an expression. It also records whether the value is a delta and
 * how device-level data is combined. Like the metric class, it records a bad device-usage key as
 * invalidReason instead of throwing. Callers read isValid and getValidationFailureReason
 * afterwards.
 */
package com.zaltadex.idc.vsphere.metrics.domain;

import com.zaltadex.idc.vsphere.metrics.expressions.VSphereMetricExpressionEvaluator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Contains properties for determining a metric's value calculation for the vSphere
 * module.
 */
public class VSphereMetricCalculationProperties implements Serializable {
	private static final long serialVersionUID = -6871352215078581688L;

	private boolean deltaMetric = false;
	private String expression;
	private VSphereMetricExpressionEvaluator expressionEvaluator;
	private String performanceCounter;
	private List<String> baseMetricKeys;
	/**
	 * Defaults to NONE, so a metric with no usage key collects no device-level data.
	 */
	private VSphereMetricDeviceUsage deviceUsage = VSphereMetricDeviceUsage.NONE;

	// If populated, indicates an error details as to why this metric is invalid
	private String invalidReason;

	public boolean isDeltaMetric() {
		return deltaMetric;
	}

	public void setDeltaMetric(boolean deltaMetric) {
		this.deltaMetric = deltaMetric;
	}

	/**
	 * True only for a non-blank expression, because setExpression turns null or whitespace-only
	 * text into null.
	 */
	public boolean requiresExpressionEvaluation() {
		return expression != null;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		if (expression == null || expression.trim().isEmpty()) {
			this.expression = null;
		} else {
			this.expression = expression;
		}
	}

	public VSphereMetricExpressionEvaluator getExpressionEvaluator() {
		return expressionEvaluator;
	}

	public void setExpressionEvaluator(VSphereMetricExpressionEvaluator expressionEvaluator) {
		this.expressionEvaluator = expressionEvaluator;
	}

	public String getPerformanceCounter() {
		return performanceCounter;
	}

	public void setPerformanceCounter(String performanceCounter) {
		this.performanceCounter = performanceCounter;
	}

	/**
	 * Returns a shared empty list when no key has been added, so callers can loop without a null
	 * check. The empty list is immutable, so keys must be added through addBaseMetricKey.
	 */
	public List<String> getBaseMetricKeys() {
		return (baseMetricKeys != null ? baseMetricKeys : Collections.emptyList());
	}

	/**
	 * The list is created on first use and accepts duplicates; order of addition is kept.
	 */
	public void addBaseMetricKey(String baseMetricKey) {
		if (baseMetricKeys == null) {
			baseMetricKeys = new ArrayList<>();
		}

		baseMetricKeys.add(baseMetricKey);
	}

	public VSphereMetricDeviceUsage getDeviceUsage() {
		return deviceUsage;
	}

	/**
	 * A key fromKey does not match keeps the previous usage (NONE by default) and stores the
	 * exception's message.
	 */
	public void setDeviceUsageKey(String key) {
		try {
			this.deviceUsage = VSphereMetricDeviceUsage.fromKey(key);
		} catch (IllegalArgumentException e) {
			invalidReason = e.getMessage();
		}
	}

	/**
	 * True for every usage except NONE. For example, the key sum gives SUMMATION and returns true,
	 * while only INDIVIDUAL makes the owning metric device-level.
	 */
	public boolean getCollectDeviceLevelData() {
		return deviceUsage != VSphereMetricDeviceUsage.NONE;
	}

	public boolean isValid() {
		return invalidReason == null;
	}

	public String getValidationFailureReason() {
		return invalidReason;
	}

	/**
	 * The expression evaluator and any invalid reason take part in equality alongside the plain
	 * settings.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		VSphereMetricCalculationProperties that = (VSphereMetricCalculationProperties) o;
		return deltaMetric == that.deltaMetric &&
				Objects.equals(expression, that.expression) &&
				Objects.equals(expressionEvaluator, that.expressionEvaluator) &&
				Objects.equals(performanceCounter, that.performanceCounter) &&
				Objects.equals(baseMetricKeys, that.baseMetricKeys) &&
				deviceUsage == that.deviceUsage &&
				Objects.equals(invalidReason, that.invalidReason);
	}

	@Override
	public int hashCode() {
		return Objects.hash(deltaMetric, expression, expressionEvaluator, performanceCounter, baseMetricKeys, deviceUsage, invalidReason);
	}

	/**
	 * A performance counter, when set, is printed instead of the base metric keys. Keys a and b
	 * print as baseMetricKeys=(a,b). The evaluator and invalid reason are not printed.
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("VSphereMetricCalculationProperties [deltaMetric=").append(deltaMetric);
		buf.append(", expression=").append(expression);

		if (performanceCounter != null) {
			buf.append(", performanceCounter=").append(performanceCounter);
		} else if (baseMetricKeys != null) {
			buf.append(", baseMetricKeys=(");
			for (int i = 0; i < baseMetricKeys.size(); i++) {
				if (i > 0) {
					buf.append(',');
				}

				buf.append(baseMetricKeys.get(i));
			}

			buf.append(')');
		}

		// Uses the short key, such as sum, rather than the constant name.
		buf.append(", deviceUsage=").append(deviceUsage.getKey());
		buf.append(']');
		return buf.toString();
	}
}
