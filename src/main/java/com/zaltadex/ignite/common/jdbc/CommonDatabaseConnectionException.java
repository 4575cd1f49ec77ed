package com.zaltadex.ignite.common.jdbc;

/**
 * This exception is used to define that a connection attempt to the target repository did not
 * succeed.This can be for a variety of reasons from driver issues (invalid class) through invalid host; invalid port; invalid service, sid or database; or invalid credentials.
 */
public class CommonDatabaseConnectionException extends RuntimeException {

    private static final long serialVersionUID = 4027472119824710573L;


    private CommonConnectionFailureReason reason;


    public CommonDatabaseConnectionException(CommonConnectionFailureReason reason, Throwable e) {

        // The reason must not be null, because reason.toString() is called while the message is
        // built.
        super("A connection to the database could not be established: " + reason.toString(), e);
        this.reason = reason;
    }

    /**
     * Retrieve the reason for the connection failure.
     *
     * @return the reason for the connection failure
     */
    public CommonConnectionFailureReason getConnectionFailureReason() {
        return reason;
    }

}
