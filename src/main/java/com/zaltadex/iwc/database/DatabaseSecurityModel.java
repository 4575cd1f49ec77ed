/*
 * Lists four security models, each with a numeric id from toInt and a display name from toString.
 */
package com.zaltadex.iwc.database;

import java.util.Arrays;

public enum DatabaseSecurityModel {
  DBA(0, "DBA"),
  NONDBA(1, "NONDBA"),
  MIXED(2, "MIXED"),
  OS(3, "OS");

  private final int id;
  private final String name;

  DatabaseSecurityModel(int id, String name) {
    this.id = id;
    this.name = name;
  }

  public int toInt() {
    return id;
  }

  @Override
  public String toString() {
    return name;
  }

  /**
   * Matches names after upper-casing the input, maps "WINDOWS" to OS, and returns null for any
   * other value. A null argument throws NullPointerException from toUpperCase.
   */
  public static DatabaseSecurityModel fromString(String value) {
    final String v = value.toUpperCase();
    //"WINDOWS" is mapped to OS
    return Arrays.stream(DatabaseSecurityModel.values())
        .filter(t -> t.name.equals(v))
        .findFirst()
        .orElseGet(() ->
            "WINDOWS".equals(v)
                ? OS : null);
  }

}
