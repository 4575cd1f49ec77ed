package com.zaltadex.iwc.waittime.predominant;

import java.util.List;
import java.util.Objects;

/**
 * Predominant wait type configuration
 *
 * The <code>predominant</code> field specifies the predominant wait type,
 * the <code>vmLinked</code> field specifies if this calculation is run for instances linked
 * with Virtual Machines, and the <code>metrics</code> field specifies the metrics requested
 * while processing this data
 *
 * A predominant wait with an empty <code>predominant</code> field is the default path.
 */
public class PredominantWait {
    private final String predominant;
    private final boolean vmLinked;
    private final List<String> metrics;

    public PredominantWait(String predominant, boolean vmLinked, List<String> metrics) {
        this.predominant = predominant;
        this.vmLinked = vmLinked;
        // The list is stored as given, so changes made to it by the caller show up here and in
        // equals and hashCode.
        this.metrics = metrics;
    }

    public String getPredominant() {
        return predominant;
    }

    public boolean isVmLinked() {
        return vmLinked;
    }

    public List<String> getMetrics() {
        return metrics;
    }

    /**
     * Determine if this config is a default;
     * i.e. to be used when a more specific configuration is not applicable
     *
     * @return true if this configuration is used as the default, false otherwise
     */
    public boolean isDefault() {
        // A blank or whitespace-only predominant value also counts as default, not just null.
        return predominant == null || predominant.trim().isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so a subclass instance never equals a PredominantWait.
        if (o == null || getClass() != o.getClass()) return false;
        PredominantWait that = (PredominantWait) o;
        return vmLinked == that.vmLinked &&
                Objects.equals(predominant, that.predominant) &&
                Objects.equals(metrics, that.metrics);
    }

    @Override
    public int hashCode() {
        return Objects.hash(predominant, vmLinked, metrics);
    }
}
