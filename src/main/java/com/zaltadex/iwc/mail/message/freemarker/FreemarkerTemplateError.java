/*
 * Immutable record of one template problem: a span from fromLine:fromChar to toLine:toChar, an
 * optional variable name and a message. The validation service returns these for parse errors and
 * for invalid variables.
 */
package com.zaltadex.iwc.mail.message.freemarker;

public class FreemarkerTemplateError {

    private final int fromLine;
    private final int fromChar;
    private final int toLine;
    private final int toChar;
    private final String variableName;
    private final String message;

    public FreemarkerTemplateError(
            final int fromLine, final int fromChar, final int toLine, final int toChar, final String variableName, final String message) {
        this.fromLine = fromLine;
        this.fromChar = fromChar;
        this.toLine = toLine;
        this.toChar = toChar;
        this.variableName = variableName;
        this.message = message;
    }

    /**
     * Leaves variableName null, which toString then prints as null.
     */
    public FreemarkerTemplateError(final int fromLine, final int fromChar, final int toLine, final int toChar, final String message) {
        this(fromLine, fromChar, toLine, toChar, null, message);
    }

    public int getFromLine() {
        return fromLine;
    }

    public int getFromChar() {
        return fromChar;
    }

    public int getToLine() {
        return toLine;
    }

    public int getToChar() {
        return toChar;
    }

    public String getMessage() {
        return message;
    }

    public String getVariableName() {
        return variableName;
    }

    @Override
    public String toString() {
        // A variable "total" spanning 3:5 to 3:10 with message "missing" renders as
        // FreemarkerTemplateError{total at: 3:5...3:10; message='missing'}.
        return "FreemarkerTemplateError{"
                + variableName
                + " at: "
                + fromLine
                + ":"
                + fromChar
                + "..."
                + toLine
                + ":"
                + toChar
                + "; message='"
                + message
                + "'}";
    }
}
