package com.zaltadex.idc.util.sqlfingerprinter;

import java.util.List;

import org.antlr.runtime.Token;

class MySqlLiteralReplacingTokensFilter extends MySqlTokensFilter {

  @Override
  void apply(List<Token> tokens, MySQLType mySQLType, int version) {
    // token types are MySqlQueryGrammar token types
    for (Token token : tokens) {
      switch (token.getType()) {
        // Type 31 literals become "?", and @@ and @ variables keep their prefix, so the list
        // folder still sees type 31 afterwards.
        case 31 -> token.setText("?");
        case 62 -> token.setText("@@?");
        case 70 -> token.setText("@?");
      }
    }

  }
}
