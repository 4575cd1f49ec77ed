package com.zaltadex.idc.util.sqlfingerprinter;

import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.antlr.runtime.Token;

/**
 * Removes unary, non side-effect operators from the token list.
 * <p>
 * The operators processed are:
 * <ul>
 *     <li>+</li>
 *     <li>-</li>
 *     <li>~</li>
 *     <li>!</li>
 * </ul>
 * For example, in {@code +-+---+-+---+?} the operators are removed because
 * they don't give us any details to perform more specific query identification.
 */
class MySqlUnaryOperatorRemovingTokensFilter extends MySqlTokensFilter {
    /**
     * Unary operators that can be removed, if preceded by certain tokens or a MySQL keyword.
     */
    private static final Set<String> REMOVABLE_UNARY_OPERATORS = Set.of("+", "-", "~", "!");

    @Override
    public void apply(List<Token> tokens, MySQLType mySQLType, int serverVersion) {
        ListIterator<Token> tokensIt = tokens.listIterator();

        while (tokensIt.hasNext()) {
            Token currentToken = tokensIt.next();
            if (isUnaryOperator(currentToken, tokensIt, mySQLType, serverVersion)) {
                // Removing the operator makes the next operator in a chain such as +-+? follow the
                // same preceding token, so the whole chain is removed.
                tokensIt.remove();
            }
        }
    }

    /**
     * Checks if the current token represents a removable unary operator.
     *
     * @param currentToken Token we will check if it might be a unary operator.
     * @param context Token list we will peek at to determine information about the context of the token.
     * @param mySQLType The type of MySQL grammar to use.
     * @param serverVersion The MySQL server version that we are processing queries for.
     * @return
     *      true if the token is a removable unary operator, false otherwise.
     */
    private boolean isUnaryOperator(
            Token currentToken,
            ListIterator<Token> context,
            MySQLType mySQLType,
            int serverVersion) {
        if (REMOVABLE_UNARY_OPERATORS.contains(currentToken.getText())) {
            // The first peeked token is the current one, the second the one before it.
            Token[] previousTokens = peekTokens(context, -2);
            // An operator at the start of the statement has no token before it and is kept.
            if (previousTokens[1] != null) {
                Token twoPrevious = previousTokens[1];
                // The operator is removed only after certain token types or something that looks
                // like a keyword, where a + or - cannot be binary. After an operand it stays.
                switch (twoPrevious.getType()) {
                    case MySqlQueryGrammar.COMMA:
                    case MySqlQueryGrammar.LPAREN:
                    case MySqlQueryGrammar.OPERATOR:
                        return true;
                    case MySqlQueryGrammar.ID:
                        return MySqlKeywords.looksLikeKeyword(
                                twoPrevious.getText(), mySQLType, serverVersion);
                    default:
                        return false;
                }
            }
        }

        return false;
    }
}
