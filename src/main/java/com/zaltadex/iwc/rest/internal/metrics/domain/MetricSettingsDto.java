/*
 * Default and instance settings for one metric side by side, with flags for which applies, custom
 * metrics and threshold permission.
 */
package com.zaltadex.iwc.rest.internal.metrics.domain;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class MetricSettingsDto {

    private final MetricSettingDto defaultSetting;
    private final MetricSettingDto instanceSetting;
    private final boolean usingInstanceSetting;
    private final boolean customMetric;
    private final boolean thresholdSettingAllowed;
}
