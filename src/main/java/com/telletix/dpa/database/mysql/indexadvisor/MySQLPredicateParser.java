/*
 * Scans a plan condition left to right in one pass, with one position index that each branch moves
 * past a whole token. Quoted strings are skipped by skipString, numbers as runs of letters, digits
 * and dots, and other characters one at a time. Names, bare or in backticks, are read as
 * dot-separated parts, and only the last part is kept. A name is dropped when an opening
 * parenthesis follows it or when it is a single unquoted word in NON_COLUMN_WORDS. A LinkedHashSet
 * drops repeats while keeping the order in which names are first seen.
 */
package com.telletix.dpa.database.mysql.indexadvisor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Reads the columns a MySQL plan condition (the attached condition of a plan step) compares.
 */
public final class MySQLPredicateParser {

    /**
     * Words of conditions that are not column names.
     */
    private static final Set<String> NON_COLUMN_WORDS = Set.of(
            "AND", "OR", "NOT", "XOR", "IS", "NULL", "TRUE", "FALSE", "UNKNOWN", "IN", "LIKE", "BETWEEN", "REGEXP", "RLIKE",
            "ESCAPE", "EXISTS", "CASE", "WHEN", "THEN", "ELSE", "END", "BINARY", "COLLATE", "INTERVAL", "DIV", "MOD",
            "SELECT", "FROM", "WHERE", "AS", "ANY", "ALL", "SOME", "SOUNDS", "DAY", "HOUR", "MINUTE", "SECOND", "MONTH",
            "YEAR", "WEEK", "QUARTER", "MICROSECOND");

    /**
     * The class holds only static helpers and is never instantiated.
     */
    private MySQLPredicateParser() {
    }

    /**
     * The column names the condition refers to, without qualifiers and quotes, in order of first
     * appearance: "((`shop`.`orders`.`customer_id` = 42) and (`shop`.`orders`.`status` <> 'x'))"
     * gives [customer_id, status]. Literals, function names and key words are skipped. Null or
     * blank conditions give an empty list.
     */
    public static List<String> getPredicateColumns(final String predicate) {
        final Set<String> columns = new LinkedHashSet<>();
        if (predicate == null || predicate.isBlank()) {
            // Even for an empty result a new mutable list is returned.
            return new ArrayList<>(columns);
        }
        int position = 0;
        final int length = predicate.length();
        while (position < length) {
            final char c = predicate.charAt(position);
            // Skipping literals whole keeps words inside them from being taken as names, so "(x =
            // 'open status')" gives only [x].
            if (c == '\'' || c == '"') {
                position = skipString(predicate, position, c);
            } else if (c == '`' || isIdentifierStart(c)) {
                // A qualified name: parts separated by dots; the last part is the column.
                final List<String> parts = new ArrayList<>();
                // Set when any part is backticked, so "`year`" is kept as a column while a bare
                // "year" is dropped as a key word.
                boolean quoted = false;
                while (position < length) {
                    final char partStart = predicate.charAt(position);
                    if (partStart == '`') {
                        final int end = predicate.indexOf('`', position + 1);
                        // An unclosed backtick makes the rest of the text the part, and Math.min
                        // keeps position at length instead of one past it.
                        final int partEnd = end < 0 ? length : end;
                        parts.add(predicate.substring(position + 1, partEnd));
                        quoted = true;
                        position = Math.min(partEnd + 1, length);
                    } else if (isIdentifierStart(partStart)) {
                        final int start = position;
                        while (position < length && isIdentifierPart(predicate.charAt(position))) {
                            position++;
                        }
                        parts.add(predicate.substring(start, position));
                    } else {
                        break;
                    }
                    // The name goes on only when a dot is followed at once by another name part;
                    // "t." at the end, or "t.5", ends the name and leaves the dot to the outer
                    // loop.
                    if (position < length && predicate.charAt(position) == '.'
                            && position + 1 < length && (predicate.charAt(position + 1) == '`' || isIdentifierStart(predicate.charAt(position + 1)))) {
                        position++;
                    } else {
                        break;
                    }
                }
                // The list is never empty here, because the outer branch was entered on a backtick
                // or a name start, so the first inner pass adds a part before any break.
                final String column = parts.get(parts.size() - 1);
                // Blanks may sit between a name and its parenthesis, so "count (x)" skips count;
                // at the end of the text '\0' comes back, which is not '('.
                final boolean functionCall = nextNonBlank(predicate, position) == '(';
                final boolean keyword = !quoted && parts.size() == 1 && NON_COLUMN_WORDS.contains(column.toUpperCase(Locale.ROOT));
                // An empty backtick pair "``" gives an empty part, which is not a column.
                if (!functionCall && !keyword && !column.isEmpty()) {
                    columns.add(column);
                }
            } else if (Character.isDigit(c)) {
                // A number such as 1e5 or 3.14 is consumed whole, so its letters are not read as a
                // name.
                while (position < length && (Character.isLetterOrDigit(predicate.charAt(position)) || predicate.charAt(position) == '.')) {
                    position++;
                }
            } else {
                position++;
            }
        }
        return new ArrayList<>(columns);
    }

    /**
     * Returns the index just past the closing quote, or the text length if the string is never
     * closed. For "'it''s' x" the doubled quote at 3 jumps to 5, and the quote at 6 returns 7.
     */
    private static int skipString(final String text, final int start, final char quote) {
        int position = start + 1;
        while (position < text.length()) {
            final char c = text.charAt(position);
            if (c == '\\') {
                // A backslash skips the escaped character, which may take position past the end;
                // the loop then stops and the length is returned.
                position += 2;
            } else if (c == quote) {
                if (position + 1 < text.length() && text.charAt(position + 1) == quote) {
                    position += 2;
                } else {
                    return position + 1;
                }
            } else {
                position++;
            }
        }
        return text.length();
    }

    private static char nextNonBlank(final String text, final int from) {
        int position = from;
        while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
            position++;
        }
        // '\0' at the end of the text never equals '(', so a name at the very end counts as a
        // column.
        return position < text.length() ? text.charAt(position) : '\0';
    }

    private static boolean isIdentifierStart(final char c) {
        return Character.isLetter(c) || c == '_' || c == '$';
    }

    /**
     * Digits count only after the first character, which is why a token starting with a digit goes
     * to the number branch.
     */
    private static boolean isIdentifierPart(final char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }
}
