/*
 * Input for changing one metric's settings, with Lombok getters and an all-fields constructor in
 * declared order. The four bounds are boxed Long, so each may be null.
 */
package com.zaltadex.iwc.rest.internal.metrics.domain;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class MetricSettingInputDto {
    private String metricName;
    private boolean resetToDefault;
    private boolean saveAsDefault;
    private boolean enabled;
    private Long warningMin;
    private Long warningMax;
    private Long criticalMin;
    private Long criticalMax;
}
