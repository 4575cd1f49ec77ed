/*
 * Turns MySQL query text into a fingerprint in four stages. First it strips ordinary comments,
 * leaving the openers of execution comments in place. Next it unwraps or drops those execution
 * comments according to the configured server type and version. Then it lexes the text with an
 * ANTLR grammar and runs a fixed chain of filters that rewrite the token list in place, before
 * joining the token texts with single spaces. Both text passes use skipQuotedString to copy quoted
 * strings and backquoted identifiers untouched. The instance holds only the final type and
 * version, and any exception yields the raw text plus one error.
 */
package com.zaltadex.idc.util.sqlfingerprinter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.Token;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Normalizes MySQL query text into its fingerprint form using an ANTLR lexer and a chain of token filters.
 */
public class MySqlQueryFingerprinter {

  protected final Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * Defaults the server type to MYSQL.
   */
  public MySqlQueryFingerprinter(int mySqlVersion) {
    this(mySqlVersion, MySQLType.MYSQL);
  }

  public MySqlQueryFingerprinter(int mySqlVersion, MySQLType type) {
    this.mysqlVersion = mySqlVersion;
    this.mysqlType = type;
  }

  /**
   * Normalizes a SQL query string to its "fingerprint" form.
   *
   * @param rawSql The raw and unprocessed SQL query string.
   * @return the result holding the normalized (a.k.a. fingerprinted) SQL query string and any errors.
   */
  public QueryFingerprinterResult normalize(String rawSql) {
    try {
      return normalizeImpl(rawSql);
    } // on any error fall back to the raw query text
    catch (Exception e) {
      // The fallback returns the input unchanged with a single error carrying the query and the
      // exception, so callers always get a result object.
      QueryFingerprinterResult fallbackResult = new QueryFingerprinterResult();
      fallbackResult.setNormalizedQuery(rawSql);
      fallbackResult.setErrorList(Arrays.asList(new QueryFingerprinterError[] {new QueryFingerprinterError(rawSql, e)}));

      return fallbackResult;
    }

  }

  private QueryFingerprinterResult normalizeImpl(String rawSql) {
    if (logger.isTraceEnabled()) {
      logger.trace("Original SQL Text: {}", rawSql);
    }
    // Remove comments outside of quoted strings, keeping MySQL Execution Comments
    String strippedSqlLikeCommentsSQL = stripSqlLikeComments(rawSql);
    if (logger.isTraceEnabled()) {
      logger.trace("SQL Text after first processing: {}", strippedSqlLikeCommentsSQL);
    }
    // Unwrap MySQL Execution Comments code
    String preprocessedSql = preprocessSqlString(strippedSqlLikeCommentsSQL);
    if (logger.isTraceEnabled()) {
      logger.trace("SQL Text after second processing: {}", preprocessedSql);
    }

    // Tokenize our message
    LexerResults lexerResults = tokenizeSqlString(preprocessedSql);
    List<Token> tokens = lexerResults.tokenList;
    // The filters replace and remove tokens through iterators, and a LinkedList keeps those
    // in-place removals cheap.
    tokens = new LinkedList<Token>(tokens);

    // The filters mutate this list, and the joined text is read only after all of them have run.
    transformTokens(tokens);

    String normalizedSql = tokenListToString(tokens);

    if (logger.isTraceEnabled()) {
      logger.trace("SQL Text after after normalization: {}", normalizedSql);
    }
    QueryFingerprinterResult qryfResult = new QueryFingerprinterResult();
    qryfResult.setNormalizedQuery(normalizedSql);
    // Only lexer errors are reported; filter exceptions end in the fallback path of normalize.
    qryfResult.setErrorList(lexerResults.errorList);

    return qryfResult;
  }

