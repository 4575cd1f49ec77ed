/*
 * Checked exception for central operations that can carry a rethrow flag. Callers holding any
 * Exception can use isRethrowError to ask whether it should be passed on.
 */
package com.zaltadex.central;

public class CentralException extends Exception {
	
	private static final long serialVersionUID = -6179023217295751961L;
	/**
	 * Stays false for every constructor except the message-and-flag one.
	 */
	private boolean isRethrow = false;
	
	public CentralException(String message) {
        super(message);
    }
	
	public CentralException(String message, boolean isRethrow) {
        super(message);
        this.isRethrow = isRethrow;
    }

    public CentralException(Throwable cause) {
        super(cause);
    }

    public CentralException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public boolean isRethrow() {
    	return isRethrow;
    }
    
    /**
     * Returns false for any other exception type, and for a CentralException built without the
     * flag.
     */
    public static boolean isRethrowError(Exception ex) {
    	if (ex instanceof CentralException) {
    		return ((CentralException)ex).isRethrow();
    	} else {
    		return false;
    	}
    }
}
