/*
 * Immutable baseline options, whether it is on and its percentile, exposed through Lombok getters.
 */
package com.zaltadex.iwc.rest.internal.metrics.domain;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class MetricsConfigDto {
    private final boolean baselineEnabled;
    private final int baselinePercentile;
}
