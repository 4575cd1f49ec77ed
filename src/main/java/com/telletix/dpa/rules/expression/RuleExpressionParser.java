/*
 * Turns a rule expression string into a RuleExpression tree in two passes. First, tokenize scans
 * the whole string into a token list that ends in an END token. Then a recursive-descent parser
 * walks that list through the shared index field, with one method per grammar level, so OR binds
 * looser than AND, which binds looser than NOT and parentheses. Each parse method reads current()
 * and moves index forward only when it consumes a token. The first lexical or syntactic problem is
 * thrown as the private SyntaxError, and parse turns it into a RuleSyntaxValidationException. A
 * new parser instance is made for each call, so index starts at zero every time.
 */
package com.telletix.dpa.rules.expression;

import com.telletix.dpa.rules.domain.RuleSyntaxValidationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Parses rule expressions. The syntax, with keywords in any case:
 * <pre>
 * expression := and ( OR and )*
 * and        := unary ( AND unary )*
 * unary      := NOT unary | '(' expression ')' | condition
 * condition  := property ( '=' | '!=' | '&lt;&gt;' ) value
 *             | property [NOT] IN '(' value ( ',' value )* ')'
 *             | property [NOT] LIKE value
 * property   := '[' custom property name ']' | database property (NAME, TYPE, VERSION, HOST, GROUP)
 * value      := text in apostrophes; \' stands for an apostrophe and \\ for a backslash
 * </pre>
 * For example {@code [Environment] = 'Production' AND NOT NAME LIKE 'TEST%'}. Positions in the
 * error messages are 0-based.
 */
public final class RuleExpressionParser {

    /**
     * WORD covers keywords, property names and any other run of letters, digits and underscores;
     * keywords are only told apart later, through isKeyword.
     */
    private enum TokenType {
        WORD, CUSTOM_PROPERTY, STRING, OPERATOR, LEFT_PARENTHESIS, RIGHT_PARENTHESIS, COMMA, END
    }

    /**
     * position is the 0-based offset where the token starts: the opening apostrophe for STRING,
     * the '[' for CUSTOM_PROPERTY, and the input length for END.
     */
    private static final class Token {
        private final TokenType type;
        private final String text;
        private final int position;

        Token(TokenType type, String text, int position) {
            this.type = type;
            this.text = text;
            this.position = position;
        }

        /**
         * The match ignores case, so 'and' and 'And' both count, while a quoted 'AND' is a STRING
         * and never matches.
         */
        boolean isKeyword(String keyword) {
            return type == TokenType.WORD && text.equalsIgnoreCase(keyword);
        }

        /**
         * END has empty text, so error messages name it with a phrase instead of printing ''.
         */
        String describe() {
            return type == TokenType.END ? "end of expression" : "'" + text + "'";
        }
    }

    /**
     * Always ends with END, and no grammar rule consumes END except the final expect in parse, so
     * the AND, OR and comma loops stop there.
     */
    private final List<Token> tokens;
    private int index;

    private RuleExpressionParser(List<Token> tokens) {
        this.tokens = tokens;
    }

    /**
     * Parses the expression.
     *
     * @throws RuleSyntaxValidationException with the first syntax error found
     */
    @NotNull
    public static RuleExpression parse(@NotNull String expression) throws RuleSyntaxValidationException {
        // The final expect rejects trailing tokens: for NAME = 'a' 'b', parseOr returns after the
        // first condition, and expect then finds 'b' instead of END.
        try {
            RuleExpressionParser parser = new RuleExpressionParser(tokenize(expression));
            RuleExpression parsed = parser.parseOr();
            parser.expect(TokenType.END, "end of expression");
            return parsed;
        } catch (SyntaxError e) {
            // Only one message is ever reported, because parsing stops at the first error.
            throw new RuleSyntaxValidationException(List.of(e.getMessage()));
        }
    }

