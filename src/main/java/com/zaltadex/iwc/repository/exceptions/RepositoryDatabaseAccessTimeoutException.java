package com.zaltadex.iwc.repository.exceptions;

import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.exceptions.IgniteRuntimeException;

/**
 * An exception thrown as a result of the query timing out.
 */
public class RepositoryDatabaseAccessTimeoutException extends IgniteRuntimeException {

    /**
     * Unchecked, so it can cross call sites that declare no timeout handling.
     */
    private static final long serialVersionUID = 2998045719301003343L;

    private final String sql;
    private final String primaryConnectionPropertiesString;
    /**
     * Not final because it is filled by buildMessage after the super call; the message passed to
     * super is null, so getMessage is overridden to return this field.
     */
    private String message;

    /**
     * Constructor.
     * @param primaryConnectionProperties The connection properties to the primary database
     * @param cause - the original "cause" of the exception: jdbc connections can fail in a number of ways.
     * @param sql Optional.  The associated SQL, if any
     */
    public RepositoryDatabaseAccessTimeoutException( ConnectionProperties primaryConnectionProperties, final Exception cause, final String sql ) {
        super( null, cause );
        this.sql = sql;
        // primaryConnectionProperties must not be null. The string is taken once here so the
        // message is fixed at construction.
        this.primaryConnectionPropertiesString = primaryConnectionProperties.getPrimaryPropertiesToString();

        // Must run after sql and the properties string are set, since the message is built from
        // both.
        buildMessage();
    }

    private void buildMessage() {

        StringBuilder sb = new StringBuilder();
        // Empty and null sql both take the generic wording and omit the query text.
        if (StringUtils.isEmpty( sql )) {
            sb.append( "A time out occurred while executing a query against the database instance holding the Repository" );
        } else {
            sb.append( "The following query timed out while executing against the database instance holding the Repository" );
        }
        sb.append( " [Repository Connection Properties: " ).append( primaryConnectionPropertiesString ).append( ']' );
        if (!StringUtils.isEmpty( sql )) {
            sb.append( ":  " ).append( sql );
        }
        // Always appended, whichever branch ran above.
        sb.append( ".  ").append( "Check the instance for locking. Or, if applicable, change the display interval to a lower value such as 10 minutes.");
        this.message = sb.toString();
    }

    public String getSql() {
        return sql;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
