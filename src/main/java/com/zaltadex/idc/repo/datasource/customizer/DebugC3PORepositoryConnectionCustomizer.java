package com.zaltadex.idc.repo.datasource.customizer;

import com.mchange.v2.c3p0.ConnectionCustomizer;

import java.sql.Connection;
import java.util.WeakHashMap;

/**
 * Tracks how long each connection stays checked out and logs stack traces of long holds. The maps
 * are weak so destroyed connections do not leak, but they are not synchronized.
 */
public class DebugC3PORepositoryConnectionCustomizer extends C3PORepositoryConnectionCustomizer implements
        ConnectionCustomizer {

    private WeakHashMap checkedOutMap = new WeakHashMap();
    private boolean logCheckInOut = false;
    private WeakHashMap logCheckInOutMap;

    /*
     * Check-in/check-out logging is enabled by the logCheckInCheckOut system property.
     */
    public DebugC3PORepositoryConnectionCustomizer() {
        super();
        if (Boolean.getBoolean("com.zaltadex.idc.repo.datasource.customizer.logCheckInCheckOut")) {
            logCheckInOut = true;
            logCheckInOutMap = new WeakHashMap();
        }
    }

    /**
     * Whenever a Connection is checked out of an underlying pooled datasource by this customizer,
     * this method is invoked.
     *
     * @param c the connection
     * @param dataSourceName the parent data source
     */
    @Override
    public void onCheckOut(final Connection c, final String dataSourceName) throws Exception {
        super.onCheckOut(c, dataSourceName);
        if (c != null) {
            // The exception records both the checkout time and the checkout stack trace, which is
            // logged if the hold turns out to be long.
            checkedOutMap.put(c, new TimestampedException());
            if (logCheckInOut) {
                final ConnectionRequester req = new ConnectionRequester();
                logCheckInOutMap.put(c, req);
                LOGGER.debug("Connection requested by {} checked out [{}]: NumCheckedOut={}",
                        req.getAccessingMethod(), c.hashCode(), logCheckInOutMap.size());
            }
        }
    }

    /**
     * Whenever a Connection is closed and released to an underlying pooled datasource by this customizer,
     * this method is invoked.
     *
     * @param c the connection
     * @param dataSourceName the parent data source
     */
    @Override
    public void onCheckIn(final Connection c, final String dataSourceName) throws Exception {
        if (logCheckInOut) {
            // Removing the entry shrinks the map before NumCheckedOut is logged, so the count
            // excludes this connection.
            final ConnectionRequester req = (ConnectionRequester) logCheckInOutMap.remove(c);
            if (req != null) {
                LOGGER.debug("Connection requested by {} checked in [{}]: NumCheckedOut={}",
                        req.getAccessingMethod(), c.hashCode(), logCheckInOutMap.size());
            }
        }
        super.onCheckIn(c, dataSourceName);
        if (c != null) {
            final long checkedIn = System.currentTimeMillis();
            final TimestampedException e = (TimestampedException) checkedOutMap.remove(c);
            if (e != null) {
                final long amountCheckedOut = checkedIn - e.getTimestamp();
                // Only holds longer than 400 ms are logged; passing the exception as the last
                // argument makes SLF4J print the checkout stack trace.
                if (amountCheckedOut > 400) {
                    LOGGER.debug("Connection [{}] was checked out for [{}] ms.",
                            c, amountCheckedOut, e);
                }
            } else {
                // Also fires for connections checked out before this customizer instance started
                // tracking them.
                LOGGER.warn("Connection [{}] was checked in but was never checked out!", c);
            }
        }
    }

    private class TimestampedException extends Exception {

        private static final long serialVersionUID = 1L;
        private final long timestamp;

        public TimestampedException() {
            super();
            timestamp = System.currentTimeMillis();
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    private class ConnectionRequester {

        private String accessingMethod;

        /**
         * Finds the first com.zaltadex frame after the first JdbcTemplate frame in the stack. If
         * JdbcTemplate is present but no com.zaltadex frame follows it, accessingMethod stays null.
         */
        public ConnectionRequester() {
            final Exception e = new Exception();
            final StackTraceElement[] stack = e.getStackTrace();
            boolean jdbcFound = false;
            for (int s = 0; s < stack.length; s++) {
                final String className = stack[s].getClassName();
                if (!jdbcFound && className.indexOf("JdbcTemplate") > -1) {
                    // First JdbcTemplate frame on the stack
                    jdbcFound = true;
                    continue;
                }
                if (jdbcFound && className.startsWith("com.zaltadex")) {
                    // First com.zaltadex caller after the JdbcTemplate frame
                    accessingMethod = "[" + className + "]" + ".[" + stack[s].getMethodName() + "]";
                    break;
                }
            }
            if (!jdbcFound) {
                // Connection obtained outside of JdbcTemplate
                accessingMethod = "Non-JDBCTemplate Access";
            }
        }

        String getAccessingMethod() {
            return accessingMethod;
        }
    }

}
