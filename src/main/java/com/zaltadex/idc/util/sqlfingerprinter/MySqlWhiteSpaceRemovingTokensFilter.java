package com.zaltadex.idc.util.sqlfingerprinter;

import java.util.Iterator;
import java.util.List;

import org.antlr.runtime.Token;

/**
 * Removes the whitespace tokens, and the end-of-input token, so that only the tokens making up the
 * statement remain.
 */
class MySqlWhiteSpaceRemovingTokensFilter extends MySqlTokensFilter {

  @Override
  void apply(List<Token> tokens, MySQLType mySQLType, int serverVersion) {
    // Removing through the iterator shortens the list in place; removing inside a for-each loop
    // would throw ConcurrentModificationException.
    Iterator<Token> iterator = tokens.iterator();
    while (iterator.hasNext()) {
      Token token = iterator.next();
      if (token.getType() == MySqlQueryGrammar.WS || token.getType() == Token.EOF) {
        iterator.remove();
      }
    }
  }
}
