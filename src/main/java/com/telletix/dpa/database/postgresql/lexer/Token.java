package com.telletix.dpa.database.postgresql.lexer;

/**
 * A token of PostgreSQL text: its kind, the text as written and the text normalization gave it.
 */
public class Token {

    private final TokenType type;
    private final String text;
    private final String normalizedText;

    /**
     * The normalized text starts equal to the written text.
     */
    public Token(final TokenType type, final String text) {
        this(type, text, text);
    }

    public Token(final TokenType type, final String text, final String normalizedText) {
        this.type = type;
        this.text = text;
        this.normalizedText = normalizedText;
    }

    public TokenType getType() {
        return type;
    }

    /**
     * The text as written.
     */
    public String getText() {
        return text;
    }

    /**
     * The text after normalization; the written text until normalized.
     */
    public String getNormalizedText() {
        return normalizedText;
    }

    /**
     * False for whitespace and comments.
     */
    public boolean isSignificant() {
        // Normalization and rendering skip tokens for which this is false.
        return type != TokenType.WHITESPACE && type != TokenType.COMMENT;
    }

    /**
     * Compares the written text, not the normalized text.
     */
    public boolean is(final TokenType tokenType, final String tokenText) {
        return type == tokenType && text.equals(tokenText);
    }

    @Override
    public String toString() {
        return type + "[" + text + "]";
    }
}