  /**
   * Removes '#', '-- ' and C-like comments outside of quoted strings and identifiers, keeping the start of MySQL and
   * MariaDB execution comments.
   */
  private String stripSqlLikeComments(String rawSql) {
    StringBuilder sb = new StringBuilder();
    int rawSqlLength = rawSql.length();
    int curPos = 0;
    int stringEndPos;
    int j;
    while (curPos < rawSqlLength) {
      char curChar = rawSql.charAt(curPos);
      switch (curChar) {
      case SINGLE_QUOTE:
      case DOUBLE_QUOTE:
        // Index of the closing quote, or of the last character when the string is unterminated;
        // the +1 therefore copies the whole quoted text.
        stringEndPos = skipQuotedString(curChar, rawSql, curPos, true);
        sb.append(rawSql.substring(curPos, stringEndPos + 1));
        curPos = stringEndPos + 1;
        break;
      case HASH_CHARACTER:
        // Skip up to the end of the line
        while (curPos < rawSqlLength && rawSql.charAt(curPos) != '\n') {
          curPos++;
        }
        break;
      case DASH_CHAR:
        // With fewer than three characters left, a dash cannot start "-- x", so the rest is copied
        // as is.
        if (curPos + 2 >= rawSqlLength) {
          sb.append(rawSql.substring(curPos, rawSqlLength));
          curPos = rawSqlLength;
        } else if (rawSql.charAt(curPos + 1) == DASH_CHAR && isWhiteSpaceExceptNewLine(rawSql, curPos)) {
          j = curPos + 3;
          while (j < rawSqlLength && rawSql.charAt(j) != '\n') {
            j++;
          }
          // We processed and now skip the line
          curPos = j;
        } else {
          curPos++;
          sb.append(curChar);
        }
        break;
      case SLASH_CHAR:
        if (curPos + 1 >= rawSqlLength) {
          sb.append(rawSql.substring(curPos, rawSqlLength));
          curPos = rawSqlLength;
        } else {
          if (rawSql.charAt(curPos + 1) == '*') {
            if (curPos + 2 < rawSqlLength && rawSql.charAt(curPos + 2) == '!') {
              // mark comment start after MySQL execution comment start
              sb.append(curChar);
              curPos++;
            } else if (curPos + 3 < rawSqlLength && rawSql.charAt(curPos + 2) == 'M' && rawSql.charAt(curPos + 3) == '!') {
              // mark comment start after MariaDB execution comment start
              sb.append(curChar);
              curPos++;
            } else {
              curPos = endOfCLikeCommentPosition(rawSql, curPos);
              break;
            }
          } else {
            curPos++;
            sb.append(curChar);
          }
        }
        break;
      case GRAVE_ACCENT:
        // Backquoted identifiers are copied as they are, without backslash escaping.
        stringEndPos = skipQuotedString(curChar, rawSql, curPos, false);
        sb.append(rawSql.substring(curPos, stringEndPos + 1));
        curPos = stringEndPos + 1;
        break;
      default:
        sb.append(curChar);
        curPos++;
        break;
      }
    }
    return sb.toString();
  }

  /**
   * Unwraps MySQL execution comments (and MariaDB ones when normalizing for MariaDB) and removes the remaining C-like
   * comments outside of quoted strings and identifiers.
   */
  private String preprocessSqlString(String rawSql) {
    StringBuilder sb = new StringBuilder();
    int rawSqlLength = rawSql.length();
    int curPos = 0;
    int stringEndPos;
    while (curPos < rawSqlLength) {
      char curChar = rawSql.charAt(curPos);
      switch (curChar) {
      case DOUBLE_QUOTE:
      case SINGLE_QUOTE:
        stringEndPos = skipQuotedString(curChar, rawSql, curPos, true);
        sb.append(rawSql.substring(curPos, stringEndPos + 1));
        curPos = stringEndPos + 1;
        break;
      case SLASH_CHAR:
        if (curPos + 1 >= rawSqlLength) {
          sb.append(rawSql.substring(curPos, rawSqlLength));
          curPos = rawSqlLength;
        } else {
          if (rawSql.charAt(curPos + 1) == '*') {
            if (curPos + 2 < rawSqlLength && rawSql.charAt(curPos + 2) == '!') {
              curPos = processExecutionComment(rawSql, sb, curPos, false);
            } else if (curPos + 3 < rawSqlLength && mysqlType == MySQLType.MARIADB && rawSql.charAt(curPos + 2) == 'M'
                && rawSql.charAt(curPos + 3) == '!') {
              curPos = processExecutionComment(rawSql, sb, curPos, true);
            } else {
              curPos = endOfCLikeCommentPosition(rawSql, curPos);
            }
          } else {
            curPos++;
            sb.append(curChar);
          }
        }
        break;
      case GRAVE_ACCENT:
        // Backquoted identifiers are copied as they are, without backslash escaping.
        stringEndPos = skipQuotedString(curChar, rawSql, curPos, false);
        sb.append(rawSql.substring(curPos, stringEndPos + 1));
        curPos = stringEndPos + 1;
        break;
      default:
        sb.append(curChar);
        curPos++;
        break;
      }
    }
    return sb.toString();
  }

