package com.zaltadex.idc.util.sqlfingerprinter;

import java.util.List;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;

/**
 * Lexer splitting a MySQL statement (comments already removed) into the tokens the fingerprint
 * filters work on. Whitespace is kept as {@link #WS} tokens on the hidden channel. A character that
 * cannot start any token is reported to the error list and skipped.
 */
public class MySqlQueryGrammar extends org.antlr.runtime.Lexer {

  public static final int COMMA = 15;
  /** The dot between the parts of a qualified name. */
  public static final int DOT = 18;
  /** Identifiers and keywords, backquoted or not. */
  public static final int ID = 27;
  /** Strings, numbers, hexadecimal and bit values, and the '?' placeholder. */
  public static final int LITERAL = 31;
  /** Meta-token of a folded literal list. */
  public static final int LITERAL_LIST = 32;
  public static final int LPAREN = 33;
  /** Meta-token of a folded list of multi-element tuples. */
  public static final int N_TUPLE_LIST = 42;
  /** Meta-token of a folded list of one-element tuples. */
  public static final int ONE_TUPLE_LIST = 50;
  public static final int OPERATOR = 51;
  public static final int RPAREN = 59;
  public static final int SEMI = 60;
  /** Other punctuation: braces, brackets and colons. */
  public static final int SYMBOL = 61;
  public static final int SYSTEM_VARIABLE = 62;
  public static final int USER_VARIABLE = 70;
  public static final int WS = 72;

  /**
   * Longer operators come before their prefixes because the first match wins: "<=>" is tried
   * before "<=", and "<=" before "<".
   */
  private static final String[] OPERATORS = {
      "<=>", "->>", "<<", ">>", "<=", ">=", "<>", "!=", "&&", "||", ":=", "->",
      "=", "<", ">", "+", "-", "*", "/", "%", "^", "&", "|", "~", "!"
  };
  private static final String SYMBOLS = "{}[]:";

  private List<QueryFingerprinterError> errorList;

  public MySqlQueryGrammar() {
    super();
  }

  public MySqlQueryGrammar(CharStream input) {
    super(input);
  }

  /**
   * Lexing errors are added to this list instead of being printed.
   */
  public void setErrorList(List<QueryFingerprinterError> errorList) {
    this.errorList = errorList;
  }

  @Override
  public void reportError(RecognitionException e) {
    if (errorList != null) {
      // CharStream.substring takes an inclusive end index, so this is the whole statement.
      String sqlText = input.substring(0, input.size() - 1);
      String errorText = getErrorMessage(e, getTokenNames());
      String errorPosition = "line " + e.line + ":" + e.charPositionInLine;
      errorList.add(new QueryFingerprinterLexingError(sqlText, e, errorText, errorPosition));
    }
  }

  @Override
  public void mTokens() throws RecognitionException {
    // The order of the branches matters. The quoted X'..' form is tested before identifiers, 0x
    // before plain numbers, and a dot followed by a digit before DOT.
    int c = input.LA(1);
    if (isWhitespace(c)) {
      state.type = WS;
      state.channel = Token.HIDDEN_CHANNEL;
      while (isWhitespace(input.LA(1))) {
        input.consume();
      }
    } else if (c == ',') {
      state.type = COMMA;
      input.consume();
    } else if (c == '(') {
      state.type = LPAREN;
      input.consume();
    } else if (c == ')') {
      state.type = RPAREN;
      input.consume();
    } else if (c == ';') {
      state.type = SEMI;
      input.consume();
    } else if (c == '?') {
      state.type = LITERAL;
      input.consume();
    } else if (c == '\'' || c == '"') {
      state.type = LITERAL;
      // Double-quoted text is a LITERAL here, never an identifier.
      consumeQuoted(c);
    } else if ((c == 'x' || c == 'X' || c == 'b' || c == 'B' || c == 'n' || c == 'N') && input.LA(2) == '\'') {
      // X'0F', B'101', N'text'
      state.type = LITERAL;
      // Consumes the x, b or n prefix; the rest is lexed as an ordinary single-quoted string, so
      // the whole of X'0F' is one LITERAL.
      input.consume();
      consumeQuoted('\'');
    } else if (c == '0' && (input.LA(2) == 'x' || input.LA(2) == 'X' || input.LA(2) == 'b' || input.LA(2) == 'B')
        && isHexDigit(input.LA(3))) {
      // 0x0F, 0b101; a following identifier character makes it an identifier
      input.consume();
      input.consume();
      while (isHexDigit(input.LA(1))) {
        input.consume();
      }
      state.type = LITERAL;
      if (isIdentifierChar(input.LA(1))) {
        state.type = ID;
        consumeIdentifier();
      }
    } else if (isDigit(c) || (c == '.' && isDigit(input.LA(2)))) {
      // ".5" gets here as well; a dot before anything but a digit becomes DOT below.
      state.type = consumeNumberOrIdentifier();
    } else if (c == '.') {
      state.type = DOT;
      input.consume();
    } else if (c == '`' || isIdentifierStart(c)) {
      state.type = ID;
      consumeIdentifier();
    } else if (c == '@') {
      input.consume();
      if (input.LA(1) == '@') {
        input.consume();
        state.type = SYSTEM_VARIABLE;
      } else {
        state.type = USER_VARIABLE;
      }
      // Quoted names such as @'a b' or @`x` end at their closing quote.
      int v = input.LA(1);
      if (v == '\'' || v == '"' || v == '`') {
        consumeQuoted(v);
      } else if (isIdentifierChar(v)) {
        // names may be qualified, as in @@session.sql_mode
        while (isIdentifierChar(input.LA(1)) || (input.LA(1) == '.' && isIdentifierChar(input.LA(2)))) {
          input.consume();
        }
      } else {
        // Raised, for example, when "@" is followed by a space; the error goes to reportError.
        throw new NoViableAltException("variable name", 0, 0, input);
      }
    } else if (SYMBOLS.indexOf(c) >= 0) {
      state.type = SYMBOL;
      input.consume();
    } else {
      // Each operator is tried in array order, and only the first match is consumed.
      for (String operator : OPERATORS) {
        if (lookingAt(operator)) {
          state.type = OPERATOR;
          for (int i = 0; i < operator.length(); i++) {
            input.consume();
          }
          return;
        }
      }
      // No token can begin with this character.
      throw new NoViableAltException("", 0, 0, input);
    }
  }

