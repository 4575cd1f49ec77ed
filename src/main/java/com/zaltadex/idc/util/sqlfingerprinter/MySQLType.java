/*
 * Server flavors that keyword matching and execution comment handling tell apart.
 */
package com.zaltadex.idc.util.sqlfingerprinter;

public enum MySQLType {

  MYSQL,
  PERCONA,
  MARIADB,
  UNKNOWN;
}
