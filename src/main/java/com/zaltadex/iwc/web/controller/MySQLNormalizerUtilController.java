/*
 * Normalizes MySQL text posted in sqlText with MySqlQueryFingerprinter and shows the original
 * text, the normalized text and any normalizer errors in the "mysqlNormalizerUtil" view. Each
 * error is handed to SQLFingerprintErrorService before the results are stored. When no text is
 * given, the view gets an empty model. Because the class implements Controller directly, no user,
 * admin or method check is made here.
 */
package com.zaltadex.iwc.web.controller;

import com.zaltadex.idc.database.service.digest.SQLFingerprintErrorService;
import com.zaltadex.idc.util.sqlfingerprinter.MySqlQueryFingerprinter;
import com.zaltadex.idc.util.sqlfingerprinter.QueryFingerprinterError;
import com.zaltadex.idc.util.sqlfingerprinter.QueryFingerprinterResult;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;

public class MySQLNormalizerUtilController implements Controller {

    private SQLFingerprintErrorService sqlFingerprintErrorService;

    public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map map = new HashMap();
        String sqlText = request.getParameter("sqlText");
        if (StringUtils.hasText(sqlText)) {
            // A new fingerprinter is created for each request, so no state carries over between
            // calls.
            QueryFingerprinterResult resp = new  MySqlQueryFingerprinter(0).normalize(sqlText);
            logFingerprinterErrors(resp.getErrorList());
            String result = resp.getNormalizedQuery();
            map.put("sqlText", sqlText);
            map.put("normalizedSqlText", result);
            map.put("sqlNormalizerErrors", resp.getErrorList());
        }
        return new ModelAndView("mysqlNormalizerUtil", "model", map);
    }

    private void logFingerprinterErrors(List<QueryFingerprinterError> errorList) {
        // Errors are recorded even when a normalized query is still produced; the service must be
        // injected first, or this loop throws on the first error.
        for(QueryFingerprinterError e: errorList) {
            sqlFingerprintErrorService.addError(e);
        }
    }

    public void setSqlFingerprintErrorService(SQLFingerprintErrorService sqlFingerprintErrorService) {;
        this.sqlFingerprintErrorService = sqlFingerprintErrorService;
    }
}
