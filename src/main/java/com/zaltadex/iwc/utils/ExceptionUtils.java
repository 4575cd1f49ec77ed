package com.zaltadex.iwc.utils;

import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.iwc.rest.common.RestMessageHandler;

import java.sql.SQLException;

import org.springframework.dao.DataAccessException;

/**
 * Exception methods
 *
 */
public class ExceptionUtils {
    /**
     * DataAccessException is wrapper only, interesting one is next cause (that messages are easier and app specific).
     * So remove DataAccessException from exception list if it is not root cause.
     */
    public static Throwable removeDataAccessException(Throwable th) {
        // Unwraps only one level, and only when a cause exists; a DataAccessException without a
        // cause is returned as it is.
        if (th==null) return null;
        if (th instanceof DataAccessException) {
            return th.getCause()!=null ? th.getCause() : th;
        } else
            return th;
    }

    /**
     * Returns the first exception matching passed class type.
     */
    public static Throwable findExceptionInThrowable(Throwable th, Class<?> expectedExceptionType) {
        Throwable t = th;
        while (t != null) {
            // Matches the exact class only, so subclasses of the expected type are not found.
            if (expectedExceptionType.equals(t.getClass()))
                return t;
            t = t.getCause();
        }
        return null;
    }


    /**
     * Returns the root cause for this throwable
     */
    public static Throwable getRootCause(Throwable th) {
        Throwable t = th;
        // A null argument throws NullPointerException. A cyclic cause chain would loop forever.
        while (t.getCause() != null)
            t = t.getCause();
        return t;
    }

    /**
     * If a SQLException was thrown, this returns it, otherwise returns null.
     */
    public static SQLException getRootSQLException(Throwable th) {
        Throwable t = th;
        while (t != null) {
            // Unlike findExceptionInThrowable, this accepts subclasses of SQLException.
            if (t instanceof SQLException)
                return (SQLException) t;
            else
                t = t.getCause();
        }
        return null;
    }

    /**
     * Rethrows the given {@link DpaException} if its severity is ERROR, otherwise adds it as a message
     * to {@link RestMessageHandler}.
     * @param dpaException Exception that should be transformed into a REST API message.
     */
    public static void processValidationException(DpaException dpaException) {
        // Only ERROR severity is thrown; every lower severity is recorded as a REST message and
        // execution continues.
        if (dpaException.getMessageSeverity() == MessageSeverity.ERROR) {
            throw dpaException;
        }
        RestMessageHandler.addMessage(dpaException);
    }

}
