package com.telletix.dpa.database.postgresql.lexer;

/**
 * Kinds of token of PostgreSQL text.
 */
public enum TokenType {
    /**
     * WHITESPACE and COMMENT are the kinds Token.isSignificant treats as not significant.
     */
    WHITESPACE,
    COMMENT,
    KEYWORD,
    IDENTIFIER,
    QUOTED_IDENTIFIER,
    STRING,
    NUMBER,
    PARAMETER,
    OPERATOR,
    PUNCTUATION,
    /** A literal, or a list of literals, replaced by normalization. */
    PLACEHOLDER
}
