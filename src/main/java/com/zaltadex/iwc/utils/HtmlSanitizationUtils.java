/*
 * Cleans help-page HTML for wait types and extracts its title. sanitize runs the steps in order:
 * flatten line endings, drop extra breaks and a wrapping div, pick the title, strip the title and
 * heading, and optionally swap legacy class attributes for a default list class. The result is a
 * one-entry map from the title to the cleaned HTML; escapeHtmlTags is a separate entity escape.
 */
package com.zaltadex.iwc.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HtmlSanitizationUtils {
	private static final Pattern LINE_ENDING = Pattern.compile("\r\n?|\n");
	private static final Pattern CSS_CLASS = Pattern.compile(" class=[\"'].*?[\"']");
	private static final Pattern UNORDERED_LIST = Pattern.compile("<ul", Pattern.LITERAL);

	private static final Pattern BREAK_BETWEEN_PARAGRAPH_AND_HEADING = Pattern.compile("</p>\\s*<br>\\s*<h");
	private static final Pattern DESCRIPTION_WRAPPED_IN_DIV = Pattern.compile("(.*</title>)\\s*<div>(.*)</div>");

	private static final Pattern WAIT_TYPE_TITLE_PATTERN = Pattern.compile("^<title>(.*)\\s*</title>.*?");
	private static final Pattern WAIT_TYPE_HEADING_PATTERN = Pattern.compile(".*[^a-zA-Z-0-9\\s]/title>\\s*<h2 class=[\"']CON_H2[\"']>\\s*(.*?)\\s*</h2>.*?");

	private HtmlSanitizationUtils() {
	}

	/**
	 * Sanitize the raw html removing wait type title and heading, and line
	 * endings; optionally removes legacy styles.
	 * 
	 * @return {@link Map} with wait type title and sanitized html.
	 */
	public static Map<String, String> sanitize(String rawHtml, boolean removeLegacyTags) {
		Map<String, String> result = new HashMap<>();

		// Line endings become spaces first because the patterns use '.' without DOTALL, so
		// matches() could not otherwise span a multi-line page.
		final String htmlString = removeLineEndings(rawHtml);

		final String withReducedVerticalSpace = decreaseVerticalSpacing(htmlString);

		final String waitTypeTitle = getWaitTypeTitle(withReducedVerticalSpace);
		String cleanHtml = removeWaitTypeTitleAndHeading(withReducedVerticalSpace);
		if (removeLegacyTags) {
			cleanHtml = removeLegacyStyles(cleanHtml);
		}

		// When neither title pattern matches, the key is the whole processed HTML and the value is
		// the same string.
		result.put(waitTypeTitle, cleanHtml);
		return result;
	}

	private static String removeLineEndings(String rawHtml) {
		return LINE_ENDING.matcher(rawHtml)
				.replaceAll(" ")
				.trim();
	}

	private static String decreaseVerticalSpacing(String rawHtml) {
		String verticalSpaceReduced = BREAK_BETWEEN_PARAGRAPH_AND_HEADING.matcher(rawHtml).replaceAll("</p><h");
		Matcher descrInDiv = DESCRIPTION_WRAPPED_IN_DIV.matcher(verticalSpaceReduced);
		if (descrInDiv.matches()) {
			// Applies only when the whole string is a title followed by a div: the div tags are
			// dropped and the text after the title is kept.
			verticalSpaceReduced = descrInDiv.group(1) + descrInDiv.group(2);
		}
		verticalSpaceReduced = verticalSpaceReduced.trim();
		// Removes trailing <br> tags one at a time; 4 is the length of "<br>".
		while (verticalSpaceReduced.endsWith("<br>")) {
			verticalSpaceReduced = verticalSpaceReduced.substring(0, verticalSpaceReduced.length() - 4).trim();
		}
		return verticalSpaceReduced;
	}

	private static String getWaitTypeTitle(String htmlString) {
		Matcher waitTypeTitleMatcher = WAIT_TYPE_TITLE_PATTERN.matcher(htmlString);
		Matcher waitTypeTitleHeading = WAIT_TYPE_HEADING_PATTERN.matcher(htmlString);
		// The h2 heading takes precedence over the title: for <title>Foo</title><h2
		// class='CON_H2'>Bar</h2><p>x</p> the key is Bar.
		if (waitTypeTitleHeading.matches()) {
			return waitTypeTitleHeading.group(1);
		} else if (waitTypeTitleMatcher.matches()) {
			return waitTypeTitleMatcher.group(1);
		} else {
			return htmlString;
		}
	}

	private static String removeWaitTypeTitleAndHeading(String htmlString) {
		Matcher waitTypeTitleHeading = WAIT_TYPE_HEADING_PATTERN.matcher(htmlString);
		Matcher waitTypeTitle = WAIT_TYPE_TITLE_PATTERN.matcher(htmlString);
		if (waitTypeTitleHeading.matches()) {
			waitTypeTitle.replaceFirst("").trim();
			// Both patterns match from the start of the document, so replaceFirst removes
			// everything through the heading; the example above leaves <p>x</p>.
			return waitTypeTitleHeading.replaceFirst("").trim();
		} else if (waitTypeTitle.matches()) {
			return waitTypeTitle.replaceFirst("").trim();
		} else {
			return htmlString;
		}
	}

	private static String removeLegacyStyles(String rawHtml) {
		// the replacement text is quoted so that it is inserted literally
		String result = CSS_CLASS.matcher(rawHtml).replaceAll("");
		// Classes are stripped before the new default-list class is added, so the added class
		// survives.
		result = UNORDERED_LIST.matcher(result).replaceAll(Matcher.quoteReplacement("<ul class=\"default-list\""));
		return result;
	}

	public static String escapeHtmlTags(String rawString) {
		String escapedString = rawString;
		if (escapedString != null) {
			// & is escaped first so the &lt; and &gt; produced next are not escaped again; null
			// passes through unchanged.
			escapedString = escapedString.replace("&", "&amp;");
			escapedString = escapedString.replace("<", "&lt;");
			escapedString = escapedString.replace(">", "&gt;");
		}
		return escapedString;
	}

}
