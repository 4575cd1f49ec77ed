package com.telletix.dpa.connection.jdbc.domain;

/**
 * The JDBC drivers DPA connects with: driver class and the URL prefix the driver accepts.
 * toString gives the driver class name, which is what the repository stores (COND.JDBC_DRIVER).
 */
public enum JdbcDriver {
    ORACLE("oracle.jdbc.OracleDriver", "jdbc:oracle:thin:"),
    MS_SQL("com.microsoft.sqlserver.jdbc.SQLServerDriver", "jdbc:sqlserver:"),
    /**
     * Both jTDS entries share one class name, so the stored name alone does not tell them apart.
     */
    JTDS_SQL_SERVER("net.sourceforge.jtds.jdbc.Driver", "jdbc:jtds:sqlserver:"),
    JTDS_SYBASE("net.sourceforge.jtds.jdbc.Driver", "jdbc:jtds:sybase:"),
    SYBASE("com.sybase.jdbc4.jdbc.SybDriver", "jdbc:sybase:Tds:"),
    DB2("com.ibm.db2.jcc.DB2Driver", "jdbc:db2:"),
    POSTGRE_SQL("org.postgresql.Driver", "jdbc:postgresql:"),
    MYSQL("com.mysql.cj.jdbc.Driver", "jdbc:mysql:"),
    /**
     * Same URL prefix as MYSQL; the prefix alone does not tell the two apart.
     */
    MARIADB("org.mariadb.jdbc.Driver", "jdbc:mysql:");

    private final String driverClassName;
    private final String urlPrefix;

    JdbcDriver(String driverClassName, String urlPrefix) {
        this.driverClassName = driverClassName;
        this.urlPrefix = urlPrefix;
    }

    public String getDriverClassName() {
        return driverClassName;
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }

    @Override
    public String toString() {
        // This is the value stored in the repository; changing it changes what is written there.
        return driverClassName;
    }
}
