/*
 * Spring MVC view that answers an excluded-SQL update in plain text. When the model has a
 * non-empty err, it logs a warning and writes "err|99" plus the message. Otherwise it writes only
 * the db_id value.
 */
package com.zaltadex.iwc.web.view;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.View;

public class UpdateExcludedSQLsView implements View {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateExcludedSQLsView.class);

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
            LOGGER.warn("Unable to update the sql properties: {}", msg);
            out.print(msg);
            return;
        } else { 
            // On success db_id must be present in the model, because toString() is called on it
            // directly. Any object type is accepted.
            out.write(model.get("db_id").toString());
            out.flush();
        }
        
    }
}
