package com.zaltadex.idc.util.sqlfingerprinter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * Server versions a word is a keyword in, written as five-digit numbers like those of execution
 * comments (50700 for 5.7.0): from {@code from} inclusive to {@code to} exclusive, that is until
 * the version it was removed in. A missing bound is open, so the default interval covers every
 * version.
 */
public class MySQLKeywordVersionInterval implements Serializable {

  /**
   * Part of the serialized form; change it only when that form changes incompatibly.
   */
  private static final long serialVersionUID = 3340960478802212893L;

  @JsonProperty
  private final Integer from;

  @JsonProperty
  private final Integer to;

  /**
   * Both bounds are open, so this interval includes every version.
   */
  public MySQLKeywordVersionInterval() {
    this(null, null);
  }

  @JsonCreator
  public MySQLKeywordVersionInterval(@JsonProperty("from") Integer from,
      @JsonProperty("to") Integer to
  ) {
    this.from = from;
    this.to = to;
  }

  public boolean checkIfIncludes(int version) {
    // From is inclusive and to is exclusive. {50700, 80000} includes 50700 and 79999 but not
    // 80000; a null bound is open.
    return (from == null || version >= from) && (to == null || version < to);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MySQLKeywordVersionInterval that = (MySQLKeywordVersionInterval) o;
    // Bounds are compared with Objects.equals, so an open bound equals only another open bound.
    return Objects.equals(from, that.from) && Objects.equals(to, that.to);
  }

  @Override
  public int hashCode() {
    return Objects.hash(from, to);
  }

  @Override
  public String toString() {
    return "MySQLKeywordVersionInterval{" +
        "from=" + from +
        ", to=" + to +
        '}';
  }
}
