/*
 * Value object pairing an index name with its fragmentation figure, built from the data-layer
 * IndexFragmentation via fromProperty. equals, hashCode and toString cover both fields, so
 * instances compare by content, which the response DTO relies on when it compares its lists.
 */
package com.zaltadex.iwc.rest.internal.currentdefs.domain;

import com.zaltadex.iwc.data.currentdefs.domain.IndexFragmentation;

import java.util.Objects;

public class IndexFragmentationDTO {
  private final String indexName;
  private final Double fragmentation;

  public IndexFragmentationDTO(String indexName, Double fragmentation) {
    this.indexName = indexName;
    this.fragmentation = fragmentation;
  }

  public static IndexFragmentationDTO fromProperty(IndexFragmentation indexFragmentation) {
    return new IndexFragmentationDTO(indexFragmentation.getIndexName(), indexFragmentation.getFragmentation());
  }

  public String getIndexName() {
    return indexName;
  }

  public Double getFragmentation() {
    return fragmentation;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    // instanceof is false for null, so no separate null check is needed, and it also accepts
    // subclasses.
    if (!(o instanceof IndexFragmentationDTO)) {
      return false;
    }

    IndexFragmentationDTO that = (IndexFragmentationDTO) o;

    // Objects.equals treats two null fields as equal, so a missing fragmentation on both sides
    // still matches.
    return Objects.equals(indexName, that.indexName) && Objects.equals(fragmentation, that.fragmentation);
  }

  @Override
  public int hashCode() {
    return Objects.hash(indexName, fragmentation);
  }

  @Override
  public String toString() {
    return "IndexFragmentationDTO{" +
        "indexName='" + indexName + '\'' +
        ", fragmentation=" + fragmentation +
        '}';
  }
}
