package com.zaltadex.iwc.rest.internal.logging;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.util.ContentCachingResponseWrapper;

/**
 * Response wrapper that keeps the whole body instead of sending it, so the REST logging filter
 * can log it. The filter must write getContentAsBytes() to the real response afterwards, or the
 * client gets an empty body.
 */
public class LoggingHttpServletResponseWrapper extends ContentCachingResponseWrapper {

    public LoggingHttpServletResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    /**
     * The response headers set so far, one entry per header name; several values of one header
     * are joined with ", ".
     */
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new LinkedHashMap<>();
        for (String name : getHeaderNames()) {
            // A header set more than once becomes one entry, its values joined in order. For
            // example, two Set-Cookie values "a" and "b" give "a, b".
            headers.put(name, String.join(", ", getHeaders(name)));
        }
        return headers;
    }

    /**
     * The body written so far, as text in the response's character encoding.
     */
    public String getContent() {
        String encoding = getCharacterEncoding();
        // Same fallback as the request wrapper: a missing or unsupported encoding reads as UTF-8.
        Charset charset = encoding != null && Charset.isSupported(encoding) ? Charset.forName(encoding) : StandardCharsets.UTF_8;
        // Only what has been written so far, so a call before the body is complete gives part of
        // it.
        return new String(getContentAsByteArray(), charset);
    }

    /**
     * The body written so far.
     */
    public byte[] getContentAsBytes() {
        // Reading the cached bytes leaves them in place, so this can be called before the body is
        // written out.
        return getContentAsByteArray();
    }
}
