package com.zaltadex.idc.util.sqlfingerprinter;

import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.RecognitionException;

/**
 * Represents an error that occurred while fingerprinting a SQL statement
 * when it was lexed with ANTLR.
 * <p>Any other type of errors generated while
 * performing the transformation itself will cause {@link QueryFingerprinterError}
 * to be instantiated instead.
 */
public class QueryFingerprinterLexingError extends QueryFingerprinterError {
    private final String errorText;
    private final String errorPosition;

    public QueryFingerprinterLexingError(String sqlText, RecognitionException recognitionException, String errorText, String errorPosition) {
        super(sqlText, recognitionException);
        this.errorText = errorText;
        this.errorPosition = errorPosition;
    }

    public String getErrorText() {
        return errorText;
    }

    public String getErrorPosition() {
        return errorPosition;
    }

    public RecognitionException getRecognitionException() {
        // The cast cannot fail, because the constructor only accepts a RecognitionException as the
        // cause.
        return (RecognitionException)getCause();
    }

    @Override
    public String toString() {
        return "QueryFingerprinterLexingError{" +
                "errorText='" + errorText + '\'' +
                ",errorPosition='" + errorPosition + '\'' +
                ",recognitionException='" + (getRecognitionException() != null ? getRecognitionException().toString() : "null") + '\'' +
                ",sqlText='" + getSqlText() + '\'' +
                '}';
    }

    /**
    * Returns a hashcode which is suitable for grouping errors received
    * for the same original statement.
    *
    * All {@link EarlyExitException} errors share the same hash code.
    *
    * @return Hash code.
    */
    @Override
    public int hashCode() {
        // Every EarlyExitException maps to its class name, so these errors group together
        // regardless of message. With no exception, the text is empty.
        String exceptionText = getRecognitionException() == null
                ? ""
                : (getRecognitionException() instanceof EarlyExitException)
                ? EarlyExitException.class.getName()
                : getRecognitionException().toString();

        // errorText, errorPosition and sqlText take no part in the hash.
        return exceptionText.hashCode();
    }
}
