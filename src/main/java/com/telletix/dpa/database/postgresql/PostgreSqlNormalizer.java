package com.telletix.dpa.database.postgresql;

import com.telletix.dpa.database.postgresql.lexer.PostgreSqlScanner;
import com.telletix.dpa.database.postgresql.lexer.Token;
import com.telletix.dpa.database.postgresql.lexer.TokenType;
import com.telletix.dpa.database.postgresql.lexer.exception.ScannerException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Normalizes PostgreSQL statement text so that statements differing only in literal values, case
 * and layout get the same text: parse splits the text into tokens, normalize replaces literals and
 * parameters ($n, as pg_stat_statements shows literals) by "?" (a list of them by "?+", a signed
 * one by one "?"), puts key words in upper case and
 * unquoted identifiers in lower case, and render joins the tokens into the text for the SQL hash
 * (comments and a final ";" dropped, single spaces) and a text for users (the written layout,
 * literals replaced).
 */
public class PostgreSqlNormalizer {

    /**
     * Server version (as 90100 for 9.1.0) from which standard_conforming_strings is on by default,
     * so backslashes no longer escape in plain string literals.
     */
    private static final int STANDARD_CONFORMING_STRINGS_VERSION = 90100;

    /**
     * Every single literal or parameter becomes this text, and foldLiteralList finds the ones to
     * fold by it.
     */
    static final String LITERAL = "?";
    /**
     * Stands for two or more literals in parentheses, so "IN (1, 2)" and "IN (1, 2, 3)" get the
     * same text.
     */
    static final String LITERAL_LIST = "?+";

    /**
     * Upper-case key words. The scanner upper-cases each word to look it up, and any word not
     * listed here becomes an identifier.
     */
    private static final Set<String> KEYWORDS = Set.of(
            "ALL", "ANALYSE", "ANALYZE", "AND", "ANY", "ARRAY", "AS", "ASC", "ASYMMETRIC", "BETWEEN", "BOTH", "BY",
            "CASE", "CAST", "CHECK", "COLLATE", "COLUMN", "CONFLICT", "CONSTRAINT", "CREATE", "CROSS",
            "CURRENT_CATALOG", "CURRENT_DATE", "CURRENT_ROLE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "CURRENT_USER",
            "DEFAULT", "DEFERRABLE", "DELETE", "DESC", "DISTINCT", "DO", "ELSE", "END", "EXCEPT", "EXISTS", "FALSE",
            "FETCH", "FIRST", "FOR", "FOREIGN", "FROM", "FULL", "GRANT", "GROUP", "HAVING", "ILIKE", "IN", "INITIALLY",
            "INNER", "INSERT", "INTERSECT", "INTERVAL", "INTO", "IS", "ISNULL", "JOIN", "LAST", "LATERAL", "LEADING",
            "LEFT", "LIKE", "LIMIT", "LOCALTIME", "LOCALTIMESTAMP", "NATURAL", "NOT", "NOTHING", "NOTNULL", "NULL",
            "NULLS", "OFFSET", "ON", "ONLY", "OR", "ORDER", "OUTER", "OVER", "PARTITION", "PLACING", "PRIMARY",
            "REFERENCES", "RETURNING", "RIGHT", "ROWS", "SELECT", "SESSION_USER", "SET", "SIMILAR", "SOME",
            "SYMMETRIC", "TABLE", "THEN", "TO", "TRAILING", "TRUE", "UNION", "UNIQUE", "UPDATE", "USER", "USING",
            "VALUES", "VARIADIC", "VERBOSE", "WHEN", "WHERE", "WINDOW", "WITH");

    /**
     * Key words that can end an operand, so a '+' or '-' after them is a binary operator.
     */
    private static final Set<String> OPERAND_KEYWORDS = Set.of(
            "CURRENT_CATALOG", "CURRENT_DATE", "CURRENT_ROLE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "CURRENT_USER",
            "END", "FALSE", "LOCALTIME", "LOCALTIMESTAMP", "NULL", "SESSION_USER", "TRUE", "USER");

    private final PostgreSqlScanner scanner;

