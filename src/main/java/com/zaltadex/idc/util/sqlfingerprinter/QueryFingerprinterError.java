package com.zaltadex.idc.util.sqlfingerprinter;

/**
 * DTO to return any error found from SQL statement parse
 * 
 */
public class QueryFingerprinterError{
    private final String sqlText;
    private final Exception cause;
    
    public QueryFingerprinterError(String sqlText, Exception cause) {
        this.sqlText=sqlText;
        this.cause=cause;
    }

    public String getSqlText() {
        return sqlText;
    }

    public Exception getCause() {
        return cause;
    }

    @Override
    public String toString() {
        // sqlText is concatenated as is and prints "null" when null.
        return "QueryFingerprinterError{" +
                "cause='" + (cause != null ? cause.toString() : "null") + '\'' +
                ",sqlText='" + sqlText + '\'' +
                '}';
    }

    /**
     * Returns a hashcode which is suitable for grouping errors received
     * for the same original statement.
     *
     * The hash code is calculated over the full chain of causes for the error.
     *
     * @return Hash code.
     */
    @Override
    public int hashCode() {
        // Each cause's text is multiplied into the result, so the order of causes does not change
        // it, and a cause whose hash is 0 makes the whole result 0. A null cause gives 1.
        int result = 1;
        for(Throwable throwable = getCause(); throwable != null; throwable = throwable.getCause()){
            if (throwable.toString() != null) {
                result *= throwable.toString().hashCode();
            }
        }

        return result;
    }
}
