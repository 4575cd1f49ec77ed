/*
 * Read-only pair of an enabled flag and chart thresholds for one metric, with Lombok getters and a
 * constructor taking both fields in order.
 */
package com.zaltadex.iwc.rest.internal.metrics.domain;

import com.zaltadex.iwc.rest.common.domain.charts.ChartThresholdDTO;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class MetricSettingDto {
    private final boolean enabled;
    private final List<ChartThresholdDTO> thresholds;
}