  private int endOfCLikeCommentPosition(String rawSql, int curPos) {
    boolean inComment;
    int commentPos;
    int rawSqlLength;
    rawSqlLength = rawSql.length();
    commentPos = curPos + 2;
    inComment = true;
    while (inComment) {
      commentPos++;
      // An unterminated comment ends the scan at the end of the text, so the rest of the query is
      // dropped.
      if (commentPos >= rawSqlLength || commentPos + 1 >= rawSqlLength) {
        inComment = false;
      } else if (rawSql.charAt(commentPos) == '*' && rawSql.charAt(commentPos + 1) == '/') {
        inComment = false;
      }
    }
    return Math.min(commentPos + 2, rawSqlLength);
  }

  private int processExecutionComment(String rawSql, StringBuilder sb, int curPos, boolean mariaDBStyleExecComment) {
    int rawSqlLength = rawSql.length();
    int startOfMySQLCode = curPos + 3;
    if (mariaDBStyleExecComment) {
      ++startOfMySQLCode;
    }
    boolean skipComment = false;
    int extractedVersionNumber;
    extractedVersionNumber = extractVersionNumber(rawSql, startOfMySQLCode);
    if (extractedVersionNumber != MySqlQueryFingerprinter.NOT_MYSQL_VERSION_NUMBER) {
      if (mysqlType == MySQLType.MARIADB && !mariaDBStyleExecComment && extractedVersionNumber >= 50700) {
        // When normalizing for MariaDB, plain execution comments for version 5.7.0 or later are ignored
        skipComment = true;
      }
      // Versions compare as plain integers in the same five-digit form as the comment's digits;
      // without digits the code starts right after the "!" and is always kept unless skipped
      // above.
      if (mysqlVersion >= extractedVersionNumber) {
        startOfMySQLCode += 5;
      } else {
        // Skip the execution comment as we run an older MySQL version
        skipComment = true;
      }
    }
    // Find the end of the execution comment
    int endOfMySQLCode = startOfMySQLCode;
    boolean inExecComment = true;
    boolean truncatedComment = false;
    while (inExecComment) {
      if (endOfMySQLCode >= rawSqlLength || endOfMySQLCode + 1 >= rawSqlLength) {
        truncatedComment = true;
        inExecComment = false;
      } else if (rawSql.charAt(endOfMySQLCode) == '*') {
        if (rawSql.charAt(endOfMySQLCode + 1) == '/') {
          inExecComment = false;
        } else {
          endOfMySQLCode++;
        }
      } else {
        endOfMySQLCode++;
      }
    }
    if (!skipComment) {
      if (truncatedComment) {
        sb.append(rawSql.substring(startOfMySQLCode, Math.min(endOfMySQLCode + 2, rawSqlLength)));
      } else {
        sb.append(rawSql.substring(startOfMySQLCode, endOfMySQLCode));
      }
    }
    return Math.min(endOfMySQLCode + 2, rawSqlLength);
  }

  /**
   * Callers must ensure curPos+2 is in range; newline is excluded because "--" directly before a
   * line break is not treated as a comment start here.
   */
  private boolean isWhiteSpaceExceptNewLine(String rawSql, int curPos) {
    return rawSql.charAt(curPos + 2) == ' ' || rawSql.charAt(curPos + 2) == '\t' || rawSql.charAt(curPos + 2) == '\r';
  }

  /**
   * Scans from the opening quote at curPos and returns the index of the closing one. A doubled
   * quote such as 'it''s' continues the string. With allowEscaping, a quote preceded by a single
   * backslash continues it, but one preceded by two backslashes ends it. An unterminated string
   * returns the last index of the text.
   */
  private int skipQuotedString(char quoteChar, String rawSql, int curPos, boolean allowEscaping) {
    int rawSqlLength = rawSql.length();
    boolean endOfString = false;
    int searchPos = curPos;
    while (!endOfString) {
      searchPos++;
      if (searchPos >= rawSqlLength) {
        searchPos--;
        break;
      }
      if (rawSql.charAt(searchPos) == quoteChar) {
        endOfString = true;
        if (allowEscaping) {
          if ((rawSql.charAt(searchPos - 1) == ESCAPE_CHAR) && (rawSql.charAt(searchPos - 2) != ESCAPE_CHAR)) {
            endOfString = false;
          }
        }
        if (endOfString && searchPos + 1 < rawSqlLength) {
          if (rawSql.charAt(searchPos + 1) == quoteChar) {
            endOfString = false;
            searchPos++;
          }
        }
      }
    }
    return searchPos;
  }

