package com.zaltadex.iwc.rest.internal.logging;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.util.StreamUtils;

/**
 * Request wrapper that reads the body once and keeps it, so the REST logging filter can log the
 * body and the request can still be read by the code behind the filter.
 * <p>
 * The body is read on first use (getContent, getInputStream or getReader). Form posts are logged
 * from their parameters, which the container parses from the original stream, so for them the
 * body should not be read through this wrapper before the parameters.
 */
public class LoggingHttpServletRequestWrapper extends HttpServletRequestWrapper {

    private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";

    /**
     * Null until the first read. After that the whole body stays in memory for the life of the
     * request.
     */
    private byte[] content;

    public LoggingHttpServletRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    /**
     * True for a POST with an URL-encoded form body.
     */
    public boolean isFormPost() {
        String contentType = getContentType();
        // Matched by prefix after lowercasing, so "application/x-www-form-urlencoded;
        // charset=UTF-8" and upper-case variants also count.
        return contentType != null && contentType.toLowerCase().startsWith(FORM_CONTENT_TYPE) && "POST".equalsIgnoreCase(getMethod());
    }

    /**
     * The request headers, one entry per header name; several values of one header are joined
     * with ", ".
     */
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new LinkedHashMap<>();
        // A header sent more than once becomes one entry. For example, two Accept headers "a" and
        // "b" give "a, b". LinkedHashMap keeps the order in which the container lists the names.
        for (String name : Collections.list(getHeaderNames())) {
            headers.put(name, String.join(", ", Collections.list(getHeaders(name))));
        }
        return headers;
    }

    /**
     * The body as text, in the request's character encoding (UTF-8 when none is given).
     *
     * @throws UncheckedIOException if the body cannot be read
     */
    public String getContent() {
        try {
            return new String(readContent(), getCharset());
        } catch (IOException e) {
            // Wrapped so that callers which only log need no checked exception.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // A new stream per call, so the filter and the code behind it each read the full body.
        return new CachedServletInputStream(readContent());
    }

    @Override
    public BufferedReader getReader() throws IOException {
        // Uses the same charset rule as getContent, so the logged text and the text read behind
        // the filter match.
        return new BufferedReader(new InputStreamReader(getInputStream(), getCharset()));
    }

    /**
     * The body bytes, read from the request on the first call.
     */
    private byte[] readContent() throws IOException {
        // Checked for null, not for emptiness, so an empty body is read once and kept as a
        // zero-length array.
        if (content == null) {
            // super.getInputStream reads the wrapped request, whose stream can be consumed only
            // once. Calling this.getInputStream here would recurse.
            content = StreamUtils.copyToByteArray(super.getInputStream());
        }
        return content;
    }

    /**
     * A missing or unsupported encoding falls back to UTF-8 instead of failing.
     */
    private Charset getCharset() {
        String encoding = getCharacterEncoding();
        return encoding != null && Charset.isSupported(encoding) ? Charset.forName(encoding) : StandardCharsets.UTF_8;
    }

    /**
     * Input stream over the kept body; every call of getInputStream starts from the beginning.
     */
    private static final class CachedServletInputStream extends ServletInputStream {

        private final ByteArrayInputStream input;

        CachedServletInputStream(byte[] content) {
            this.input = new ByteArrayInputStream(content);
        }

        @Override
        public int read() {
            // Returns -1 once every kept byte has been read.
            return input.read();
        }

        @Override
        public int read(byte[] b, int off, int len) {
            return input.read(b, off, len);
        }

        @Override
        public boolean isFinished() {
            // Finished once every kept byte has been read; an empty body is finished from the
            // start.
            return input.available() == 0;
        }

        @Override
        public boolean isReady() {
            // The bytes are already in memory, so a read never blocks.
            return true;
        }

        @Override
        public void setReadListener(ReadListener readListener) {
            throw new UnsupportedOperationException("Asynchronous reading is not supported");
        }
    }
}
