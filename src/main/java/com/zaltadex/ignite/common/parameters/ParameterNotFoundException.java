package com.zaltadex.ignite.common.parameters;

/**
 * Thrown when a parameter name not found in the database is used to
 * retrieve/find a parameter.
 *
 */
public class ParameterNotFoundException extends ParameterException {

	/**
	 * Keeps the serialized form stable across builds.
	 */
	private static final long serialVersionUID = 7331728242968948889L;

	public ParameterNotFoundException(String what) {
		super(what);
	}

	public ParameterNotFoundException(String what, Throwable why) {
		super(what, why);
	}
}