    /**
     * Operands are collected flat, so A OR B OR C becomes one Or with three operands, and a single
     * operand is returned unwrapped.
     */
    private RuleExpression parseOr() {
        List<RuleExpression> operands = new ArrayList<>();
        operands.add(parseAnd());
        while (current().isKeyword("OR")) {
            index++;
            operands.add(parseAnd());
        }
        return operands.size() == 1 ? operands.get(0) : new RuleExpression.Or(operands);
    }

    /**
     * Each operand comes from parseUnary, so A OR B AND C groups as A OR (B AND C).
     */
    private RuleExpression parseAnd() {
        List<RuleExpression> operands = new ArrayList<>();
        operands.add(parseUnary());
        while (current().isKeyword("AND")) {
            index++;
            operands.add(parseUnary());
        }
        return operands.size() == 1 ? operands.get(0) : new RuleExpression.And(operands);
    }

    /**
     * NOT recurses into parseUnary, so NOT NOT x nests two Not nodes. Parentheses go back to
     * parseOr and return the inner tree without adding a node of their own.
     */
    private RuleExpression parseUnary() {
        Token token = current();
        if (token.isKeyword("NOT")) {
            index++;
            return new RuleExpression.Not(parseUnary());
        }
        if (token.type == TokenType.LEFT_PARENTHESIS) {
            index++;
            RuleExpression inner = parseOr();
            expect(TokenType.RIGHT_PARENTHESIS, "')'");
            return inner;
        }
        return parseCondition();
    }

    /**
     * Any WORD that is not a keyword is accepted as a database property. It is upper-cased with
     * Locale.ROOT, so name and Name both give NAME, while bracketed names keep their case.
     */
    private RuleExpression parseCondition() {
        Token token = current();
        RuleExpression.PropertyReference property;
        if (token.type == TokenType.CUSTOM_PROPERTY) {
            property = new RuleExpression.PropertyReference(token.text, true, token.position);
        } else if (token.type == TokenType.WORD && !isKeyword(token)) {
            property = new RuleExpression.PropertyReference(token.text.toUpperCase(Locale.ROOT), false, token.position);
        } else {
            throw new SyntaxError("Expected a property at position " + token.position + " but found " + token.describe() + ".");
        }
        index++;

        Token operator = current();
        // The operator token is consumed before it is checked; an error still reports that token's
        // own position.
        index++;
        if (operator.type == TokenType.OPERATOR) {
            // The tokenizer only produces '=' or '!=' as OPERATOR text, storing '<>' as '!=', so
            // any operator that is not '=' means NOT_EQUALS.
            RuleExpression.Operator kind = "=".equals(operator.text) ? RuleExpression.Operator.EQUALS : RuleExpression.Operator.NOT_EQUALS;
            return new RuleExpression.Condition(property, kind, List.of(parseValue()));
        }
        // This NOT belongs to the comparison. NAME NOT = 'x' fails, because '=' is then neither IN
        // nor LIKE.
        boolean negated = operator.isKeyword("NOT");
        if (negated) {
            operator = current();
            index++;
        }
        if (operator.isKeyword("IN")) {
            expect(TokenType.LEFT_PARENTHESIS, "'('");
            List<String> values = new ArrayList<>();
            values.add(parseValue());
            // A trailing comma fails: in IN ('a',) the loop consumes the comma, and parseValue
            // then finds ')'. IN () fails at the first parseValue.
            while (current().type == TokenType.COMMA) {
                index++;
                values.add(parseValue());
            }
            expect(TokenType.RIGHT_PARENTHESIS, "')'");
            return new RuleExpression.Condition(property, negated ? RuleExpression.Operator.NOT_IN : RuleExpression.Operator.IN, values);
        }
        if (operator.isKeyword("LIKE")) {
            return new RuleExpression.Condition(property, negated ? RuleExpression.Operator.NOT_LIKE : RuleExpression.Operator.LIKE,
                    List.of(parseValue()));
        }
        throw new SyntaxError("Expected a comparison (=, !=, IN, NOT IN, LIKE, NOT LIKE) at position " + operator.position
                + " but found " + operator.describe() + ".");
    }

