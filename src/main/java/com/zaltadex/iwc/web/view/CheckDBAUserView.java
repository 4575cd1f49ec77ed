/*
 * Writes the plain-text UTF-8 answer to a DBA-credential check as fields separated by "|99", with
 * a leading "err" or "html" tag that tells the client which case it received.
 */
package com.zaltadex.iwc.web.view;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.View;

@SuppressWarnings("Duplicates")
public class CheckDBAUserView implements View {
    private static final Logger LOGGER = LoggerFactory.getLogger(CheckDBAUserView.class);

    @Override
    public String getContentType() {
        return "text/plain"; //$NON-NLS-1$
    }

    @Override
    public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        response.setContentType(getContentType());
        response.setCharacterEncoding("UTF-8"); //$NON-NLS-1$
        PrintWriter out = response.getWriter();

        String errorDesc = (String) model.get("error_desc"); //$NON-NLS-1$
        String err = (String) model.get("err"); //$NON-NLS-1$

        // error_desc takes precedence: if it is non-empty, the four-field error is written even
        // when err or isDBAUser is also set, and a null title or second description prints as the
        // text "null".
        if (errorDesc != null && !errorDesc.isEmpty()) {
            String errorTitle = (String) model.get("error_title"); //$NON-NLS-1$
            String errorDesc2 = (String) model.get("error_desc2"); //$NON-NLS-1$
            out.print("err|99" + errorTitle + "|99" + errorDesc + "|99" + errorDesc2); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        } else if (err != null && !err.isEmpty()) {
            String errorDescription = "err|99" + err; //$NON-NLS-1$
            LOGGER.error("Unable to check the DBA user's credentials: {}", errorDescription); //$NON-NLS-1$
            out.print(errorDescription);
        } else {
            String isDBAUser = (String) model.get("isDBAUser"); //$NON-NLS-1$
            // isDBAUser is written verbatim after html|99, and a missing value is reported as an
            // error, not as an empty success.
            if (isDBAUser != null) {
                out.print("html|99" + isDBAUser); //$NON-NLS-1$
            } else {
                String errorDescription = "err|99The result was null."; //$NON-NLS-1$
                LOGGER.error("Unable to check the DBA user's credentials: {}", errorDescription); //$NON-NLS-1$
                out.print(errorDescription);
            }
        }
    }
}
