/*
 * Turns SQL text into a list of tokens by repeatedly calling scanToken at the current position, so
 * each token starts where the previous one ended and no character is skipped. scanToken chooses
 * the kind from the first one to three characters, testing them in a fixed order, and uses helper
 * methods to find where the token ends. Helpers stop at the end of the text rather than failing.
 * The key word set and the backslash rule come from the constructor and stay fixed for the
 * scanner. A character that no branch accepts raises a ScannerException carrying its offset.
 */
package com.telletix.dpa.database.postgresql.lexer;

import com.telletix.dpa.database.postgresql.lexer.exception.ScannerException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Splits PostgreSQL text into tokens, whitespace and comments included, so that joining the token
 * texts gives the scanned text back. Unterminated strings, quoted identifiers and comments run to
 * the end of the text, because long statements are scanned in pieces.
 */
public class PostgreSqlScanner {

    /**
     * Characters that can form multi-character operators; PUNCTUATION_CHARS are one-character
     * tokens, and ':' is an operator only as '::'.
     */
    private static final String OPERATOR_CHARS = "+-*/<>=~!@#%^&|`?";
    private static final String PUNCTUATION_CHARS = "()[],;:.";

    private final Set<String> keywords;
    private final boolean standardConformingStrings;

    /**
     * @param keywords                  upper-case key words
     * @param standardConformingStrings false when backslashes escape in plain '...' strings
     */
    public PostgreSqlScanner(final Set<String> keywords, final boolean standardConformingStrings) {
        this.keywords = keywords;
        this.standardConformingStrings = standardConformingStrings;
    }

    public List<Token> scan(final String text) throws ScannerException {
        final List<Token> tokens = new ArrayList<>();
        int position = 0;
        // Every branch of scanToken either consumes at least one character or throws, so position
        // strictly grows and the loop ends.
        while (position < text.length()) {
            final int end = scanToken(text, position, tokens);
            position = end;
        }
        return tokens;
    }

    /**
     * Adds the token starting at the position and returns the position after it.
     */
    private int scanToken(final String text, final int start, final List<Token> tokens) throws ScannerException {
        final char c = text.charAt(start);
        final char next = start + 1 < text.length() ? text.charAt(start + 1) : '\0';
        final int end;
        final TokenType type;
        if (Character.isWhitespace(c)) {
            end = skipWhile(text, start, Character::isWhitespace);
            type = TokenType.WHITESPACE;
        } else if (c == '-' && next == '-') {
            final int lineEnd = text.indexOf('\n', start);
            end = lineEnd < 0 ? text.length() : lineEnd;
            type = TokenType.COMMENT;
        } else if (c == '/' && next == '*') {
            end = endOfBlockComment(text, start);
            type = TokenType.COMMENT;
        } else if (c == '\'') {
            // A plain string lets backslash escape only when standard_conforming_strings is off.
            end = endOfQuoted(text, start, '\'', !standardConformingStrings);
            type = TokenType.STRING;
        } else if ((c == 'E' || c == 'e') && next == '\'') {
            // The scan starts at the quote, but the token text still includes the E, because the
            // substring is taken from start.
            end = endOfQuoted(text, start + 1, '\'', true);
            type = TokenType.STRING;
        } else if ((c == 'B' || c == 'b' || c == 'X' || c == 'x' || c == 'N' || c == 'n') && next == '\'') {
            // These prefixes are tested before identifiers, so x'..' is one string token, not an
            // identifier x, and doubling is its only escape.
            end = endOfQuoted(text, start + 1, '\'', false);
            type = TokenType.STRING;
        } else if ((c == 'U' || c == 'u') && next == '&' && start + 2 < text.length()
                && (text.charAt(start + 2) == '\'' || text.charAt(start + 2) == '"')) {
            // U& followed by a quote opens a string, and U& followed by a double quote opens a
            // quoted identifier; U& followed by anything else falls through to an identifier U and
            // an operator &.
            final char quote = text.charAt(start + 2);
            end = endOfQuoted(text, start + 2, quote, false);
            type = quote == '\'' ? TokenType.STRING : TokenType.QUOTED_IDENTIFIER;
        } else if (c == '"') {
            end = endOfQuoted(text, start, '"', false);
            type = TokenType.QUOTED_IDENTIFIER;
        } else if (c == '$' && Character.isDigit(next)) {
            // A '$' followed by digits is a parameter such as $1; dollarTagEnd would also reject a
            // tag starting with a digit.
            end = skipWhile(text, start + 1, Character::isDigit);
            type = TokenType.PARAMETER;
        } else if (c == '$' && dollarTagEnd(text, start) > 0) {
            // Example: in $fn$ body $fn$ the tag "$fn$" is searched for after the opening, and the
            // token runs through the closing tag.
            end = endOfDollarQuoted(text, start);
            type = TokenType.STRING;
        } else if (Character.isDigit(c) || c == '.' && Character.isDigit(next)) {
            // A leading '.' is allowed, as in .5; endOfNumber then reads the fraction and
            // exponent.
            end = endOfNumber(text, start);
            type = TokenType.NUMBER;
        } else if (isIdentifierStart(c)) {
            end = skipWhile(text, start, PostgreSqlScanner::isIdentifierPart);
            final String word = text.substring(start, end);
            // Case is ignored only for the lookup, and the token keeps the text as written; the
            // early return skips the common add below.
            tokens.add(new Token(keywords.contains(word.toUpperCase(Locale.ROOT)) ? TokenType.KEYWORD : TokenType.IDENTIFIER, word));
            return end;
        } else if (c == ':' && next == ':') {
            // This is tested before punctuation, so '::' becomes one operator rather than two ':'
            // tokens.
            end = start + 2;
            type = TokenType.OPERATOR;
        } else if (PUNCTUATION_CHARS.indexOf(c) >= 0) {
            end = start + 1;
            type = TokenType.PUNCTUATION;
        } else if (OPERATOR_CHARS.indexOf(c) >= 0) {
            end = endOfOperator(text, start);
            type = TokenType.OPERATOR;
        } else {
            throw new ScannerException("Unexpected character '" + c + "'", start);
        }
        tokens.add(new Token(type, text.substring(start, end)));
        return end;
    }

