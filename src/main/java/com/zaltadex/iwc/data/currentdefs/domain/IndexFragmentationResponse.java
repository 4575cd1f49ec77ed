package com.zaltadex.iwc.data.currentdefs.domain;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Domain object for the fragmentation response.
 *
 */
public class IndexFragmentationResponse implements Serializable {

    /** Serial Version UID. */
    private static final long serialVersionUID = -8548396126966450372L;

    /** List of index fragmentation DTOs. Each one contains the details of the individual index. */
    private final List<IndexFragmentation> indexFragmentation;

    /** Scanning mode needed to compute the fragmentation. */
    private final String fragmentationScanningMode;

    /**
     * Creates the domain object {@link IndexFragmentationResponse}.
     *
     * @param indexFragmentation          the list of index fragmentation DTOs
     * @param fragmentationScanningMode   scanning mode needed to compute the fragmentation.
     */
    public IndexFragmentationResponse(@NotNull final List<IndexFragmentation> indexFragmentation,
                                      @NotNull final String fragmentationScanningMode) {
        // The list is stored by reference, not copied, so later changes to the caller's list show
        // through this response.
        this.indexFragmentation = indexFragmentation;
        this.fragmentationScanningMode = fragmentationScanningMode;
    }

    /**
     * @return the list of index fragmentation DTOs
     */
    public List<IndexFragmentation> getIndexFragmentation() {
        return indexFragmentation;
    }

    /**
     * @return the scanning mode needed to compute the fragmentation.
     */
    public String getFragmentationScanningMode() {
        return fragmentationScanningMode;
    }

    /**
     * Relies on both fields being non-null as annotated; a null list or mode makes equals throw
     * instead of returning false.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final IndexFragmentationResponse that = (IndexFragmentationResponse) o;
        // List equality is order-sensitive, so the same fragmentations in another order compare
        // unequal.
        return indexFragmentation.equals(that.indexFragmentation) &&
                fragmentationScanningMode.equals(that.fragmentationScanningMode);
    }

    @Override
    public int hashCode() {
        // Objects.hash tolerates nulls here even though equals does not.
        return Objects.hash(indexFragmentation, fragmentationScanningMode);
    }

    @Override
    public String toString() {
        return "IndexFragmentationResponse{" +
                "indexFragmentation=" + indexFragmentation +
                ", fragmentationScanningMode='" + fragmentationScanningMode + '\'' +
                '}';
    }
}