    /**
     * @param databaseVersion the server version as an integer, 90100 for 9.1.0; 0 when unknown,
     *                        which is read as a current server
     */
    public PostgreSqlNormalizer(final int databaseVersion) {
        // 0 counts as a current server. 90024 (9.0.24) gives false, so a backslash escapes inside
        // '...'.
        final boolean standardConformingStrings = databaseVersion == 0 || databaseVersion >= STANDARD_CONFORMING_STRINGS_VERSION;
        this.scanner = new PostgreSqlScanner(KEYWORDS, standardConformingStrings);
    }

    /**
     * The tokens of the text, whitespace and comments included.
     */
    public List<Token> parse(final String sqlText) throws ScannerException {
        return scanner.scan(sqlText);
    }

    /**
     * Returns a new list. Literals become placeholders. Key words and unquoted identifiers keep
     * their written text and get a changed normalized text. Quoted identifiers, whitespace,
     * comments and all other tokens pass through unchanged.
     */
    public List<Token> normalize(final List<Token> tokens) {
        final List<Token> normalized = new ArrayList<>(tokens.size());
        for (int i = 0; i < tokens.size(); i++) {
            final Token token = tokens.get(i);
            switch (token.getType()) {
                case STRING:
                case NUMBER:
                case PARAMETER:
                    // Must run before the placeholder is added, because it looks for a sign in the
                    // last significant token already in the list.
                    removeSign(normalized);
                    normalized.add(new Token(TokenType.PLACEHOLDER, LITERAL));
                    break;
                case KEYWORD:
                    normalized.add(new Token(TokenType.KEYWORD, token.getText(), token.getText().toUpperCase(Locale.ROOT)));
                    break;
                case IDENTIFIER:
                    normalized.add(new Token(TokenType.IDENTIFIER, token.getText(), token.getText().toLowerCase(Locale.ROOT)));
                    break;
                case PUNCTUATION:
                    if (token.getText().equals(")")) {
                        // Runs before the ")" is added, so the backward scan starts at the list's
                        // last token and stops at its "(".
                        foldLiteralList(normalized);
                    }
                    normalized.add(token);
                    break;
                default:
                    normalized.add(token);
            }
        }
        return normalized;
    }

    /**
     * A '+' or '-' right before a literal is its sign when the token before it cannot end an
     * operand ("a - 1" keeps the minus, "= -1" and "(-1" do not).
     */
    private static void removeSign(final List<Token> normalized) {
        // Whitespace and comments between the sign and the literal are skipped, so the sign in "-
        // 1" is found too.
        final int signIndex = lastSignificant(normalized, normalized.size() - 1);
        if (signIndex < 0) {
            return;
        }
        final Token sign = normalized.get(signIndex);
        if (!sign.is(TokenType.OPERATOR, "-") && !sign.is(TokenType.OPERATOR, "+")) {
            return;
        }
        final int previousIndex = lastSignificant(normalized, signIndex - 1);
        final Token previous = previousIndex < 0 ? null : normalized.get(previousIndex);
        // Only an operand end keeps the sign: an identifier, a placeholder, ")", "]" or a key word
        // such as NULL or END. "x = -1" and "WHERE -1" lose the sign, while "a - 1" and "(b) - 1"
        // keep it.
        if (previous == null || previous.getType() == TokenType.OPERATOR
                || previous.getType() == TokenType.KEYWORD && !OPERAND_KEYWORDS.contains(previous.getNormalizedText())
                || previous.is(TokenType.PUNCTUATION, "(") || previous.is(TokenType.PUNCTUATION, ",")
                || previous.is(TokenType.PUNCTUATION, "[")) {
            // Clears the sign and everything after it, so "x = - 1" becomes "x = ?" in both texts.
            normalized.subList(signIndex, normalized.size()).clear();
        }
    }

