package com.zaltadex.idc.database.service.deadlock.xml;

/**
 * The input buffer (last batch text) of a process. The text is collected in pieces, so it can
 * arrive split across several callbacks.
 */
public class InputBuf {
	private final StringBuilder text = new StringBuilder();
	
	public String getText() {
		// Builds a new String on each call; an empty buffer gives "" and never null.
		return text.toString();
	}
	
	/**
	 * Appends without a separator, keeping whitespace as given.
	 */
	public void addToText(String value) {
		text.append(value);
	}

	@Override
	public String toString() {
		return String.format("%s [text=%s]", getClass().getSimpleName(), text);
	}
}
