package com.telletix.dpa.database.mysql.validation;

/**
 * State of the performance schema of a MySQL or MariaDB server as seen by the monitoring user.
 */
public enum PerformanceSchemaState {

    /** Enabled with the consumers and instruments monitoring needs. */
    ENABLED,
    /** Switched off on the server. */
    DISABLED,
    /** Switched on, but the consumers or instruments monitoring needs are off. */
    EFFECTIVELY_DISABLED,
    /** The server does not let the performance schema be used (for example a managed service). */
    DISALLOWED,
    /** The monitoring user cannot read the performance schema. */
    NO_ACCESS,
    /** The server version has no usable performance schema. */
    UNSUPPORTED,
    /** The performance schema tables are not as expected. */
    MALFORMED
}
