package com.zaltadex.idc.wizard.action;

import java.io.Serializable;
import java.util.Map;

/********************************************************************************
 * Maps a part of an exception message to an error key
 * Message should be almost identical except for things like
 * file names or hostnames
 * Used by ExceptionErrorResolver
 * @see ExceptionErrorResolver
 * @see ExceptionErrorList
 *
 */
public class ExceptionErrorMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Substring looked for in the exception message. It must be non-null, since indexOf throws on
	 * null.
	 */
	private String exceptionMessagePart;
	private String errorMessageKey;
	/**
	 * Optional map from a secondary message key to an alternative error key.
	 */
	private Map<String, String> errorMessageMap;
	
	//number of {#} parameters the messages require
	private int parameterArgs = 0;

	public String getExceptionMessagePart() {
		return exceptionMessagePart;
	}

	public void setExceptionMessagePart(String exceptionMessagePart) {
		this.exceptionMessagePart = exceptionMessagePart;
	}

	public String getErrorMessageKey() {
		return errorMessageKey;
	}

	//if key exists in errorMessageMap matching messageKey, use that key instead
	//key into instances of same exception which produces different messages based on something else
	//ie: Oracle ORA-01017 invalid username/password    ORA-28000 account is locked
	public String getErrorMessageKey(String messageKey) {
		// Falls back to the default key, which may itself be null, when messageKey is null, the
		// map is unset or it has no entry.
		if (messageKey != null && errorMessageMap != null) {
			String newKey = errorMessageMap.get(messageKey);
			if ( newKey == null) { // record not found
				return getErrorMessageKey();
			}
			return newKey;
		} else {
			return getErrorMessageKey();
		}
	}
	
	public void setErrorMessageKey(String errorMessageKey) {
		this.errorMessageKey = errorMessageKey;
	}

	public int getParameterArgs() {
		return parameterArgs;
	}

	public void setParameterArgs(int paramArgs) {
		this.parameterArgs = paramArgs;
	}
	
	public Map<String, String> getErrorMessageMap() {
		return errorMessageMap;
	}

	public void setErrorMessageMap(Map<String, String> errorMessageMap) {
		this.errorMessageMap = errorMessageMap;
	}

}
