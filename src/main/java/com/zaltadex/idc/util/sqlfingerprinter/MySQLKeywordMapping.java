/*
 * Holds one JSON-deserialized rule for a keyword: the server flavor it applies to and the version
 * intervals in which it counts. MySqlKeywords builds sets of these from its keyword file and asks
 * each one whether a given flavor and version match, through isTypeCompatible and
 * isVersionCompatible.
 */
package com.zaltadex.idc.util.sqlfingerprinter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

public class MySQLKeywordMapping implements Serializable {

  private static final long serialVersionUID = -5489259709164977706L;

  @JsonProperty
  private MySQLType type;

  @JsonProperty
  private Set<MySQLKeywordVersionInterval> ranges;

  @JsonCreator
  public MySQLKeywordMapping(@JsonProperty("type") MySQLType type,
      @JsonProperty("ranges") Set<MySQLKeywordVersionInterval> ranges
  ) {
    this.type = type;
    // A null or empty ranges array is replaced by one default-constructed interval, so
    // isVersionCompatible still has an interval to test.
    if (ranges == null || ranges.isEmpty()) {
      this.ranges = Set.of(new MySQLKeywordVersionInterval());
    } else {
      this.ranges = ranges;
    }
  }

  public MySQLType getType() {
    return type;
  }

  public Set<MySQLKeywordVersionInterval> getRanges() {
    return ranges;
  }

  public boolean isVersionCompatible(
      int versionToCheck
  ) {
    // True as soon as any one interval includes the version; intervals are not combined or
    // ordered.
    return ranges.stream()
        .anyMatch(version -> version.checkIfIncludes(versionToCheck));
  }

  public boolean isTypeCompatible(
      MySQLType type
  ) {
   // A MARIADB mapping matches only MARIADB. A mapping of any other type matches MYSQL, PERCONA
   // and UNKNOWN but never MARIADB, so the two families stay apart.
   return this.type == MySQLType.MARIADB
       ? type == MySQLType.MARIADB
       : type == MySQLType.MYSQL || type == MySQLType.PERCONA ||
           type == MySQLType.UNKNOWN
   ;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    MySQLKeywordMapping that = (MySQLKeywordMapping) o;
    return type == that.type && Objects.equals(ranges, that.ranges);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, ranges);
  }

  @Override
  public String toString() {
    return "MySQLKeywordMapping{" +
        "type=" + type +
        ", ranges=" + ranges +
        '}';
  }
}
