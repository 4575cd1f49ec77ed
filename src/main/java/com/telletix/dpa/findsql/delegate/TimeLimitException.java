/*
 * Reports a Lucene search that ran past its time limit, carrying the allowed and elapsed times in
 * milliseconds and putting both in the message and in toString.
 */
package com.telletix.dpa.findsql.delegate;

/**
 * Unchecked exception that is thrown when a search operation does not complete within the time
 * allowed.
 * 
 * @see org.apache.lucene.search.TimeLimitingCollector TimeLimitingCollector and
 *      org.apache.lucene.search.TimeLimitingCollector.TimeExceededException
 */
public class TimeLimitException extends RuntimeException {

    private static final long serialVersionUID = 6530720292007523880L;

    private final long timeAllowed;
    private final long timeElapsed;

    /**
     * newSearcherWithTimeout passes both values already converted from clock ticks to
     * milliseconds.
     */
    public TimeLimitException(long timeAllowed, long timeElapsed) {
        super("Elapsed time: " + timeElapsed + " ms." + "  Exceeded allowed search time: "
                + timeAllowed + " ms.");
        this.timeAllowed = timeAllowed;
        this.timeElapsed = timeElapsed;
    }

    public long getTimeAllowed() {
        return timeAllowed;
    }

    public long getTimeElapsed() {
        return timeElapsed;
    }

    @Override
    public String toString() {
        return "TimeLimitException{" +
                "timeAllowed=" + timeAllowed +
                " ms, timeElapsed=" + timeElapsed +
                " ms}";
    }
}