  /**
   * A quoted string or identifier; a backslash escapes the next character (not in backquotes) and
   * a doubled quote stands for one. An unterminated one runs to the end of the input.
   */
  private void consumeQuoted(int quote) {
    // Consumes the opening quote.
    input.consume();
    while (true) {
      int c = input.LA(1);
      // An unterminated string or name keeps everything up to the end of the input.
      if (c == CharStream.EOF) {
        return;
      }
      input.consume();
      if (c == '\\' && quote != '`') {
        // Checking for EOF means a trailing backslash never consumes past the end.
        if (input.LA(1) != CharStream.EOF) {
          input.consume();
        }
      } else if (c == quote) {
        // A doubled quote stays inside the token: 'it''s' is a single LITERAL.
        if (input.LA(1) == quote) {
          input.consume();
        } else {
          return;
        }
      }
    }
  }

  /**
   * A plain or backquoted name.
   */
  private void consumeIdentifier() {
    if (input.LA(1) == '`') {
      consumeQuoted('`');
    } else {
      while (isIdentifierChar(input.LA(1))) {
        input.consume();
      }
    }
  }

  /**
   * 12, 1.5, .5, 1e10, 2.5E-3; digits followed by identifier characters (e.g. 1abc) make an
   * identifier.
   */
  private int consumeNumberOrIdentifier() {
    while (isDigit(input.LA(1))) {
      input.consume();
    }
    // "1e10" stays a number, while "1abc" and a bare "1e" become one ID.
    if (isIdentifierChar(input.LA(1)) && !isExponent()) {
      consumeIdentifier();
      return ID;
    }
    // A dot followed by a letter or backquote is not taken, so in "1.x" only "1" is the LITERAL
    // and the dot becomes DOT.
    if (input.LA(1) == '.' && isDigit(input.LA(2))) {
      input.consume();
      while (isDigit(input.LA(1))) {
        input.consume();
      }
    } else if (input.LA(1) == '.' && !isIdentifierStart(input.LA(2)) && input.LA(2) != '`') {
      // 1. is a number too
      input.consume();
    }
    // An exponent needs at least one digit, so "1.5e" ends the number before the "e".
    if (isExponent()) {
      input.consume();
      if (input.LA(1) == '+' || input.LA(1) == '-') {
        input.consume();
      }
      while (isDigit(input.LA(1))) {
        input.consume();
      }
    }
    return LITERAL;
  }

  private boolean isExponent() {
    int c = input.LA(1);
    if (c != 'e' && c != 'E') {
      return false;
    }
    int next = input.LA(2);
    return isDigit(next) || ((next == '+' || next == '-') && isDigit(input.LA(3)));
  }

  /**
   * The EOF value never equals a character, so text running past the end does not match.
   */
  private boolean lookingAt(String text) {
    for (int i = 0; i < text.length(); i++) {
      if (input.LA(i + 1) != text.charAt(i)) {
        return false;
      }
    }
    return true;
  }

  private static boolean isWhitespace(int c) {
    return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f';
  }

  private static boolean isDigit(int c) {
    return c >= '0' && c <= '9';
  }

  private static boolean isHexDigit(int c) {
    return isDigit(c) || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
  }

  private static boolean isIdentifierStart(int c) {
    // Every non-ASCII character counts as part of a name.
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c == '$' || c >= 0x80;
  }

  private static boolean isIdentifierChar(int c) {
    return isIdentifierStart(c) || isDigit(c);
  }
}
