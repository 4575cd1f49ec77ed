package com.zaltadex.iwc.alerts.template.email;

import com.zaltadex.ignite.common.utils.StringUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

/**
 * Helpers that turn alert message text into markup for an HTML email body, and back again.
 */
public final class AlertEmailTemplateUtils {
    private static final String NEW_LINE = "\n";
    private static final String HTML_NEW_LINE = "<br>";
    private static final String TABULATOR = "&emsp;&emsp;&emsp;";

    private static final String SEPARATOR = "----------------------------------------------";
    private static final String UNRESOLVED_VARIABLES_TEXT = ". Please contact your DPA administrator to fix this issue.";

    private static final Pattern NEW_LINE_PATTERN = Pattern.compile("\\R"); // Support multiple various new lines symbols don't confuse order of extraction with "\n|\r\n|\r"
    private static final Pattern TAB_PATTERN = Pattern.compile("\t");
    private static final Pattern HTML_NEW_LINE_PATTERN = Pattern.compile("</?br\\s*/*>");

    public static final String[] SUPPORTED_TAGS = {"i", "b", "br"}; // The tags, supported mail devices to format output, are i(italic), b(bold) and br(breakpoint)

    private AlertEmailTemplateUtils() {
    }

    /**
     * Checks the possibility to safely use the given HTML string as a part of the HTML email body.
     *
     * @param html the HTML string
     * @return whether it could be used safely
     */
    public static boolean isHtmlValid(final String html) {
        // A null or empty string counts as valid, since it adds nothing to the body.
        if (!StringUtils.isEmpty(html)) {
            // Only the i, b and br tags pass; any other tag or attribute makes the text invalid.
            return Jsoup.isValid(html, new Safelist().addTags(SUPPORTED_TAGS));
        }
        return true;
    }

    /**
     * Try to fix some text formatting to let it be used as part of HTML code.<br/>
     * Processes: tabulators and line breaks.
     *
     * @param text the text of the message
     * @return the modified text
     */
    public static String replaceSpecialCharacters(final String text) {
        if (text != null) {
            // Line breaks are replaced before tabs are; "\R" counts "\r\n" as one break, so it
            // becomes a single <br>, not two.
            final String textWithReplacedNewLines = NEW_LINE_PATTERN.matcher(text).replaceAll(HTML_NEW_LINE);
            // Each tab becomes three em space entities, so a tab keeps a visible width in HTML.
            return TAB_PATTERN.matcher(textWithReplacedNewLines).replaceAll(TABULATOR);
        }
        return text;
    }

    /**
     * Turns <br>, </br>, <br/> and <br /> back into "\n"; null is returned unchanged.
     */
    public static String replaceHtmlLineBreaks(final String text) {
        if (text != null) {
            return HTML_NEW_LINE_PATTERN.matcher(text).replaceAll(NEW_LINE);
        }
        return text;
    }

    /**
     * Appends the unresolved variables warning message to the given text.
     *
     * @param text               the text
     * @param useHtml            if the text modifications should be HTML or Plain Text
     * @param unresolvedVariable the unresolved variables list
     * @return the modified text
     */
    public static String appendUnresolvedVariables(final String text, final boolean useHtml, final List<String> unresolvedVariable) {
        // A null text stays null, with no warning added; a null list throws once the text is not
        // null.
        if (text != null) {
            return text +
                    (useHtml ? HTML_NEW_LINE : NEW_LINE) +
                    SEPARATOR + (useHtml ? HTML_NEW_LINE : NEW_LINE) +
                    "There are variables and expressions, which could not be calculated: " + String.join(", ", new LinkedHashSet<>(unresolvedVariable)) +
                    UNRESOLVED_VARIABLES_TEXT;
        }
        return text;
    }
}
