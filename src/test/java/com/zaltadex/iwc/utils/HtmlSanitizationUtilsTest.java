/*
 * Checks that sanitizing a help page gives its first h2 heading text as the map key and the rest
 * of the body as the value, with the title left out.
 */
package com.zaltadex.iwc.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class HtmlSanitizationUtilsTest {

    @Test
    void headingAfterTheTitleEndsAtItsOwnClosingTag() {
        String html = "<title>LCK_M_X</title>\n<h2 class=\"CON_H2\">LCK_M_X wait</h2>\n"
                + "<p>Waiting to acquire an exclusive lock.</p>\n<h2 class=\"CON_H2\">Resolution</h2>\n<p>Shorten transactions.</p>";

        // Only the first map entry is read. The heading's text must end at its own closing tag,
        // not at the later one.
        Map.Entry<String, String> sanitized = HtmlSanitizationUtils.sanitize(html, false).entrySet().iterator().next();

        assertEquals("LCK_M_X wait", sanitized.getKey());
        // The newlines between elements become single spaces, and the second heading stays in the
        // value as markup.
        assertEquals("<p>Waiting to acquire an exclusive lock.</p> <h2 class=\"CON_H2\">Resolution</h2> <p>Shorten transactions.</p>",
                sanitized.getValue());
    }
}
