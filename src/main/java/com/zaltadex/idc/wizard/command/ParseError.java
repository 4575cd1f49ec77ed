package com.zaltadex.idc.wizard.command;

import java.io.Serializable;

/**
 * One error found while parsing wizard input, as carried by {@link ParseException}.
 */
public class ParseError implements Serializable {

	/**
	 * A fixed id lets serialized errors be read back after unrelated changes to the class.
	 */
	private static final long serialVersionUID = 1L;
}
