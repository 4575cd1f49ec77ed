/*
 * Pairs a Parameter with the list of values accepted for it, parsed from one comma-separated
 * string.
 */
package com.zaltadex.idc.database.metrics.domain;

import com.zaltadex.ignite.common.parameters.Parameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class MetricParameterRequirement implements Serializable {
	private static final long serialVersionUID = -4426232642156411077L;
	
	private final Parameter parameter;
    private final List<String> values = new ArrayList<>();
    
    public MetricParameterRequirement(Parameter parameter, String parameterValues) {
        this.parameter = parameter;
        // Null gives an empty list; blank tokens are dropped but the others are not trimmed, so
        // "A, B,," yields "A" and " B". toCollection fills the field's own list, and getValues
        // returns that live list.
        if (parameterValues != null)
            Arrays.stream(parameterValues.split(",")).filter(s -> s != null && !s.isBlank())
            .collect(Collectors.toCollection(() -> values));
    }
    
    public Parameter getParameter() {
        return parameter;
    }
    
    public List<String> getValues() {
        return values;
    }
}
