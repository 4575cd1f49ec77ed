package com.zaltadex.ignite.vsphere.exceptions;

/**
 * Exception class for vSphere service-related problems.  This is used to
 * propagate exceptions encountered during the execution of vSphere services
 * for in cases where the caller cannot provide an appropriate response.
 */
public class VSphereServiceException extends VSphereRuntimeException {

    /**
     * Unchecked, so service code can raise it without declaring it; there is no no-argument
     * constructor, so a message or cause is always supplied.
     */
    private static final long serialVersionUID = -9202701511676606383L;

    /**
     * @param message
     */
    public VSphereServiceException(String message) {
        super(message);
    }

    /**
     * @param cause
     */
    public VSphereServiceException(Throwable cause) {
        super(cause);
    }

    /**
     * @param message
     * @param cause
     */
    public VSphereServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