    /**
     * Replaces "?, ?, ..." (two or more literals) right after the last open parenthesis by "?+".
     */
    private static void foldLiteralList(final List<Token> normalized) {
        // Walking back from the end, tokens must alternate literal, comma, literal up to the "(".
        // Anything else leaves the list as it is. "(?, ?" folds, but "(?" and "(a, ?" do not.
        int literals = 0;
        boolean expectLiteral = true;
        int index = normalized.size() - 1;
        for (; index >= 0; index--) {
            final Token token = normalized.get(index);
            if (!token.isSignificant()) {
                continue;
            }
            if (token.is(TokenType.PUNCTUATION, "(")) {
                break;
            }
            if (expectLiteral && token.getType() == TokenType.PLACEHOLDER && LITERAL.equals(token.getNormalizedText())) {
                literals++;
                expectLiteral = false;
            } else if (!expectLiteral && token.is(TokenType.PUNCTUATION, ",")) {
                expectLiteral = true;
            } else {
                return;
            }
        }
        // index >= 0 means the "(" was found. !expectLiteral means the first token after it was a
        // literal, not a comma.
        if (index >= 0 && literals >= 2 && !expectLiteral) {
            // Clears everything after the "(", including whitespace and comments inside the list,
            // so both texts show "IN (?+)".
            normalized.subList(index + 1, normalized.size()).clear();
            normalized.add(new Token(TokenType.PLACEHOLDER, LITERAL_LIST));
        }
    }

    /**
     * The index of the last significant token at or before from, or -1 when there is none, which
     * includes from = -1.
     */
    private static int lastSignificant(final List<Token> tokens, final int from) {
        for (int i = from; i >= 0; i--) {
            if (tokens.get(i).isSignificant()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The hash text takes only significant tokens, with one space between them where needsSpace
     * allows it. The user text takes every token, showing placeholders as "?" or "?+" and
     * everything else as written.
     */
    public RenderedSqlText render(final List<Token> tokens) {
        final StringBuilder forSqlHash = new StringBuilder();
        final StringBuilder userFriendly = new StringBuilder();
        Token previous = null;
        for (Token token : tokens) {
            userFriendly.append(token.getType() == TokenType.PLACEHOLDER ? token.getNormalizedText() : token.getText());
            if (!token.isSignificant()) {
                continue;
            }
            if (previous != null && needsSpace(previous, token)) {
                forSqlHash.append(' ');
            }
            forSqlHash.append(token.getNormalizedText());
            previous = token;
        }
        // A final ";" does not count (pg_stat_statements drops it, pg_stat_activity keeps it).
        if (previous != null && previous.is(TokenType.PUNCTUATION, ";")) {
            // Only the ";" itself is removed. It was the last text appended, and whitespace or
            // comments after it never reach the hash text. The user text keeps it.
            forSqlHash.setLength(forSqlHash.length() - 1);
        }
        return new RenderedSqlText(forSqlHash.toString(), userFriendly.toString());
    }

    /**
     * No space after "(", "[", "." and "::", nor before ")", "]", ",", ";", "." and "::".
     */
    private static boolean needsSpace(final Token previous, final Token token) {
        // Compares written texts, so the spacing is the same however the statement was laid out.
        // "a . b" and "a.b" both give "a.b", "x :: int" gives "x::int", and "count(*)" gives
        // "count (*)".
        final String before = previous.getText();
        final String after = token.getText();
        if (previous.getType() == TokenType.PUNCTUATION && ("(".equals(before) || "[".equals(before) || ".".equals(before))
                || previous.is(TokenType.OPERATOR, "::")) {
            return false;
        }
        return !(token.getType() == TokenType.PUNCTUATION && (")".equals(after) || "]".equals(after) || ",".equals(after)
                || ";".equals(after) || ".".equals(after)) || token.is(TokenType.OPERATOR, "::"));
    }

    /**
     * The two texts rendered from normalized tokens.
     */
    public static class RenderedSqlText {

        private final String sqlTextForSqlHash;
        private final String sqlTextUserFriendly;

        public RenderedSqlText(final String sqlTextForSqlHash, final String sqlTextUserFriendly) {
            this.sqlTextForSqlHash = sqlTextForSqlHash;
            this.sqlTextUserFriendly = sqlTextUserFriendly;
        }

        /**
         * Single-spaced, without comments; the text the SQL hash is computed from.
         */
        public String getSqlTextForSqlHash() {
            return sqlTextForSqlHash;
        }

        /**
         * The written text with literals replaced.
         */
        public String getSqlTextUserFriendly() {
            return sqlTextUserFriendly;
        }
    }
}
