package com.telletix.dpa.findsql.utils;

import com.telletix.dpa.findsql.domain.FindSqlSearchMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.queryparser.classic.QueryParser;

/**
 * Find SQL utility class for common methods
 */
public final class FindSqlUtils {
    /**
     * Splits on each single whitespace character, so consecutive spaces yield empty terms.
     */
    private static final Pattern SPLIT_STRING_PATTERN = Pattern.compile("\\s");
    private static final Pattern QUOTED_TEXT_MATCH = Pattern.compile("\"(.*)\"");

    private FindSqlUtils() { }

    /**
     * Simple search will support terms or multiple terms with quoted phrases.
     * Other search modes return the input unchanged.
     *
     * @param input search input
     * @param mode search mode
     * @return wrapped or original input
     */
    public static String processInputText(String input, FindSqlSearchMode mode) {
        // Only non-blank input in SIMPLE mode is rewritten; everything else, including null, is
        // returned unchanged.
        if (StringUtils.isNotBlank(input) && mode == FindSqlSearchMode.SIMPLE) {
            List<String> exploded = new ArrayList<>();
            int firstQuote = input.indexOf('"');
            int lastQuote = input.lastIndexOf('"');

            // Equal indexes mean no quote (both -1) or exactly one quote, which is then treated as
            // ordinary text.
            if (firstQuote != lastQuote) {
                // Everything between the first and the last quote is added as a single phrase.
                if (firstQuote > 0) {
                    exploded.addAll(Arrays.asList(SPLIT_STRING_PATTERN.split(input.substring(0, firstQuote).trim())));
                }
                // For input a "b c" d, this produces a, "b c" and d. Any quotes inside the
                // outermost pair stay in the phrase.
                exploded.add("\"" + input.substring(firstQuote + 1, lastQuote) + "\"");
                if (lastQuote < input.length() - 1) {
                    exploded.addAll(Arrays.asList(SPLIT_STRING_PATTERN.split(input.substring(lastQuote + 1).trim())));
                }
            } else {
                // A single quote is escaped with a backslash so it does not open a phrase.
                String cleanedInput = input.replaceAll("\"", "\\\\\"");
                exploded = Arrays.asList(SPLIT_STRING_PATTERN.split(cleanedInput));
            }
            // Every part is wrapped in double quotes, so each term is searched literally and
            // joined with spaces.
            return exploded.stream()
                    .map(FindSqlUtils::processText)
                    .collect(Collectors.joining(" "));
        }
        return input;
    }

    /**
     * Extract trimmed sql text from original input
     * @param sqlText sql text
     * @param statementStart start index
     * @param statementEnd end index
     * @return trimmed sql text if valid or entire input if not valid
     */
    public static String getTrimmedSqlText(StringBuilder sqlText, Integer statementStart, Integer statementEnd) {
        // statementEnd is inclusive, so it must be below the length; start 0, end 5 on a
        // 10-character text returns characters 0 to 5.
        if (statementStart != null && statementEnd != null
                && statementStart > -1 && statementStart < statementEnd
                && statementEnd + 1 <= sqlText.length()) {
            return sqlText.substring(statementStart, statementEnd + 1);
        }
        return sqlText.toString();
    }

    private static String processText(String text) {
        return text.startsWith("\"") ? processPhrase(text) : processTerm(text);
    }

    /**
     * Only the phrase content is escaped with the query parser rules; the surrounding quotes are
     * kept as phrase delimiters.
     */
    private static String processPhrase(String phrase) {
        Matcher m = QUOTED_TEXT_MATCH.matcher(phrase);
        if (m.matches()) {
            return "\"" + QueryParser.escape(m.group(1)) + "\"";
        }
        return phrase;
    }

    /**
     * Terms are quoted, and each backslash is escaped unless it escapes a lone quote (see
     * processInputText), so the query parser searches the term as typed.
     */
    private static String processTerm(String term) {
        return "\"" + term.replaceAll("\\\\(?!\")", "\\\\\\\\") + "\"";
    }
}
