package com.zaltadex.idc.vsphere.datasource;

import com.zaltadex.ignite.vsphere.domain.VSphereServer;

public class VSphereDatasourceCreationException extends Exception {

    private static final long serialVersionUID = 2622041090779246202L;

    /**
     * @param server The VSphereServer for which a connection was requested.
     * @param wrapMe The exception that was caught and is being wrapped.
     */
    public VSphereDatasourceCreationException(VSphereServer server, Throwable wrapMe, String credentials) {
        // The credentials argument is put into the message as given, so it ends up in logs and
        // stack traces.
        super("Error creating VSphereDatasource for VSphereServer [" + server.getName() + "] using host [" + server.getHost()
                + "  ], port [" + server.getPort() + "  ] and credentials [" + credentials + "]: " + wrapMe, wrapMe);
    }
}