    private interface CharPredicate {
        boolean test(char c);
    }

    private static int skipWhile(final String text, final int start, final CharPredicate predicate) {
        int position = start;
        while (position < text.length() && predicate.test(text.charAt(position))) {
            position++;
        }
        return position;
    }

    private static boolean isIdentifierStart(final char c) {
        // Any char above 127 counts, so non-ASCII words scan as identifiers instead of throwing.
        return Character.isLetter(c) || c == '_' || c > 127;
    }

    private static boolean isIdentifierPart(final char c) {
        // '$' may follow the first character, so a$1 is one identifier, while $1 alone is a
        // parameter.
        return isIdentifierStart(c) || Character.isDigit(c) || c == '$';
    }

    /**
     * Block comments nest.
     */
    private static int endOfBlockComment(final String text, final int start) {
        int depth = 0;
        int position = start;
        while (position < text.length()) {
            if (text.startsWith("/*", position)) {
                depth++;
                position += 2;
            } else if (text.startsWith("*/", position)) {
                depth--;
                position += 2;
                if (depth == 0) {
                    return position;
                }
            } else {
                position++;
            }
        }
        return text.length();
    }

    /**
     * The quote is escaped by doubling it, and by a backslash when backslashes escape.
     */
    private static int endOfQuoted(final String text, final int quoteStart, final char quote, final boolean backslashEscapes) {
        int position = quoteStart + 1;
        while (position < text.length()) {
            final char c = text.charAt(position);
            if (backslashEscapes && c == '\\') {
                // Jumps over the escaped character, so \' does not close the string; if this
                // passes the end, the loop exits and text.length() is returned.
                position += 2;
            } else if (c == quote) {
                // A doubled quote belongs to the string: 'it''s' is a single token.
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

    /**
     * The position after the opening tag ($$ or $tag$), or -1 when there is none here.
     */
    private static int dollarTagEnd(final String text, final int start) {
        int position = start + 1;
        while (position < text.length()) {
            final char c = text.charAt(position);
            if (c == '$') {
                return position + 1;
            }
            // Tag characters are letters, digits and '_', and the first may not be a digit; '$$'
            // gives start+2 and '$a$' gives start+3.
            if (!(Character.isLetterOrDigit(c) || c == '_') || position == start + 1 && Character.isDigit(c)) {
                return -1;
            }
            position++;
        }
        return -1;
    }

    private static int endOfDollarQuoted(final String text, final int start) {
        final int tagEnd = dollarTagEnd(text, start);
        final String tag = text.substring(start, tagEnd);
        // The closing tag must match the opening one exactly, case included.
        final int close = text.indexOf(tag, tagEnd);
        return close < 0 ? text.length() : close + tag.length();
    }

    private static int endOfNumber(final String text, final int start) {
        int position = skipWhile(text, start, Character::isDigit);
        // A second '.' keeps the dot out: in 1..2 the number ends after 1.
        if (position < text.length() && text.charAt(position) == '.'
                && !(position + 1 < text.length() && text.charAt(position + 1) == '.')) {
            position = skipWhile(text, position + 1, Character::isDigit);
        }
        if (position < text.length() && (text.charAt(position) == 'e' || text.charAt(position) == 'E')) {
            int exponent = position + 1;
            if (exponent < text.length() && (text.charAt(exponent) == '+' || text.charAt(exponent) == '-')) {
                exponent++;
            }
            // The exponent joins only when digits follow, so in 1e+ the number is 1 and 'e' starts
            // an identifier.
            if (exponent < text.length() && Character.isDigit(text.charAt(exponent))) {
                position = skipWhile(text, exponent, Character::isDigit);
            }
        }
        return position;
    }

    /**
     * An operator ends where a comment starts.
     */
    private static int endOfOperator(final String text, final int start) {
        int position = start + 1;
        while (position < text.length() && OPERATOR_CHARS.indexOf(text.charAt(position)) >= 0
                && !text.startsWith("--", position) && !text.startsWith("/*", position)) {
            position++;
        }
        // Example: =- is cut back to '=', leaving a separate '-' for the sign, while @- keeps its
        // '-' because '@' is special; at least one character always remains.
        if (!hasSpecialOperatorChar(text, start, position)) {
            while (position > start + 1 && (text.charAt(position - 1) == '+' || text.charAt(position - 1) == '-')) {
                position--;
            }
        }
        return position;
    }

    /**
     * Only operators holding one of these characters may end in + or -.
     */
    private static boolean hasSpecialOperatorChar(final String text, final int start, final int end) {
        for (int i = start; i < end; i++) {
            if ("~!@#%^&|`?".indexOf(text.charAt(i)) >= 0) {
                return true;
            }
        }
        return false;
    }
}
