/*
 * Renders ExcludedSQLsDialogView with one excluded Oracle statement containing a single-quoted
 * literal and checks that the span's title attribute, itself delimited by single quotes, gives
 * back the whole statement once HTML-unescaped. The request is null, and the response only answers
 * getWriter.
 */
package com.zaltadex.iwc.web.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.junit.jupiter.api.Test;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.sqlstatement.SQLProperties;
import com.zaltadex.iwc.sqlstatement.SQLText;

class ExcludedSQLsDialogViewTest {

    @Test
    void sqlTextWithQuotedLiteralStaysWholeInTheTitle() throws Exception {
        String sql = "SELECT * FROM orders WHERE status = 'OPEN'";
        SQLProperties sqlProps = new SQLProperties(1, "123", null, null, null, true, true);
        sqlProps.setSQLText(SQLText.createSQLText("123", sql, 1, DatabaseType.ORACLE, null));
        Map<String, Object> model = new HashMap<>();
        model.put("excludedSQLs", Collections.singletonList(sqlProps));
        model.put("selectedDatabaseId", 1);
        model.put("allDatabases", Collections.singletonMap(1, "DB1"));
        model.put("includeDropdown", false);
        model.put("prefereOracleId", false);
        model.put("canManageExcludedSQLs", true);
        StringWriter out = new StringWriter();
        // Each getWriter call wraps the same StringWriter, and every other response method returns
        // null.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (proxy, m, args) -> "getWriter".equals(m.getName()) ? new PrintWriter(out) : null);

        new ExcludedSQLsDialogView().render(model, null, response);

        String html = out.toString();
        // The title runs from after the first "<span title='" to the next single quote; if the
        // quotes around OPEN were left raw, the substring would end at "status = " and the
        // comparison would fail.
        int start = html.indexOf("<span title='") + "<span title='".length();
        assertEquals(sql, StringEscapeUtils.unescapeHtml(html.substring(start, html.indexOf('\'', start))));
    }
}
