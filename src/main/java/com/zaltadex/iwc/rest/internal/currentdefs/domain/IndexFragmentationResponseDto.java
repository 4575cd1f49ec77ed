/*
 * Wraps the per-index fragmentation results together with the scanning mode used to produce them.
 * equals and hashCode compare both fields by content: two responses are equal when their lists
 * hold equal IndexFragmentationDTO elements in the same order and their modes match.
 */
package com.zaltadex.iwc.rest.internal.currentdefs.domain;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class IndexFragmentationResponseDto {
  private final List<IndexFragmentationDTO> indexFragmentation;
  private final String fragmentationScanningMode;

  /**
   * Both arguments are marked NotNull and equals depends on that, since it calls equals on the
   * fields directly and a null field would throw a NullPointerException there.
   */
  public IndexFragmentationResponseDto(@NotNull List<IndexFragmentationDTO> indexFragmentation,
                                       @NotNull String fragmentationScanningMode) {
    this.indexFragmentation = indexFragmentation;
    this.fragmentationScanningMode = fragmentationScanningMode;
  }

  public List<IndexFragmentationDTO> getIndexFragmentation() {
    return indexFragmentation;
  }

  public String getFragmentationScanningMode() {
    return fragmentationScanningMode;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    // Comparing getClass, not instanceof, means a subclass instance is never equal to this one.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    IndexFragmentationResponseDto that = (IndexFragmentationResponseDto) o;

    return indexFragmentation.equals(that.indexFragmentation)
        && fragmentationScanningMode.equals(that.fragmentationScanningMode);
  }

  @Override
  public int hashCode() {
    return Objects.hash(indexFragmentation, fragmentationScanningMode);
  }

  @Override
  public String toString() {
    return "IndexFragmentationResponseDto{" +
        "indexFragmentation=" + indexFragmentation +
        ", fragmentationScanningMode=" + fragmentationScanningMode +
        '}';
  }
}
