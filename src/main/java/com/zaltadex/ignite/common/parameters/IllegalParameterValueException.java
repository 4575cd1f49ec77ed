/*
 * Unchecked exception for text that cannot be read as a given parameter data type. The three
 * constructors differ only in the extra hint the message carries: none, a required format, or a
 * list of examples.
 */
package com.zaltadex.ignite.common.parameters;

import org.apache.commons.lang3.StringUtils;

public class IllegalParameterValueException extends RuntimeException {
	
	private static final long serialVersionUID = 1742047521188098219L;

	public IllegalParameterValueException(String value, String dataTypeDescription) {
	    super("The parameter value [" + value + "] is not a valid " + dataTypeDescription + ".");
	}

	public IllegalParameterValueException(String value, String dataTypeDescription, String format) {
	    // A null format just drops the format sentence from the message.
	    super("The parameter value [" + value + "] is not a valid " + dataTypeDescription + "." +
	    		(format != null ? " The format required is [" + format + "]." : ""));
	}
	
	public IllegalParameterValueException(String value, String dataTypeDescription, String[] examples) {
	    // Examples are joined with "; ", so {"1024", "-42"} reads as "1024; -42".
	    super("The value [" + value + "] is not a valid " + dataTypeDescription + ". Enter an unformatted value. Examples: " +
	        StringUtils.join(examples, "; "));
	}
}
