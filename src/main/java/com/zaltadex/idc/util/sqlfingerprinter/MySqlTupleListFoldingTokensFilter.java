package com.zaltadex.idc.util.sqlfingerprinter;

import java.util.List;
import java.util.ListIterator;

import org.antlr.runtime.Token;

/**
 * Folds the list of parenthesized tuples following the VALUE/VALUES keyword
 * of an INSERT statement into a single metatoken:
 * <ul>
 *     <li>
 *         {@link #ONE_TUPLE_LIST_METATOKEN} if the tuples hold a single element each,
 *         e.g. {@code INSERT ... VALUES (?), (?)} becomes {@code INSERT ... VALUES (?)+}
 *     </li>
 *     <li>
 *         {@link #N_TUPLE_LIST_METATOKEN} otherwise,
 *         e.g. {@code INSERT ... VALUES (?, ?), (?, ?)} becomes {@code INSERT ... VALUES (?+)+}
 *     </li>
 * </ul>
 */
class MySqlTupleListFoldingTokensFilter extends MySqlTokensFilter {
    @Override
    public void apply(
            List<Token> tokens,
            MySQLType mySQLType,
            int version) {

        ListIterator<Token> tokensIt = tokens.listIterator();
        boolean firstToken = true;

        while (tokensIt.hasNext()) {
            Token token = tokensIt.next();

            // If the first token is not "INSERT", the query does not contain tuple lists.
            if (firstToken) {
                // A statement whose first token is not INSERT is left untouched; an empty list
                // never reaches this check.
                if (!"INSERT".equalsIgnoreCase(token.getText())) {
                    return;
                }
                firstToken = false;
            }

            // The type code must match and the text must read VALUE or VALUES, in any case, before
            // folding starts.
            if (token.getType() == MySqlQueryGrammar.ID
                    && ("VALUE".equalsIgnoreCase(token.getText()) || "VALUES".equalsIgnoreCase(token.getText()))) {
                // This returns with the cursor just after the keyword and with next() as the last
                // move.
                TupleListInfo tupleList = analyzeTupleList(tokensIt);
                if (tupleList.length > 0) {
                    // add() puts the metatoken right after the keyword, and each next()/remove()
                    // pair then removes one token of the counted run. For VALUES (?), (?), length
                    // is 7, so seven tokens are replaced by "(?)+".
                    tokensIt.add(tupleList.tupleContainsMultipleLiterals ? N_TUPLE_LIST_METATOKEN : ONE_TUPLE_LIST_METATOKEN);
                    for (int i = 0; i < tupleList.length; i++) {
                        tokensIt.next();
                        tokensIt.remove();
                    }
                }
            }
        }
    }

    /**
     * Processes tokens for this potential tuple list and determines its length.
     *
     * @param iterator The iterator for iterating over the list of all tokens in the SQL statement.
     * @return Object describing this tuple list.
     */
    private TupleListInfo analyzeTupleList(
            ListIterator<Token> iterator) {

        TupleListInfo result = new TupleListInfo();

        // A run of zero or more comma-and-tuple pairs follows the first tuple. It stops at the
        // first token that does not fit, and that token is not counted.
        boolean continueProcessing = processFoldableTuple(iterator, result);
        while (continueProcessing) {
            continueProcessing = processComma(iterator, result) && processFoldableTuple(iterator, result);
        }

        // length counts only next() calls, so rewinding by it puts the cursor back just after the
        // keyword.
        restoreIteratorStateAndForwardDirection(iterator, result.length);
        return result;
    }

