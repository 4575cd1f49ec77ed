/*
 * Checked exception for a failed drive-mapping save, carrying an integer code that callers read
 * through getErrorCode to tell duplicate names and paths apart from other failures.
 */
package com.zaltadex.iwc.iostats.domain;

/**
 * Thrown when a drive mapping cannot be saved.
 */
public class DriveCreationException extends Exception {
	private static final long serialVersionUID = 6030299096514125531L;
	public static final int UNKNOWN_ERROR = 0;
	public static final int DUPLICATE_NAME = 1;
	public static final int DUPLICATE_PATH = 2;
	
	private int errorCode = UNKNOWN_ERROR;
	
	public DriveCreationException(int errorCode){
		// Derives the message from the code, e.g. code 2 gives "Drive Path already exists."; any
		// code other than 1 or 2 gets the generic unknown-error text.
		this(errorCode, getDefaultMessage(errorCode));
	}
	
	public DriveCreationException(int errorCode, String message){
		super(message);
		this.errorCode = errorCode;
	}
	
	public int getErrorCode(){
		return errorCode;
	}
	
	private static String getDefaultMessage(int errorCode){
		switch(errorCode) {
		case DUPLICATE_NAME:
			return "Drive Name already exists.";
		case DUPLICATE_PATH:
			return "Drive Path already exists.";
		case UNKNOWN_ERROR:
		default:
			return "An unknown error occurred trying to save the drive mapping.";
		}
	}
}
