package com.telletix.dpa.database.postgresql.lexer.exception;

/**
 * The SQL text holds something the scanner cannot read.
 */
public class ScannerException extends Exception {

    private static final long serialVersionUID = -4309136627880463154L;

    private final int position;

    public ScannerException(final String message, final int position) {
        // The position is appended to the message, as in "Unexpected character '{' at position 7".
        super(message + " at position " + position);
        this.position = position;
    }

    /**
     * Offset of the offending character in the scanned text.
     */
    public int getPosition() {
        return position;
    }
}
