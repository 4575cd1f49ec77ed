package com.zaltadex.idc.vsphere.datasource;

import com.zaltadex.idc.vsphere.exceptions.ConnectionTimeoutException;
import com.zaltadex.idc.vsphere.exceptions.InvalidHostException;
import com.zaltadex.idc.vsphere.exceptions.InvalidVSphereLoginException;
import com.zaltadex.idc.vsphere.exceptions.UnreachableHostException;
import com.zaltadex.idc.vsphere.exceptions.VSphereConnectionException;
import com.zaltadex.idc.vsphere.exceptions.VSpherePermissionException;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.vsphere.domain.VSphereConnectionProperties;
import com.zaltadex.ignite.vsphere.exceptions.VSphereRuntimeException;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.NoPermission;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.ws.InvalidSoapResponseException;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Utility methods for creating vSphere connections and test connections against a VSphereServer
 * 
 */
public class VSphereConnectionUtils {
	
	/**
	 * Both timeouts are in milliseconds: 5 * 60 * 1000 = 300000 ms read timeout.
	 */
	private static final int DEFAULT_READ_TIMEOUT = 5 * 60 * 1000;			// 300 seconds (5 minutes)
	/**
	 * 2 * 60 * 1000 = 120000 ms connect timeout.
	 */
	private static final int DEFAULT_CONNECTION_TIMEOUT = 2 * 60 * 1000; 	// 120 seconds (2 minutes)
	
    /**
     * Gets an ServerConnection using the given connection properties. The Connection must be closed by the caller by calling
     * {@link VSphereConnection#close()}
     * 
     * @param connectionProperties the connection properties for the VSphereServer for which a ServerConnection should be
     *            created
     */
    public static ServerConnection getServerConnection(VSphereConnectionProperties connectionProperties) {
    	// both a connection timeout and a read timeout are passed to the service instance
        try {
            URL url = new URL(connectionProperties.getURL());
            
            // User and password are XML-escaped because they are sent inside a SOAP login request.
            ServiceInstance serviceInstance = new ServiceInstance(
                    url,
                    StringUtils.escapeXML(connectionProperties.getUser()),
                    StringUtils.escapeXML(connectionProperties.getPassword()),
                    connectionProperties.ignoreCerts(),
                    getReadTimeout(),
                    getConnectionTimeout());
            
            return serviceInstance.getServerConnection();
        } catch (Exception e) {
            // Every failure, including a malformed URL, comes out as a VSphereConnectionException
            // subtype.
            throw translateConnectionException(e, connectionProperties);
        }
    }

    /**
     * Gets an ServerConnection using the given information. The Connection must be closed by the caller by calling
     * {@link ServerConnection#logout()} or {@link VSphereConnectionImpl#close()}
     * 
     * @param host the host of the vSphere instance, such as vcenter.example or 203.0.113.10
     * @param port the port, or null for the default one
     * @param user the username with which to connect
     * @param password the password with which to connect
     * @param ignoreCerts whether to ignore invalid SSL certificates
     */
    public static ServerConnection getServerConnection(String host, String port, String user, char[] password,
            boolean ignoreCerts) {
        return getServerConnection(new VSphereConnectionProperties(host, port, user, password, ignoreCerts));
    }

    /**
     * Tests the connection to vSphere. If this operation succeeds, then we can be reasonably assured that the connection is
     * good and valid. If this operation throws an exception, the connection information is bad.
     * 
     * @param datasource the VSphereDatasource against which to test the connection
     */
    public static void testConnection(VSphereDatasource datasource) {
        VSphereConnection ic = null;
        try {
            ic = datasource.getConnection();
            // A cheap round trip that fails if the login or host is bad; the returned clock is
            // discarded.
            ic.getServiceInstance().getServerClock();
        } catch (VSphereRuntimeException re) {
            // Already-translated runtime exceptions pass through unchanged instead of being
            // wrapped again.
            throw re;
        } catch (Exception e) {
            throw translateConnectionException(e, datasource.getConnectionProperties());
        } finally {
            // For a pooled connection this returns it to the pool; for a close-suppressing one it
            // does nothing.
            if (ic != null)
                ic.close();
        }
    }
    
    /* read timeout when communicating with vCenter, overridable via a system property;
     * missing, negative or unparsable values fall back to the default
     */
    private static int getReadTimeout() {
    	try {
    		String setTimeout = System.getProperty("com.zaltadex.idc.vsphere.connection.readTimeout");
    		if(StringUtils.hasText(setTimeout)) {
    			// A zero value is accepted as given; only negatives fall back, e.g. "-1" gives
    			// 300000.
    			int timeout = Integer.parseInt(setTimeout);
    			if(timeout<0) timeout = DEFAULT_READ_TIMEOUT;
    			return timeout;
    		}
    	} catch (Exception e) {
    		// ignore exception
    	}
    	return DEFAULT_READ_TIMEOUT;
    }
    
    /*
     * connection timeout to the vCenter server, overridable via a system property;
     * missing, negative or unparsable values fall back to the default
     */
    private static int getConnectionTimeout() {
    	try {
    		String setTimeout = System.getProperty("com.zaltadex.idc.vsphere.connection.connectionTimeout");
    		if(StringUtils.hasText(setTimeout)) {
    			// A zero value is accepted as given; only negatives fall back, e.g. "-1" gives
    			// 120000.
    			int timeout = Integer.parseInt(setTimeout);
    			if(timeout<0) timeout = DEFAULT_CONNECTION_TIMEOUT;
    			return timeout;
    		}
    	} catch (Exception e) {
    		// ignore exception
    	}
    	return DEFAULT_CONNECTION_TIMEOUT;
    }

    /**
     * Transforms the given vSphere SDK exception into a VSphereConnectionException specific to the type of error
     * 
     * @param e the vSphere exception
     * @param props the connection properties that resulted in the given exception
     */
    private static VSphereConnectionException translateConnectionException(Exception e, VSphereConnectionProperties props) {
        // Checks the exception itself first, then falls back to its direct cause for network
        // errors.
        if (e instanceof InvalidLogin)
            return new InvalidVSphereLoginException(e, props);
        else if (e instanceof NoPermission)
            return new VSpherePermissionException(e, props);
        else if (e instanceof InvalidSoapResponseException)
            return new InvalidHostException(e, props);
        else {
            // Only the immediate cause is inspected, not deeper causes in the chain.
            Throwable cause = e.getCause();
            if (cause != null) {
                if (cause instanceof UnknownHostException)
                    throw new com.zaltadex.idc.vsphere.exceptions.UnknownHostException(cause, props);
                else if (cause instanceof ConnectException)
                    throw new InvalidHostException(cause, props);
                else if (cause instanceof NoRouteToHostException)
                    throw new UnreachableHostException(cause, props);
                else if (cause instanceof SocketTimeoutException)
                    throw new ConnectionTimeoutException(cause, props);
            }
        }

        // Default exception translation:
        return new VSphereConnectionException(e, props);
    }
}
