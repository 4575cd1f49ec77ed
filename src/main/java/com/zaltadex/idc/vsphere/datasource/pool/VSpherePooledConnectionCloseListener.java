package com.zaltadex.idc.vsphere.datasource.pool;

/**
 * Can be invoked when a VSpherePooledConnection is closed. Not to be confused with the java.sql.ConnectionEventListener
 * 
 */
public interface VSpherePooledConnectionCloseListener {
    /**
     * Implementations return the connection to its pool; a thrown exception makes the connection
     * log itself out.
     */
    void connectionClosed(VSpherePooledConnection connection) throws Exception;
}
