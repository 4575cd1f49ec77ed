/*
 * Exception raised when a stored parameter value cannot be read as a requested data type. Its
 * message names the value, the stored type and the requested type.
 */
package com.zaltadex.ignite.common.parameters;

import com.zaltadex.ignite.common.parameters.domain.ParameterDataType;

public class ParameterDataTypeMismatchException extends ParameterException {
	
	private static final long serialVersionUID = -291358642123817253L;

	public ParameterDataTypeMismatchException(String value, ParameterDataType requested, ParameterDataType actual) {
	    super("The value [" + value + "] could not be converted from the data type [" + actual + "] to the data type [" + requested + "]");
	}

	public ParameterDataTypeMismatchException(String value, ParameterDataType requested, ParameterDataType actual, Throwable conversionException) {
	    // The cause's toString is appended to the message and the cause is also kept.
	    super("The value [" + value + "] could not be converted from the data type [" + actual + "] to the data type [" + requested + "]: " + conversionException, conversionException);
	}
}
