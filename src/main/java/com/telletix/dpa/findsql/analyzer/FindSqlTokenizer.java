package com.telletix.dpa.findsql.analyzer;

import java.io.IOException;

import org.apache.lucene.analysis.CharacterUtils;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.util.AttributeFactory;

/**
 * The FindSqlTokenizer is used for processing FindSql queries when searching in the index of the
 * collected queries text.
 * The FindSqlTokenizer does not split (into tokens) parts of the input that are consumed by Literal states
 * (e. a. strings between '', "", [], and ``).
 */
public class FindSqlTokenizer extends Tokenizer {

    /**
     * Caps a token's length in chars. A longer run is emitted as consecutive tokens, each at most
     * this long.
     */
    public static final int DEFAULT_MAX_WORD_LEN = 255;

    private static final int IO_BUFFER_SIZE = 4096;

    private int offset;
    private int bufferIndex;
    private int dataLen;
    private int finalOffset;
    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
    private final CharacterUtils.CharacterBuffer ioBuffer = CharacterUtils.newCharacterBuffer(IO_BUFFER_SIZE);
    
    /**
     * Mirrors the chars of the token being built, so that the look-behind checks can inspect the
     * last char. It is cleared after every emitted token.
     */
    private StringBuilder currentToken = new StringBuilder();

    private LiteralState literalState = new LiteralState();

    /**
     * True after the first apostrophe of a doubled pair inside a quoted literal has been read.
     */
    private boolean apostrophePairOpen;

    /**
     * Construct a new FindSqlTokenizer.
     */
    public FindSqlTokenizer(AttributeFactory factory) {
        super(factory);
    }

    private boolean previousCharEquals(final int codePoint) {

        if (this.currentToken.length() < 1) {
            return false;
        } 

        final char lastReadChar = this.currentToken.charAt(this.currentToken.length() - 1);

        return lastReadChar == codePoint;
    }
    
    /**
     * The order of checks is significant. A doubled apostrophe in a quoted literal, or an end char
     * that follows a backslash, stays inside the literal, as in 'it''s' or 'a\'b'. Only after that are
     * boundaries updated, so the delimiters themselves are dropped.
     */
    protected boolean isTokenChar(final int codePoint) {

        if (this.literalState.isLiteralEnd(codePoint) && codePoint == '\''
                && (this.apostrophePairOpen || nextCharIsApostrophe())) {
            this.apostrophePairOpen = !this.apostrophePairOpen;
            return true;
        }

        if (this.literalState.isLiteralEnd(codePoint) && previousCharEquals('\\')) {
            return true;
        }

        // literal start and end characters are not part of a token
        if (this.literalState.updateLiteralBoundaries(codePoint)) {
            return false;
        }
        
        if (this.literalState.isInsideLiteral()) {
            return true;
        }

        return !isDelimiterChar(codePoint);
    }

    private boolean isDelimiterChar(final int codePoint) {
        return Character.isWhitespace(codePoint) || isDedicatedSeparatorChar(codePoint) || isSeparatorDot(codePoint);
    }

    private boolean isDedicatedSeparatorChar(final int codePoint) {
        return "(),;".indexOf(codePoint) != -1;
    }

    /**
     * A dot splits after a letter, as in schema.table, or after any non-number. Inside a number,
     * such as 3.14, it does not split. A leading dot is kept in the token.
     */
    private boolean isSeparatorDot(final int codePoint) {

        if (codePoint != '.') {
            return false;
        }

        if (this.currentToken.toString().isBlank() || this.currentToken.length() < 1) {
            return false;
        }

        if (Character.isLetter(this.currentToken.charAt(this.currentToken.length() - 1))) {
            return true;
        }

        try {
            Double.parseDouble(this.currentToken.toString());
            return false;
        } catch (NumberFormatException e) {
            // not a number - must be a separator (.random_word.)
            return true;
        }

    }

    private boolean isOperator(int codePoint) {
        return ">=<!-+%/*&|^~:".indexOf(codePoint) != -1;
    }

    private boolean isOperand(int codePoint) {
        return Character.isLetterOrDigit(codePoint) || "?#$".indexOf(codePoint) != -1 || Character.isWhitespace(codePoint);
    }

