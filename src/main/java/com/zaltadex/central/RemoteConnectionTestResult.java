package com.zaltadex.central;

/**
 * Mutable outcome of a connection test: the success and SSL flags start false and the error text
 * stays null until a setter is called.
 */
public class RemoteConnectionTestResult {
    private boolean success = false;
    private boolean isSsl = false;
    private String error = null;

    /**
     * @param b the success to set
     */
    public void setSuccess(boolean b) {
            this.success = b;
    }

    /**
     * @return the success
     */
    public boolean isSuccess() {
            return success;
    }
    
    public boolean isSsl() {
    	return isSsl;
    }
    
    public void setSsl(boolean isSsl) {
    	this.isSsl = isSsl;
    }

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
