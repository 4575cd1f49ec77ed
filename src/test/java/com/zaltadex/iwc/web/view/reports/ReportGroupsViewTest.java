/*
 * Renders ReportGroupsView for group "weekly" holding one saved report built with null for its
 * first two constructor arguments, and compares the whole output with a fixed string. The expected
 * body starts with the model's f value and holds the group name but not the report name "waits".
 */
package com.zaltadex.iwc.web.view.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zaltadex.iwc.reports.ReportGroup;
import com.zaltadex.iwc.reports.SavedReport;
import com.zaltadex.iwc.reports.dao.ReportRow;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

class ReportGroupsViewTest {

    @Test
    void reportGroupIsRenderedWhenASavedReportHasNoDatabase() throws Exception {
        ReportGroup group = new ReportGroup(null, "7");
        group.setName("weekly");
        ReportRow row = new ReportRow();
        row.setId("5");
        row.setName("waits");
        row.setChartTypeId(2);
        Map<String, Object> model = new HashMap<>();
        model.put("f", "grs");
        model.put("group", group);
        // The row sets id, name and chart type; the two nulls are the case the test name
        // describes.
        model.put("reports", new SavedReport[] { new SavedReport(null, null, row) });
        model.put("manage", new HashMap<>());

        StringWriter body = new StringWriter();
        PrintWriter writer = new PrintWriter(body);
        // The proxy answers getWriter with the one writer over body and gives null for every other
        // method.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> method.getName().equals("getWriter") ? writer : null);

        new ReportGroupsView().render(model, null, response);

        assertEquals("grs|997!99weekly!99|99|99", body.toString());
    }
}