    private String parseValue() {
        Token token = current();
        if (token.type != TokenType.STRING) {
            throw new SyntaxError("Expected a value in apostrophes at position " + token.position + " but found " + token.describe() + ".");
        }
        index++;
        // The value is returned already unescaped; '' gives an empty string.
        return token.text;
    }

    private void expect(TokenType type, String description) {
        Token token = current();
        if (token.type != type) {
            throw new SyntaxError("Expected " + description + " at position " + token.position + " but found " + token.describe() + ".");
        }
        index++;
    }

    private Token current() {
        return tokens.get(index);
    }

    /**
     * These words cannot be database property names, but [AND] is a CUSTOM_PROPERTY and is
     * accepted.
     */
    private static boolean isKeyword(Token token) {
        return token.isKeyword("AND") || token.isKeyword("OR") || token.isKeyword("NOT") || token.isKeyword("IN") || token.isKeyword("LIKE");
    }

    private static List<Token> tokenize(String expression) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        while (i < expression.length()) {
            char c = expression.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '(') {
                tokens.add(new Token(TokenType.LEFT_PARENTHESIS, "(", i++));
            } else if (c == ')') {
                tokens.add(new Token(TokenType.RIGHT_PARENTHESIS, ")", i++));
            } else if (c == ',') {
                tokens.add(new Token(TokenType.COMMA, ",", i++));
            } else if (c == '=') {
                tokens.add(new Token(TokenType.OPERATOR, "=", i++));
            } else if (expression.startsWith("!=", i) || expression.startsWith("<>", i)) {
                tokens.add(new Token(TokenType.OPERATOR, "!=", i));
                i += 2;
            } else if (c == '[') {
                // The name runs to the first ']', so a custom name cannot contain ']'. Outer
                // spaces are trimmed and inner ones kept: [ My Prop ] gives My Prop.
                int end = expression.indexOf(']', i + 1);
                if (end < 0) {
                    throw new SyntaxError("Missing ']' for the property name starting at position " + i + ".");
                }
                String name = expression.substring(i + 1, end).trim();
                if (name.isEmpty()) {
                    throw new SyntaxError("Empty property name at position " + i + ".");
                }
                tokens.add(new Token(TokenType.CUSTOM_PROPERTY, name, i));
                i = end + 1;
            } else if (c == '\'') {
                int start = i;
                StringBuilder value = new StringBuilder();
                i++;
                while (true) {
                    if (i >= expression.length()) {
                        throw new SyntaxError("Missing closing apostrophe for the value starting at position " + start + ".");
                    }
                    char v = expression.charAt(i);
                    // A backslash takes the next character literally, so \n gives n. A backslash
                    // as the very last character is appended as is, and the missing-apostrophe
                    // error follows.
                    if (v == '\\' && i + 1 < expression.length()) {
                        value.append(expression.charAt(i + 1));
                        i += 2;
                    } else if (v == '\'') {
                        i++;
                        break;
                    } else {
                        value.append(v);
                        i++;
                    }
                }
                tokens.add(new Token(TokenType.STRING, value.toString(), start));
            } else if (Character.isLetterOrDigit(c) || c == '_') {
                int start = i;
                // Unicode letters and digit-only runs such as 123 also form WORD tokens.
                while (i < expression.length() && (Character.isLetterOrDigit(expression.charAt(i)) || expression.charAt(i) == '_')) {
                    i++;
                }
                tokens.add(new Token(TokenType.WORD, expression.substring(start, i), start));
            } else {
                throw new SyntaxError("Unexpected character '" + c + "' at position " + i + ".");
            }
        }
        // END sits at the input length, so errors at the end report the position just past the
        // last character.
        tokens.add(new Token(TokenType.END, "", expression.length()));
        return tokens;
    }

    /**
     * Ends parsing at the first error.
     */
    private static final class SyntaxError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        SyntaxError(String message) {
            super(message);
        }
    }
}