    /**
     * Processes tokens for a potential foldable tuple in a tuple list.
     *
     * @param tokensIt The iterator for iterating over the list of all tokens in the SQL statement.
     * @param tupleList The object representing the tuple list we are currently processing.
     * @return
     *      true if a complete tuple with balanced parentheses was consumed, false otherwise.
     */
    private boolean processFoldableTuple(
            ListIterator<Token> tokensIt,
            TupleListInfo tupleList) {
        int parenthesisLevel = 0;
        int numExpressions = 0;

        while (true) {
            // Peeking first means a token that ends the tuple is never consumed or counted.
            Token currentToken = peekTokens(tokensIt, 1)[0];

            // The next token is only peeked at, so the iterator is not advanced
            // past the end of the tuple or past the last token.
            final boolean tokenIsLast = currentToken == null;
            // A tuple must start with an LPAREN token; anything else gives up on this tuple
            // without consuming.
            final boolean tupleIsIllegal = numExpressions == 0 && currentToken != null && currentToken.getType() != MySqlQueryGrammar.LPAREN;
            // Once the parentheses are balanced, a following LPAREN token still continues this
            // loop, so back-to-back parenthesized groups count as one tuple.
            final boolean tupleDefinitelyIsNotFoldable = numExpressions > 0 && parenthesisLevel == 0 && currentToken != null && currentToken.getType() != MySqlQueryGrammar.LPAREN;

            if (tokenIsLast || tupleIsIllegal || tupleDefinitelyIsNotFoldable) {
                // A tuple counts as complete only if it consumed something and closed every level
                // it opened.
                return numExpressions > 0 && parenthesisLevel == 0;
            }
            ++tupleList.length;
            tokensIt.next();

            switch (currentToken.getType()) {
                case MySqlQueryGrammar.COMMA:
                case MySqlQueryGrammar.LITERAL_LIST:
                    // Only a separator at the outermost level marks several elements; commas
                    // inside nested calls such as ROUND(a, b) do not.
                    if (parenthesisLevel == 1) {
                        tupleList.tupleContainsMultipleLiterals |= true;
                    }
                    break;
                case MySqlQueryGrammar.LPAREN:
                    ++parenthesisLevel;
                    break;
                case MySqlQueryGrammar.RPAREN:
                    --parenthesisLevel;
                    break;
            }

            ++numExpressions;
        }
    }

    /**
     * Processes tokens for a potential comma separating two tuples in a tuple list.
     *
     * @param tokensIt The iterator for iterating over the list of all tokens in the SQL statement.
     * @param tupleList The object representing the tuple list we are currently processing.
     * @return
     *      true if tuples are separated, false otherwise.
     */
    private boolean processComma(
            ListIterator<Token> tokensIt,
            TupleListInfo tupleList) {
        // On false nothing is consumed, so the trailing token stays outside the fold.
        Token supposedComma = peekTokens(tokensIt, 1)[0];
        if (supposedComma != null && supposedComma.getType() == MySqlQueryGrammar.COMMA) {
            ++tupleList.length;
            tokensIt.next();
            return true;
        } else {
            return false;
        }
    }

    private static class TupleListInfo {
        /** Length of the tuple list, as a number of tokens. */
        int length;
        /** Whether a tuple of the list contains more than one element. */
        boolean tupleContainsMultipleLiterals;
    }

    /**
     * A metatoken representing a folded tuple list whose tuples hold a single
     * element each, such as:
     * <ul>
     *     <li>{@code VALUES (foo)}</li>
     *     <li>{@code VALUES (ROUND(foo))}</li>
     *     <li>{@code VALUES (?)}</li>
     *     <li>{@code VALUES (true)}</li>
     *     <li>{@code VALUES (1)}</li>
     * </ul>
     * into: {@code VALUES (?)+}.
     */
    static final Token ONE_TUPLE_LIST_METATOKEN = new NonCooperatingToken() {
        @Override
        public String getText() {
            return "(?)+";
        }

        @Override
        public int getType() {
            // The type code lets later filters treat this metatoken like any other grammar token
            // of that type.
            return MySqlQueryGrammar.ONE_TUPLE_LIST;
        }

        @Override
        public int getChannel() {
            return Token.DEFAULT_CHANNEL;
        }
    };

    /**
     * A metatoken representing a folded tuple list where a tuple holds
     * more than one element, such as:
     * <ul>
     *     <li>{@code VALUES (foo, bar, qux)}</li>
     *     <li>{@code VALUES (foo.derp, ROUND(bar), HEX(qux))}</li>
     *     <li>{@code VALUES (foo, ?)}</li>
     * </ul>
     * into: {@code VALUES (?+)+}.
     */
    static final Token N_TUPLE_LIST_METATOKEN = new NonCooperatingToken() {
        @Override
        public String getText() {
            return "(?+)+";
        }

        @Override
        public int getType() {
            // This uses a different type code from the single-element metatoken, so the two folded
            // forms can be told apart by type.
            return MySqlQueryGrammar.N_TUPLE_LIST;
        }

        @Override
        public int getChannel() {
            return Token.DEFAULT_CHANNEL;
        }
    };
}
