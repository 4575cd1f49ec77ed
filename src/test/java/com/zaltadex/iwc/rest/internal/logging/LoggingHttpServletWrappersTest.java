/*
 * Checks the request and response wrappers that let HTTP bodies be logged. The request wrapper
 * must show the body for the log and still hand the same bytes to the filter chain through both
 * getInputStream and getReader. It must also tell a form post from other bodies. The response
 * wrapper must keep what is written instead of passing it on, and must report it as text, as bytes
 * and with its headers. The servlet objects are JDK dynamic proxies that answer only a few methods
 * by name.
 */
package com.zaltadex.iwc.rest.internal.logging;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.springframework.util.StreamUtils;

class LoggingHttpServletWrappersTest {

    /**
     * The body has 18 characters but 20 UTF-8 bytes, because Ü and ï take two bytes each. Any
     * mix-up between bytes and decoded text therefore shows up.
     */
    private static final String BODY = "{\"name\":\"Ünïcode\"}";

    @Test
    void requestBodyReadForTheLogStillReachesTheChain() throws Exception {
        LoggingHttpServletRequestWrapper wrapper = new LoggingHttpServletRequestWrapper(request("PUT", "application/json", BODY));

        assertFalse(wrapper.isFormPost());
        // The content for the log is read first, and the two reads after it show that the body was
        // buffered and not used up.
        assertEquals(BODY, wrapper.getContent());
        assertArrayEquals(BODY.getBytes(StandardCharsets.UTF_8), StreamUtils.copyToByteArray(wrapper.getInputStream()));
        // The reader must decode the buffered bytes as UTF-8, the encoding the proxy reports, even
        // though getInputStream was already read to the end.
        assertEquals(BODY, wrapper.getReader().readLine());
        // A POST whose content type is url-encoded with a charset parameter still counts as a form
        // post, while the PUT with JSON above does not.
        assertTrue(new LoggingHttpServletRequestWrapper(request("POST", "application/x-www-form-urlencoded; charset=UTF-8", "a=1")).isFormPost());
    }

    @Test
    void responseBodyIsHeldBackUntilTheFilterCopiesIt() throws Exception {
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        LoggingHttpServletResponseWrapper wrapper = new LoggingHttpServletResponseWrapper(response(sent));

        PrintWriter writer = wrapper.getWriter();
        writer.write(BODY);
        writer.flush();
        // flushBuffer is called as a servlet would call it at the end of a response, and it must
        // not push the kept body to the wrapped stream.
        wrapper.flushBuffer();

        // Nothing reaches the wrapped response's output stream, because the body stays in the
        // wrapper.
        assertEquals(0, sent.size());
        assertEquals(BODY, wrapper.getContent());
        assertArrayEquals(BODY.getBytes(StandardCharsets.UTF_8), wrapper.getContentAsBytes());
        // One header name, with its single value, becomes one map entry.
        assertEquals(Map.of("Content-Type", "application/json"), wrapper.getHeaders());
    }

    /**
     * Builds a request proxy whose input stream serves the body's UTF-8 bytes once. Only the four
     * methods named in the switch return values.
     */
    private static HttpServletRequest request(String method, String contentType, String body) {
        ServletInputStream input = new ServletInputStream() {
            private final ByteArrayInputStream bytes = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));

            @Override
            public int read() {
                return bytes.read();
            }

            @Override
            public boolean isFinished() {
                // The stream is finished once every byte has been read.
                return bytes.available() == 0;
            }

            @Override
            public boolean isReady() {
                // The stream reports itself always ready and ignores read listeners, because the
                // whole body is already in memory.
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
            }
        };
        // The handler switches on the method name only and ignores the arguments.
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getMethod":
                            return method;
                        case "getContentType":
                            return contentType;
                        case "getCharacterEncoding":
                            return "UTF-8";
                        case "getInputStream":
                            return input;
                        default:
                            // Any other method returns null. For a method with a primitive return
                            // type, such as getContentLength, the proxy would then throw
                            // NullPointerException, so a wrapper calling one would fail these
                            // tests.
                            return null;
                    }
                });
    }

    /**
     * Builds a response proxy whose output stream adds every written byte to sent, so the test can
     * see whether anything got past the wrapper.
     */
    private static HttpServletResponse response(ByteArrayOutputStream sent) {
        ServletOutputStream output = new ServletOutputStream() {
            @Override
            public void write(int b) {
                sent.write(b);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {
            }
        };
        return (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class},
                (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "getOutputStream":
                            return output;
                        case "getCharacterEncoding":
                            return "UTF-8";
                        case "getHeaderNames":
                            // Both header methods ignore their argument, so getHeaders gives
                            // application/json for any name.
                            return List.of("Content-Type");
                        case "getHeaders":
                            return List.of("application/json");
                        case "isCommitted":
                            // isCommitted and getStatus return primitives, so they need real
                            // values here, since null would make the proxy throw.
                            return false;
                        case "getStatus":
                            return 200;
                        default:
                            return null;
                    }
                });
    }
}
