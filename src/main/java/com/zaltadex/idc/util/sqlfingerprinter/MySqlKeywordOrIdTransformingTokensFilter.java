package com.zaltadex.idc.util.sqlfingerprinter;

import java.util.List;

import org.antlr.runtime.Token;

/**
 * Transforms (keyword) tokens to uppercase and removes backquotes surrounding ID tokens.  If an ID contains two
 * consecutive backquotes, MySQL replaces them by a single backquote, so remove all the consecutive pairs and replace
 * by single backquotes.
 */
class MySqlKeywordOrIdTransformingTokensFilter extends MySqlTokensFilter {

  @Override
  void apply(List<Token> tokens, MySQLType mySQLType, int version) {
    // Tokens are changed in place through setText; the list itself is not restructured.
    for (Token token : tokens) {
      if (token.getType() == MySqlQueryGrammar.ID || token.getType() == MySqlQueryGrammar.OPERATOR) {
        // An ID token whose text starts with a backquote is treated as a quoted identifier;
        // other ID and OPERATOR tokens go to the keyword check.
        if (token.getType() == MySqlQueryGrammar.ID && isQuotedId(token.getText())) {
          String newTokenText = stripQuotesFromId(token.getText());
          newTokenText = replaceConsecutiveBackquotePairsBySingleBackquote(newTokenText);
          token.setText(newTokenText);
        } else {
          if (MySqlKeywords.looksLikeKeyword(token.getText(), mySQLType, version)) {
            token.setText(token.getText().toUpperCase());
          }
        }
      }
    }
  }

  private boolean isQuotedId(String text) {
    return !text.isEmpty() && text.charAt(0) == MySqlQueryFingerprinter.GRAVE_ACCENT;
  }

  private String stripQuotesFromId(String text) {
    int begin = 1;
    // A closing backquote is optional, so an unterminated identifier loses only its opening quote.
    int end = text.charAt(text.length() - 1) == MySqlQueryFingerprinter.GRAVE_ACCENT ? text.length() - 1 : text.length();
    return text.substring(begin, end);
  }

  private String replaceConsecutiveBackquotePairsBySingleBackquote(String text) {
    // Pairs are replaced left to right without overlap, so four backquotes in a row become two.
    return text.replaceAll("``", "`");
  }
}
