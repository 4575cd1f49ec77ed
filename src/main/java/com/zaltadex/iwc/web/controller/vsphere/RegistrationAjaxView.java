/*
 * Writes the outcome of a registration AJAX call as plain text, with fields joined by the "|99"
 * separator. An err of exactly "nouser" writes a bare "err". Any other non-empty err writes the
 * error, adding error_desc and stacktrace entries when they are present and non-empty. Without an
 * err it writes a success line carrying msg.
 */
package com.zaltadex.iwc.web.controller.vsphere;

import com.zaltadex.ignite.common.utils.StringUtils;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.View;

/**
 * Provide view to return registration ajax call result.
 *
 * Formats of responses:
 * - success: html|99success|99<msg>
 * - error: err|99<err>[|99error_desc|99<desc>][|99stacktrace|99<stacktrace>]
 * - no user: err
 *
 */

public class RegistrationAjaxView implements View {

    /**
     * Used both as the model key and as the literal label in the output.
     */
    protected static final String STACKTRACE = "stacktrace";

    public String getContentType() {
        return "text/plain";
    }

    @SuppressWarnings("rawtypes")
    public void render(Map map, HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
        PrintWriter writer = response.getWriter();

        String err = (String)map.get("err");
        if (StringUtils.hasText(err)) {
            // Only an exact, case-sensitive "nouser" gives the bare reply.
            if (err.equals("nouser")) {
                writer.print("err");
            } else {
                // For example, err "bad" with error_desc "x" and no stack trace writes
                // "err|99bad|99error_desc|99x".
                String base = "err|99"+err;
                String errorDesc = (String) map.get("error_desc");
                if (errorDesc != null && !errorDesc.isEmpty()) {
                    base += ("|99error_desc|99" + errorDesc);
                }
                String stackTrace = (String) map.get(STACKTRACE);
                if (stackTrace != null && !stackTrace.isEmpty()) {
                    base += ("|99" + STACKTRACE + "|99" + stackTrace);
                }
                writer.print(base);
            }
        } else {
            String msg = (String)map.get("msg");
            // A missing msg still writes the separator, giving "html|99success|99".
            if (msg == null) {
                msg = "";
            }
            String result = "|99"+msg;
            writer.print("html|99success"+result);
        }
    }

}
