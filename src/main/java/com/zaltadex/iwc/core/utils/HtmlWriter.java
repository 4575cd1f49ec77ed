package com.zaltadex.iwc.core.utils;

import java.io.Writer;

import javax.swing.text.StyledDocument;
import javax.swing.text.html.MinimalHTMLWriter;

/**
 * Writes a styled document (the formatted SQL of {@link SqlFormatter}) as HTML.
 */
public class HtmlWriter extends MinimalHTMLWriter {

	/**
	 * Adds nothing to MinimalHTMLWriter; write() emits the whole document.
	 */
	public HtmlWriter(Writer writer, StyledDocument document) {
		super(writer, document);
	}
}
