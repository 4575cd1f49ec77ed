/*
 * Stand-in for com.vmware.vim25.ws.InvalidSoapResponseException of the virtualization web-service
 * client (the yavijava artifact served does not contain it): a reply that is not a valid SOAP
 * response, e.g. from a host that is not a virtualization server.
 */
package com.vmware.vim25.ws;

public class InvalidSoapResponseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidSoapResponseException(String message) {
        super(message);
    }

    public InvalidSoapResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
