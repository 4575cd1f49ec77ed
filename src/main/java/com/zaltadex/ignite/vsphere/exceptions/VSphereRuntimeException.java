/*
 * Abstract base type shared by the vSphere exception classes, such as the service exception, so
 * callers can catch them together; each of its four constructors passes its arguments straight to
 * the matching IgniteRuntimeException constructor.
 */
package com.zaltadex.ignite.vsphere.exceptions;

import com.zaltadex.iwc.core.exceptions.IgniteRuntimeException;

/**
 * Root class for vSphere runtime exceptions
 */
public abstract class VSphereRuntimeException extends IgniteRuntimeException {

    private static final long serialVersionUID = -7048219486842955650L;

    public VSphereRuntimeException() {
        super();
    }

    /**
     * @param message
     */
    public VSphereRuntimeException(String message) {
        super(message);
    }

    /**
     * @param cause
     */
    public VSphereRuntimeException(Throwable cause) {
        super(cause);
    }

    /**
     * @param message
     * @param cause
     */
    public VSphereRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
