/*
 * Converts text in both directions for the "unicodeUtil" view: planText goes through
 * convertToUnicode and unicodeText through convertUnicodeToText. Each original and its result are
 * placed in the model.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

/**
 * This controller facilitates converting strings into unicode or
 * converting unicode into actual text.
 */
public class UnicodeUtilController implements Controller {


    @Override
    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {

        String planText = request.getParameter("planText");
        String unicodeText = request.getParameter("unicodeText");

        Map model = new HashMap();

        // The two parameters are handled on their own, and blank ones are skipped, so a request
        // with neither parameter gets an empty model.
        if (StringUtils.hasText(planText)) {

            String convertedPlanText = StringUtils.convertToUnicode(planText);
            model.put("planText", planText);
            model.put("convertedPlanText", convertedPlanText);
        }

        if (StringUtils.hasText(unicodeText)) {
            String convertedUnicodeText = StringUtils.convertUnicodeToText(unicodeText);
            model.put("unicodeText", unicodeText);
            model.put("convertedUnicodeText", convertedUnicodeText);
        }

        return new ModelAndView("unicodeUtil", "model", model);
    }

}
