/*
 * Tracks whether the SQL tokenizer is inside a quoted or bracketed literal by remembering the
 * opening character, with -1 meaning none. Apart from markLiteralEnd, which the tokenizer also
 * calls on reset, only updateLiteralBoundaries changes this state.
 */
package com.telletix.dpa.findsql.analyzer;

public class LiteralState {
    // reflects the state of an empty (not yet started) literal
    private static final int EMPTY_LITERAL_START_CHAR = -1;
    // reflects the current literal start character

    private int literalStartChar = EMPTY_LITERAL_START_CHAR;

    public boolean isLiteralStart(final int cpIndexToCheck) {

        if (isInsideLiteral()) {
            return false;
        }

        // Openers count only outside a literal, so a double quote inside '...' is ordinary
        // content.
        return cpIndexToCheck == '\''
                || cpIndexToCheck == '"'
                || cpIndexToCheck == '`'
                || cpIndexToCheck == '[';
    }

    public int getMatchingEndCharacter(final int literalStartCharacter) {

        return switch (literalStartCharacter) {
            case '[' -> ']';
            case '"' -> '"';
            case '`' -> '`';
            case '\'' -> '\'';
            // Unknown starts give -1, which no code point equals.
            default -> -1;
        };
    }

    protected boolean isLiteralEnd(final int cpToCheck) {

        return this.literalStartChar > EMPTY_LITERAL_START_CHAR
                && cpToCheck == getMatchingEndCharacter(this.literalStartChar);
    }

    protected boolean isInsideLiteral() {
        return literalStartChar > EMPTY_LITERAL_START_CHAR;
    }

    protected void markLiteralEnd() {
        this.literalStartChar = EMPTY_LITERAL_START_CHAR;
    }

    private void markLiteralStart(final int cpOfTheLiteralStartChar) {
        this.literalStartChar = cpOfTheLiteralStartChar;
    }

    protected boolean updateLiteralBoundaries(final int cpIndexToCheck) {

        // Start is tested before end: a quote opens a literal when outside one, and since
        // isLiteralStart is false inside, the same quote then closes it, as in 'ab'.
        if (isLiteralStart(cpIndexToCheck)) {
            markLiteralStart(cpIndexToCheck);
            return true;
        } else if (isLiteralEnd(cpIndexToCheck)) {
            markLiteralEnd();
            return true;
        }

        return false;
    }
}