  /**
   * Checks for an integer in the next 5 characters of the query. These should be like 00000 or 80000. But that doesn't
   * necessary tell us which MySQL version that was as execution comments might be used in statements that were
   * introduced in later MySQL versions than the one that is required to understand the execution comment.
   */
  private int extractVersionNumber(String rawSql, int position) {
    int rawSqlLength = rawSql.length();
    if (position + 4 >= rawSqlLength) {
      return MySqlQueryFingerprinter.NOT_MYSQL_VERSION_NUMBER;
    }
    String versionString = rawSql.substring(position, position + 5);
    if (isInteger(versionString)) {
      return Integer.parseInt(versionString);
    } else {
      return MySqlQueryFingerprinter.NOT_MYSQL_VERSION_NUMBER;
    }
  }

  public static boolean isInteger(String str) {
    if (str == null) {
      return false;
    }
    int length = str.length();
    if (length == 0) {
      return false;
    }
    int i = 0;
    if (str.charAt(0) == '-') {
      if (length == 1) {
        return false;
      }
      i = 1;
    }
    for (; i < length; i++) {
      char c = str.charAt(i);
      // Rejects any character outside '0' to '9'; an optional leading minus is allowed, so "-1234"
      // also counts as an integer.
      if (c <= '/' || c >= ':') {
        return false;
      }
    }
    return true;
  }

  /**
   * The lexer appends its errors to errorList while fill() reads every token up to the end of
   * input.
   */
  private LexerResults tokenizeSqlString(String sqlText) {
    List<QueryFingerprinterError> errorList = new ArrayList<QueryFingerprinterError>();
    MySqlQueryGrammar lexer = new MySqlQueryGrammar();
    lexer.setErrorList(errorList);
    lexer.setCharStream(new ANTLRStringStream(sqlText));
    CommonTokenStream tokenStream = new CommonTokenStream(lexer);
    tokenStream.fill();
    return new LexerResults(new ArrayList<Token>(tokenStream.getTokens()), errorList);
  }

  class LexerResults {

    List<Token> tokenList;
    List<QueryFingerprinterError> errorList;

    LexerResults(List<Token> tokenList, List<QueryFingerprinterError> errorList) {
      this.tokenList = tokenList;
      this.errorList = errorList;
    }

    public List<Token> getTokenList() {
      return tokenList;
    }

    public void setTokenList(List<Token> tokenList) {
      this.tokenList = tokenList;
    }

    public List<QueryFingerprinterError> getErrorList() {
      // Read-only view of the list; normalizeImpl reads the field directly instead.
      return Collections.unmodifiableList(errorList);
    }

    public void setErrorList(List<QueryFingerprinterError> errorList) {
      this.errorList = errorList;
    }
  }

  private void transformTokens(List<Token> tokens) {
    for (MySqlTokensFilter filter : FILTERS) {
      filter.apply(tokens, mysqlType, mysqlVersion);
    }
  }

  /**
   * Joins token texts with one space between them, whatever spacing the input had.
   */
  private String tokenListToString(List<Token> tokens) {
    StringBuilder buffer = new StringBuilder();
    for (Token token : tokens) {
      if (buffer.length() != 0) {
        buffer.append(' ');
      }
      buffer.append(token.getText());
    }
    return buffer.toString();
  }

  /**
   * Shared by all instances; type and version are passed on each call. The order matters: literals
   * become "?" before list folding, which still sees them typed LITERAL, and keyword uppercasing
   * runs last on the surviving tokens.
   */
  private static final List<MySqlTokensFilter> FILTERS = List.of(
      new MySqlWhiteSpaceRemovingTokensFilter(),
      new MySqlUnaryOperatorRemovingTokensFilter(),
      new MySqlLiteralReplacingTokensFilter(),
      new MySqlLiteralListFoldingTokensFilter(),
      new MySqlTupleListFoldingTokensFilter(),
      new MySqlKeywordOrIdTransformingTokensFilter()
  );

  public static final char ESCAPE_CHAR = '\\';

  public static final char SINGLE_QUOTE = '\'';
  public static final char DOUBLE_QUOTE = '"';
  public static final char DASH_CHAR = '-';
  public static final char SLASH_CHAR = '/';
  public static final char GRAVE_ACCENT = '`';
  public static final char HASH_CHARACTER = '#';

  /**
   * Returned by extractVersionNumber when no five-digit version follows the execution comment
   * opener.
   */
  public static final int NOT_MYSQL_VERSION_NUMBER = -1;

  /**
   * Compared against the five-digit version of each execution comment to decide whether its code
   * is kept.
   */
  private final int mysqlVersion;
  private final MySQLType mysqlType;
}
