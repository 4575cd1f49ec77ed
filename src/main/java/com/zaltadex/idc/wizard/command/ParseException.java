package com.zaltadex.idc.wizard.command;

/**
 * A parsing exception that can carry the {@link ParseError}s found.
 */
public class ParseException extends Exception {
	
	
	private static final long serialVersionUID = 1L;
	private ParseError[] errors;
	
	/**
	 * Creates an exception with the supplied message
	 * @param message the exception message
	 */
	public ParseException(String message) {
		super(message);
	}

	/**
	 * The errors which happened during parsing
	 * @return the parse errors, may be null
	 */
	public ParseError[] getErrors() {
		return errors;
	}
	
	/**
	 * The errors created during the parsing
	 * @param errors the parse errors
	 */
	public void setErrors(ParseError[] errors) {
		this.errors = errors;
	}
}
