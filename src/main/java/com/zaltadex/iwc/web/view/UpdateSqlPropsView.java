/*
 * Spring MVC view that answers a SQL properties update in plain text. A non-empty err gives
 * "err|99" plus the message and a warning in the log. Otherwise the body is the sqlName value
 * alone.
 */
package com.zaltadex.iwc.web.view;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.View;

public class UpdateSqlPropsView implements View {

    /**
     * The logger is created per instance and named after getClass(), so a subclass logs under its
     * own class name.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

	@Override
    public String getContentType() {
        return "text/plain";
    }
    
    @Override
    public void render(Map<String, ?> model, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();

        String err = (String) model.get("err");
        
        if (err != null && !err.isEmpty()) {
            String msg = "err|99" + err;
            logger.warn("Unable to update the sql properties: {}", msg);
            out.print(msg);
        } else {
            // When sqlName is null, PrintWriter.print writes the text "null".
            out.print((String)model.get("sqlName"));
        }
        
    }
}
