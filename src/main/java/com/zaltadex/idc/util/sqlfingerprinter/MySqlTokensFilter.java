package com.zaltadex.idc.util.sqlfingerprinter;

import java.util.List;
import java.util.ListIterator;

import org.antlr.runtime.Token;

/**
 * Interface representing a filter that will process a list of tokens and apply
 * a transformation.
 *
 */
abstract class MySqlTokensFilter {
    /**
     * Applies the filter to the tokens provided and possibly makes changes.
     * <p>
     * The filter may assume the tokens are in the same order as in the original
     * SQL query.
     *
     * @param tokens    The list of ANTLR tokens to process.
     * @param mySQLType The type of MySQL grammar to use.
     * @param serverVersion The MySQL server version that we are processing queries for.
     */
    abstract void apply(List<Token> tokens, MySQLType mySQLType, int serverVersion);

    /**
     * Peeks at the next/previous numPeek tokens in the list
     * (depending on the sign of numPeek), without consuming them, and
     * restores the iterator to the state it was before.
     *
     * @param tokensIt ListIterator over the list of tokens being processed.
     * @param numPeek
     *      Number of tokens to peek at, and their position in the list, respective
     *      to the current position of the iterator.
     *      <ul>
     *          <li>
     *              If numPeek is positive, the peek will be performed in the <em>forward</em> direction
     *              (i.e. "future" tokens).
     *          </li>
     *          <li>
     *              If numPeek is negative, the peek will be performed in the <em>backward</em> direction
     *              (i.e. "previous" tokens).
     *          </li>
     *      </ul>
     *      If the end or start of the list is reached first, the remaining
     *      entries of the returned array are null.
     * @return Array of tokens in the order they were visited, in the direction specified.
     */
    protected Token[] peekTokens(ListIterator<Token> tokensIt, int numPeek) {
        // A numPeek of zero counts as forward and returns an empty array; the sign only picks the
        // direction, the magnitude sizes the result.
        int direction = numPeek >= 0 ? 1 : -1;
        numPeek = Math.abs(numPeek);
        Token[] retval = new Token[numPeek];

        // tokensPos ends as the number of tokens actually visited, which can be less than the
        // array length near either end of the list.
        int tokensPos = 0;
        while (tokensPos < retval.length) {
            if (direction == 1 && tokensIt.hasNext()) {
                retval[tokensPos++] = tokensIt.next();
            } else if (direction == -1 && tokensIt.hasPrevious()) {
                retval[tokensPos++] = tokensIt.previous();
            } else {
                break;
            }
        }

        // Passing the signed count of real moves, not numPeek, keeps the restore exact when the
        // list ended early.
        restoreIteratorStateAndForwardDirection(tokensIt, tokensPos * direction);
        return retval;
    }

    /**
     * Restores the {@link ListIterator} state to what it was before a call to
     * {@link #peekTokens(ListIterator, int)}, and also continues to process
     * the list in the forward direction.
     *
     * @param iterator The iterator to restore.
     * @param numberOfNextsPerformed
     *      The actual number of {@link ListIterator#next()}
     *      calls made, and their sign. A negative value stands for
     *      {@link ListIterator#previous()} calls.
     *      Let N be the absolute value of numberOfNextsPerformed.
     *      <ul>
     *          <li>
     *              If numberOfNextsPerformed is non-negative, N {@link ListIterator#previous()} calls
     *              will be made to restore the iterator to the previous state.
     *          </li>
     *          <li>
     *              If numberOfNextsPerformed is negative, N {@link ListIterator#next()} calls
     *              will be made to restore the iterator to the previous state.
     *          </li>
     *      </ul>
     */
    protected void restoreIteratorStateAndForwardDirection(ListIterator<Token> iterator, int numberOfNextsPerformed) {
        // Zero is treated as forward, so the extra previous()/next() pair below still runs and
        // needs at least one token before the cursor.
        int direction = numberOfNextsPerformed >= 0 ? 1 : -1;
        numberOfNextsPerformed = Math.abs(numberOfNextsPerformed);

        // If forward direction was used, revert the latest <n>
        // next() iterator calls using <n> previous() calls.
        // Perform one extra previous() call and one next() call
        // to ensure iteration will continue in the right direction.
        if (direction == 1) {
            for (; numberOfNextsPerformed > 0; --numberOfNextsPerformed) {
                iterator.previous();
            }
            // After the rewind, this previous()/next() pair leaves the cursor in place while
            // making next() the last call, so a following remove() or set() acts on the token just
            // before the cursor, as the caller expects.
            iterator.previous();
            iterator.next();
        }
        // If backward direction was used, revert the latest <n>
        // previous() iterator calls using <n> next() calls.
        // Since the same number of next() and previous() operations
        // were performed, the next() call sequence is enough to
        // ensure iteration will continue in the right direction.
        else {
            // For a backward peek, the last of these next() calls already makes next() the latest
            // move, so no extra pair is needed.
            for (; numberOfNextsPerformed > 0; --numberOfNextsPerformed) {
                iterator.next();
            }
        }
    }
}
