package com.zaltadex.idc.util.sqlfingerprinter;

import java.util.List;

import org.antlr.runtime.Token;

class MySqlLiteralReplacingTokensFilter extends MySqlTokensFilter {

  @Override
  void apply(List<Token> tokens, MySQLType mySQLType, int version) {
    for (Token token : tokens) {
      switch (token.getType()) {
        // LITERAL tokens become "?", and @@ and @ variables keep their prefix, so the list
        // folder still sees LITERAL afterwards.
        case MySqlQueryGrammar.LITERAL -> token.setText("?");
        case MySqlQueryGrammar.SYSTEM_VARIABLE -> token.setText("@@?");
        case MySqlQueryGrammar.USER_VARIABLE -> token.setText("@?");
      }
    }

  }
}