    /**
     * True at a change between operator and operand in either direction. For example, a>=5 yields
     * a, >=, 5.
     */
    private boolean isFirstOperatorDelimiter(final int codePoint) {

        if (this.currentToken.length() < 1) {
            return false;
        } 

        final char lastReadChar = this.currentToken.charAt(this.currentToken.length() - 1);
        final boolean wasLastCharOperand = isOperand(lastReadChar);

        return isOperator(codePoint) && wasLastCharOperand || isOperator(lastReadChar) && isOperand(codePoint);
    }

    /**
     * Collects the next run of token characters, splitting at delimiters and at
     * transitions between operators and operands outside of literals.
     */
    public final boolean incrementToken() throws IOException {
        clearAttributes();
        int length = 0;
        int start = -1;  // this variable is always initialized
        int end = -1;
        char[] buffer = termAtt.buffer();

        // used to break out of loop once a real token has been constructed
        boolean continueLoop = true;
        while (continueLoop) {
            if (bufferIndex >= dataLen) {
                offset += dataLen;
                CharacterUtils.fill(ioBuffer, input); // read supplementary char aware with CharacterUtils
                if (ioBuffer.getLength() == 0) {
                    dataLen = 0; // so next offset += dataLen won't decrement offset
                    if (length > 0) {
                        break;
                    } else {
                        finalOffset = correctOffset(offset);
                        return false;
                    }
                }
                dataLen = ioBuffer.getLength();
                bufferIndex = 0;
            }
            final int codePoint = Character.codePointAt(ioBuffer.getBuffer(), bufferIndex, ioBuffer.getLength());
            final int charCount = Character.charCount(codePoint);
            bufferIndex += charCount;

            if (isTokenChar(codePoint)) {               // if it's a token char

                // The char is pushed back by rewinding bufferIndex, so it is read again as the
                // start of the next token.
                final boolean isFirstOperatorDelimiter = isFirstOperatorDelimiter(codePoint);
                if (isFirstOperatorDelimiter && !this.literalState.isInsideLiteral()) {
                    bufferIndex -= charCount;
                    continueLoop = false;
                    continue;
                }

                // Offsets count in chars across all refills, because offset accumulates the length
                // of each buffer.
                if (length == 0) {                      // start of token
                    assert start == -1;
                    start = offset + bufferIndex - charCount;
                    end = start;
                } else if (length >= buffer.length-1) { // check if a supplementary could run out of bounds
                    buffer = termAtt.resizeBuffer(2+length); // make sure a supplementary fits in the buffer
                }
                end += charCount;
                length += Character.toChars(codePoint, buffer, length); // buffer it, normalized
                // The check uses >= because a surrogate pair can jump past the exact limit.
                if (length >= DEFAULT_MAX_WORD_LEN) { // buffer overflow! make sure to check for >= surrogate pair could break == test
                    continueLoop = false;
                    continue;
                }

                currentToken.appendCodePoint(codePoint);
            }
            else if (length > 0) {             // at non-token char w/ chars 
                continueLoop = false;
                continue;
            }
        }

        this.currentToken.delete(0, this.currentToken.length());
        termAtt.setLength(length);
        assert start != -1;
        finalOffset = correctOffset(end);
        offsetAtt.setOffset(correctOffset(start), finalOffset);
        return true;
    }
    
    private boolean nextCharIsApostrophe() {
        if (bufferIndex >= dataLen) {
            return false;
        }
        
        return Character.codePointAt(ioBuffer.getBuffer(), bufferIndex, ioBuffer.getLength()) == '\'';
    }

    @Override
    public final void end() throws IOException {
        super.end();
        // set final offset 
        offsetAtt.setOffset(finalOffset, finalOffset);
    }
  
    @Override
    public void reset() throws IOException {
        super.reset();
        bufferIndex = 0;
        offset = 0;
        dataLen = 0;
        finalOffset = 0;
        // Clears the literal state too, so an unclosed quote cannot leak into the next input.
        ioBuffer.reset(); // make sure to reset the IO buffer!!
        this.literalState.markLiteralEnd();
        this.apostrophePairOpen = false;
    }
}
