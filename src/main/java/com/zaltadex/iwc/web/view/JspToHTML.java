/*
 * Renders a Spring view into a String instead of writing it to the client. renderView resolves the
 * view name with the JVM default locale. It then wraps the real response in
 * CustomHttpServletResponse, whose output stream and writer both feed the same in-memory
 * CustomServletOutPutStream. After rendering, it flushes the writer and returns the captured text.
 * The ViewResolver must be set before any call. Calls other than getOutputStream and getWriter
 * still reach the wrapped response.
 */
package com.zaltadex.iwc.web.view;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.springframework.web.servlet.View;
import org.springframework.web.servlet.ViewResolver;

public class JspToHTML {

	private static final String ENCODE = "UTF-8";

	private ViewResolver viewResolver;

	public void setViewResolver(ViewResolver viewResolver) {
		this.viewResolver = viewResolver;
	}

	public String renderView(HttpServletRequest request, HttpServletResponse response, Map<String, Object> model, String viewName) throws Exception {
		// Without a key, the view receives the caller's model map unchanged.
		return renderView(request, response, null, model, viewName);
	}

	public String renderView(HttpServletRequest request, HttpServletResponse response, String key, Map<String, Object> model, String viewName) throws Exception {
		Locale locale = Locale.getDefault();
		View view = viewResolver.resolveViewName(viewName, locale);
		if (view != null) {

			CustomHttpServletResponse customHttpServletResponse = new CustomHttpServletResponse(response);
			Map<String, Object> mapModel;
			// With a key, the whole model is nested under that key. For example, key "data" gives
			// the view a one-entry map whose "data" entry holds the original model.
			if (key == null) {
				mapModel = model;
			} else {
				mapModel = new HashMap<String, Object>();
				mapModel.put(key, model);
			}

			view.render(mapModel, request, customHttpServletResponse);
			// Only the captured stream is read, so the PrintWriter is flushed first to move text
			// written through getWriter into the stream.
			customHttpServletResponse.getWriter().flush();
			try (OutputStream stream = customHttpServletResponse.getOutputStream()) {
				// The stream's toString returns everything written to it during rendering.
				return stream.toString();
			}
		} else {
			// A view name the resolver does not know is reported as an exception instead of
			// returning empty text.
			throw new Exception("View " + viewName + " not found.");
		}
	}

	/**
	 * Accumulates everything written into a StringBuilder, which toString exposes as the rendered
	 * text.
	 */
	class CustomServletOutPutStream extends ServletOutputStream {

		private StringBuilder stringBuilder = new StringBuilder();

		@Override
		public boolean isReady() {
			return false;
		}

		@Override
		public void setWriteListener(WriteListener writeListener) {}

		@Override
		public String toString() {
			return stringBuilder.toString();
		}

		@Override
		public void write(int b) {
			// A single byte is appended as one char.
			stringBuilder.append((char) b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// A byte range is decoded as UTF-8, the same encoding the wrapper's writer uses,
			// before it is appended.
			stringBuilder.append(new String(b, off, len, ENCODE));
		}
	}

	/**
	 * Creates one stream and one writer per wrapper up front. Repeated getOutputStream and
	 * getWriter calls return the same objects, so text from either ends up in the same buffer.
	 */
	class CustomHttpServletResponse extends HttpServletResponseWrapper {

		private ServletOutputStream outputStream;
		private PrintWriter printWriter;

		public CustomHttpServletResponse(HttpServletResponse response) throws UnsupportedEncodingException {
			super(response);
			this.outputStream = new CustomServletOutPutStream();
			this.printWriter = new PrintWriter(new OutputStreamWriter(this.outputStream, ENCODE));
		}

		@Override
		public ServletOutputStream getOutputStream() {
			return this.outputStream;
		}

		@Override
		public PrintWriter getWriter() throws IOException {
			return printWriter;
		}
	}

}
