package com.zaltadex.idc.util.sqlfingerprinter;

import java.util.List;
import java.util.ListIterator;

import org.antlr.runtime.Token;

class MySqlLiteralListFoldingTokensFilter extends MySqlTokensFilter {

  /**
   * Combines tokens expressing literal lists or DEFAULT terms into a literal_list meta-token.
   *
   * A literal list is defined as a comma separated list of constants, variables (prefixed by @, @@) and
   * the default parameter (DEFAULT). We implement a simplified version that only accepts VALUE1, VALUE2, ...
   * and does not allow subexpressions VALUE1=VALUE2, as those would interfere with the ID=? detection and
   * would give semantically incorrect results (IDs in tables and IDs of values used for ID=? patterns are
   * of course unrelated and an IN (id1 = ?, id2 = ?, ...) would identify the fingerprints incorrectly (leading
   * to redundance in the dataset).
   */
  @Override
  public void apply(List<Token> tokens, MySQLType mySQLType, int version) {
    // The ListIterator allows replace and remove while walking, which is why the caller converts
    // the tokens into a LinkedList.
    ListIterator<Token> iterator = tokens.listIterator();
    while (iterator.hasNext()) {
      Token token = iterator.next();
      if (isFoldableToken(token)) {
        int simpleLiteralListSize = getLengthOfSimpleLiteralList(iterator);
        // A single foldable value is left alone; only two or more values collapse into one
        // meta-token.
        if (simpleLiteralListSize > 1) {
          // The first literal becomes the meta-token, then the remaining length-1 tokens are
          // removed. For "1 , 2 , 3" the length is 5 and 4 tokens are removed.
          iterator.set(LITERAL_LIST_METATOKEN);
          for (int i = 1; i < simpleLiteralListSize; i++) {
            iterator.next();
            iterator.remove();
          }
        }
      }
    }
  }

  private int getLengthOfSimpleLiteralList(ListIterator<Token> iterator) {
    int length = 1;
    int nexts = 0;
    boolean continueSearch = true;

    while (continueSearch) {
      continueSearch = false;

      Token[] tokens = peekTokens(iterator, 3);
      // Extend by "comma, value" only when the token after the value is not an OPERATOR, so "a, b = c"
      // does not swallow b into the list.
      if (
          (tokens[0] != null) && (tokens[0].getType() == MySqlQueryGrammar.COMMA) &&
              (tokens[1] != null) && isFoldableToken(tokens[1]) &&
              ((tokens[2] == null) || (tokens[2].getType() != MySqlQueryGrammar.OPERATOR))
      ) {
        length += 2;
        continueSearch = true;
        iterator.next();
        iterator.next();
        nexts += 2;
      }
    }
    // The lookahead advanced the iterator; this puts it back on the first literal before the
    // caller replaces it.
    restoreIteratorStateAndForwardDirection(iterator, nexts);
    return length;
  }

  private boolean isFoldableToken(Token token) {
    return ((token.getType() == MySqlQueryGrammar.LITERAL) ||
        ((token.getType() == MySqlQueryGrammar.ID) &&
            "DEFAULT".equalsIgnoreCase(token.getText()))
    );
  }

  /**
   * One shared instance is inserted for every folded list; it renders as "?+" with type LITERAL_LIST.
   */
  static final Token LITERAL_LIST_METATOKEN = new NonCooperatingToken() {

    @Override
    public String getText() {
      return "?+";
    }

    @Override
    public int getType() {
      return MySqlQueryGrammar.LITERAL_LIST;
    }

    @Override
    public int getChannel() {
      return DEFAULT_CHANNEL;
    }
  };
}
