package com.zaltadex.iwc.waittime.predominant;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Configuration for predominant wait types and how to query based on them
 */
public class PredominantWaitConfig {
    /*
    Predominant wait types to apply this configuration to
     */
    private Set<String> waitTypes;
    /*
    Does this configuration apply to instances which are linked with Virtual Machines
     */
    @JsonProperty("linkedVm")
    private boolean linkedToVirtualMachine;
    /*
    List of metric keys which should be queried for predominant waits of this type
     */
    private List<String> metrics;

    /**
     *
     * @return Set of wait types which this configuration describes
     */
    public Set<String> getWaitTypes() {
        // Filled by JSON binding; null or empty marks this configuration as the default.
        return waitTypes;
    }

    /**
     * Bound from the JSON key "linkedVm", not the field name.
     */
    public boolean isLinkedToVirtualMachine() {
        return linkedToVirtualMachine;
    }

    public List<String> getMetrics() {
        return metrics;
    }

    public boolean isDefault() {
        // With no wait types this entry expands to one default PredominantWait when loaded.
        return waitTypes == null || waitTypes.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PredominantWaitConfig that = (PredominantWaitConfig) o;
        return linkedToVirtualMachine == that.linkedToVirtualMachine &&
                Objects.equals(waitTypes, that.waitTypes) &&
                Objects.equals(metrics, that.metrics);
    }

    @Override
    public int hashCode() {
        return Objects.hash(waitTypes, linkedToVirtualMachine, metrics);
    }

    @Override
    public String toString() {
        return "PredominantWaitConfig{" +
                "waitTypes=" + waitTypes +
                ", linkedToVirtualMachine=" + linkedToVirtualMachine +
                ", metrics=" + metrics +
                '}';
    }
}
