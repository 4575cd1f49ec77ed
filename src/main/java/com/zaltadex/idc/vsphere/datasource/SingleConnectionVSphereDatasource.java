package com.zaltadex.idc.vsphere.datasource;

import com.zaltadex.ignite.vsphere.domain.VSphereConnectionProperties;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.service.CredentialsService;
import com.vmware.vim25.mo.ServerConnection;

/**
 * Simple, non-pooled VSphere Datasource implementation that opens a single connection when created and hands out that same
 * connection every time. Objects of this class should be disposed of right after use, or else the vSphere connection will be
 * left open.
 * 
 */
public class SingleConnectionVSphereDatasource implements VSphereDatasource {

    private VSphereServer server;
    private VSphereConnection connection;
    private final VSphereConnectionProperties connectionProperties;

    /**
     * @param server the VSPhereServer with which the connection should be established.
     * @param suppressClose Whether we should suppress close() calls on the connection; it is then only closed by destroy().
     */
    public SingleConnectionVSphereDatasource(VSphereServer server, boolean suppressClose, CredentialsService credentialsProvider) {
        this.server = server;

        // Credentials are looked up by server id, so they must already be stored for this server;
        // the constructor opens the connection eagerly and any failure propagates out of it.
        Credentials credentials = credentialsProvider.getCredentials(server.getId());

        connectionProperties = server.getConnectionProperties(credentials.getUsername(), credentials.getPassword());

        ServerConnection serverConnection = VSphereConnectionUtils.getServerConnection(connectionProperties);

        // With suppressClose, callers that close the connection after each use (as testConnection
        // does) leave it open for later calls; only destroy() really logs out.
        if (suppressClose) {
            connection = new CloseSuppressingVSphereConnection(serverConnection);
        } else {
            connection = new VSphereConnectionImpl(serverConnection);
        }
    }

    @Override
    public void destroy() {
        // Repeated destroy() or close() calls are harmless because the field is nulled after the
        // first.
        if (null != connection) {
            // if there is no service instance - we're logged out, so we don't even need
            // to call .close(). If there IS a service instance and close() is
            // suppressed, the connection has to be force-closed.
            if (null != connection.getServiceInstance()) {
                // For a suppressing connection this close() is a no-op, so forceClose() below is
                // what actually logs out.
                connection.close();
                if (connection instanceof CloseSuppressingVSphereConnection) {
                    ((CloseSuppressingVSphereConnection) connection).forceClose();
                }

                // getConnection() returns null from here on, so callers must not use the
                // datasource after destroy().
                connection = null;
            } else
                connection = null;
        }
    }

    @Override
    public void close() throws Exception {
        // Same effect as destroy(); never throws despite the signature.
        destroy();
    }

    @Override
    public VSphereServer getServer() {
        return server;
    }

    @Override
    public VSphereConnectionProperties getConnectionProperties() {
        return connectionProperties;
    }

    @Override
    public VSphereConnection getConnection() {
        return connection;
    }

    /**
     * VSphereConnection that ignores close() invocations and is only closed through forceClose().
     * 
     */
    private static class CloseSuppressingVSphereConnection extends VSphereConnectionImpl {
        public CloseSuppressingVSphereConnection(ServerConnection connection) {
            super(connection);
        }

        @Override
        public void close() {
            // ignore calls to close
        }

        void forceClose() {
            super.close();
        }
    }
}
