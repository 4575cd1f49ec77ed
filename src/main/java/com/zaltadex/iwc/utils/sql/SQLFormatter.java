package com.zaltadex.iwc.utils.sql;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.utils.SqlFormatter;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a single SqlFormatter and keeps the grouped options here, so that each grouped setter can
 * resend the whole group with the other values it holds.
 */
public class SQLFormatter
{
   private static final Logger LOGGER = LoggerFactory.getLogger(SQLFormatter.class);
   /**
    * One instance for the whole wrapper. The language and every option are set on it, and then it
    * formats, so the settings in use are whatever was set last.
    */
   private SqlFormatter sqlForm;

   // properties 1
   private boolean sourceSQLEnclosed = false; // remove source enclosed character to pretty formatting SQL. At default,
                                              // single line SQL.
   private String sourceSQLEnclosedChar = "\""; // the characters that enclosed in source SQL and need to be removed. At
                                                // default, double quotation.

   // properties 2
   private int spacesPerLevel = 8;// the spaces per level of indent, at default 8
   /**
    * Sent with spacesPerLevel as one indentation call, so changing either value resends both.
    */
   private boolean useTab = false;// use tab for indention instead of spaces, at default no

   // properties 3
   private boolean linebreakBeforeComma = false;
   /**
    * The six line break flags below always go out together through setLineBreak, so a setter that
    * changes one also resends the other five as they stand here.
    */
   private boolean linebreakAfterComma = true;
   private boolean linebreakBeforeAnd = true;
   private boolean linebreakAfterAnd = false;
   private boolean linebreakSubSelectBracket = true;
   private boolean linebreakConditionBracket = true;

   // properties 4
   private boolean upperCaseKeyword = true;
   /**
    * Sent together with upperCaseKeyword through setCase.
    */
   private boolean upperCaseStatement = false;

   /**
    * Maps database types to formatter language names. Azure SQL DB and Azure SQL MI share the SQL
    * Server language. A type not listed here gets DEFAULT_SQL_LANGUAGE.
    */
   private Map<DatabaseType, String> languageMap;
   private static final String DEFAULT_SQL_LANGUAGE = "Any SQL";

   /**
    * The enclosure, indentation, line break and case defaults in the fields are not pushed to
    * sqlForm here. They reach it only after the matching setter has been called once.
    */
   public SQLFormatter()
   {
      sqlForm = new SqlFormatter();

      languageMap = new HashMap<>();
      languageMap.put(DatabaseType.ORACLE, "Oracle");
      languageMap.put(DatabaseType.SQLSERVER, "SQL Server");
      languageMap.put(DatabaseType.AZURESQLDB, "SQL Server");
      languageMap.put(DatabaseType.AZURESQLMI, "SQL Server");
      languageMap.put(DatabaseType.SYBASE, "Sybase");
      languageMap.put(DatabaseType.DB2, "DB2/UDB");
   }

   /**
    * Synchronized because the language is set on the shared sqlForm and the format call follows
    * right after. Without the lock, another thread could change the language between the two
    * calls.
    */
   public synchronized String formatSQLAsString(String sourceSql, DatabaseType databaseType)
   {
      // Never throws. An empty input, an empty or blank result, or any exception all give null, so
      // callers must handle null.
      try
      {
         // Null or empty input returns null without a warning being logged.
         if (StringUtils.isEmpty(sourceSql))
         {
            return null;
         }
         // Pick the formatting language for the database type, falling back to the generic one
         String language = languageMap.get(databaseType);
         // A null databaseType also ends up here, because HashMap allows a null key.
         if (language == null)
         {
            language = DEFAULT_SQL_LANGUAGE;
         }
         sqlForm.setLanguage(language);
         String formattedSQL = sqlForm.format(sourceSql);
         // A result made only of whitespace counts as a failure and is logged with the source
         // text.
         if (formattedSQL == null || formattedSQL.trim().isEmpty())
         {
            LOGGER.warn("SQL text was not formatted [text={}]", sourceSql);
            return null;
         }
         return formattedSQL;
      }
      catch (Exception e)
      {
         // The exception is passed as the last argument, and a {} placeholder uses it, so SLF4J
         // formats it into the message rather than logging its stack trace.
         LOGGER.warn("Error formatting SQL text [text={}]: {}", sourceSql, e);
         return null;
      }
   }

   /**
    * Resends the current enclosing character with the new flag, because both go to sqlForm in one
    * call.
    */
   public void setSourceSQLEnclosed(boolean sourceSQLEnclosed)
   {
      this.sourceSQLEnclosed = sourceSQLEnclosed;
      setSourceSQL();
   }

   /**
    * Resends the current enclosed flag with the new character.
    */
   public void setSourceSQLEnclosedCharacter(String sourceSQLEnclosedChar)
   {
      this.sourceSQLEnclosedChar = sourceSQLEnclosedChar;
      setSourceSQL();
   }

   /**
    * Both values always go together in one call, so this is the only place they reach sqlForm.
    */
   private void setSourceSQL()
   {
      sqlForm.setSourceEnclosed(sourceSQLEnclosed, sourceSQLEnclosedChar);
   }

   public void setQuoteCharacter(String value)
   {
      sqlForm.setQuoteCharacter(value);
   }

   /**
    * Sets SQL statement text and formatting configuration information
    * 
    * @param formatSql String Language variable in String datatype
    */
   @SuppressWarnings("unused")
   public void setFormatLanguage(String formatSql)
   {
      sqlForm.setFormatLanguage(formatSql);
   }

   /**
    * Sets AddAlignmentAs
    * 
    * @param alignmentAs Boolean alignment for AS keyword
    */
   @SuppressWarnings("unused")
   public void setAlignmentAs(boolean alignmentAs)
   {
      sqlForm.setAlignmentAs(alignmentAs);
   }

   /**
    * Sets AddAlignmentEqual
    * 
    * @param alignmentEqual Boolean alignment for equal sign
    */
   @SuppressWarnings("unused")
   public void setAlignmentEqual(boolean alignmentEqual)
   {
      sqlForm.setAlignmentEqual(alignmentEqual);
   }

   /**
    * Sets AddAlignmentOperator
    * 
    * @param operator Boolean alignment for operator
    */
   @SuppressWarnings("unused")
   public void setAlignmentOperator(boolean operator)
   {
      sqlForm.setAlignmentOperator(operator);
   }

   /**
    * Sets AddAlignmentKeyword
    * 
    * @param keyword Boolean alignment for keyword
    */
   @SuppressWarnings("unused")
   public void setAlignmentKeyword(boolean keyword)
   {
      sqlForm.setAlignmentKeyword(keyword);
   }

   /**
    * Sets AddAlignmentComment
    * 
    * @param alignmentComment Boolean alignment for comments
    */
   @SuppressWarnings("unused")
   public void setAlignmentComment(boolean alignmentComment)
   {
      sqlForm.setAlignmentComment(alignmentComment);
   }

   /**
    * Sets AddAlignmentDeclaration
    * 
    * @param alignmentDeclaration Boolean alignment for DECLARE
    */
   @SuppressWarnings("unused")
   public void setAlignmentDeclaration(boolean alignmentDeclaration)
   {
      sqlForm.setAlignmentDeclaration(alignmentDeclaration);
   }

   /**
    * Sets SpacesPerLevel property
    * 
    * @param spacesPerLevel, the spaces per level of indent.
    */
   @SuppressWarnings("unused")
   public void setIndentSpacesPerLevel(int spacesPerLevel)
   {
      // Changing only the width still resends the current useTab value.
      this.spacesPerLevel = spacesPerLevel;
      setIndentation();
   }

   /**
    * Sets UseTab property
    * 
    * @param useTab, whether use tab for indention instead of spaces.
    */
   @SuppressWarnings("unused")
   public void setUseTabsForIdention(boolean useTab)
   {
      this.useTab = useTab;
      setIndentation();
   }

   /**
    * Both indentation values always go together, so each of the two setters calls this.
    */
   private void setIndentation()
   {
      sqlForm.configureIndentation(this.spacesPerLevel, this.useTab);
   }

   /**
    * Sets AddDoubleIndentionForMasterKeyword
    * 
    * @param doubleIndent Boolean indentation for Keywords SELECT, FROM, WHERE
    */
   @SuppressWarnings("unused")
   public void setDoubleIndentionForMasterKeyword(boolean doubleIndent)
   {
      sqlForm.setDoubleIndentionForMasterKeyword(doubleIndent);
   }

   /**
    * Sets ANDOR indentation
    * 
    * @param andor Boolean Indentation for statements between AND/OR
    */
   @SuppressWarnings("unused")
   public void setAndOrIndentation(boolean andor)
   {
      sqlForm.setAndOrIndentation(andor);
   }

   /**
    * Sets SuppressSpace
    * 
    * @param suppressSpace Boolean Option to remove all spaces
    */
   @SuppressWarnings("unused")
   public void setSuppressSpace(boolean suppressSpace)
   {
      sqlForm.setSuppressSpace(suppressSpace);
   }

   /**
    * Sets Equal Spacing Options
    * 
    * @param equalSpace 3 Choices unchangedSpaceEqual, noSpacesAroundEqual, oneSpaceAroundEqual
    */
   @SuppressWarnings("unused")
   public void setEqualSpaces(String equalSpace)
   {
      // Any value other than these three names, including null, is dropped without notice and the
      // earlier setting stays.
      if ("unchangedSpaceEqual".equals(equalSpace) || "noSpacesAroundEqual".equals(equalSpace) ||
          "oneSpaceAroundEqual".equals(equalSpace))
      {
         sqlForm.setEqualSpaces(equalSpace);
      }
   }

   /**
    * Sets Comma Spacing Options
    * 
    * @param commaSpace 5 Choices
    *           unchangedSpaceComma,noSpacesAroundComma,oneSpaceBeforeCommma,oneSpaceAfterComma,oneSpaceAroundComma
    */
   @SuppressWarnings("unused")
   public void setCommaSpaces(String commaSpace)
   {
      // Only these five spellings are passed on. The triple m in oneSpaceBeforeCommma must match
      // exactly, and any other value is dropped without notice.
      if ("unchangedSpaceComma".equals(commaSpace) || "noSpacesAroundComma".equals(commaSpace) ||
          "oneSpaceBeforeCommma".equals(commaSpace) || "oneSpaceAfterComma".equals(commaSpace) ||
          "oneSpaceAroundComma".equals(commaSpace))
      {
         sqlForm.setCommaSpaces(commaSpace);
      }
   }

   /**
    * Sets Bracket Spacing Options
    * 
    * @param bracket bracket spacing option
    */
   @SuppressWarnings("unused")
   public void setBracketSpaces(String bracket)
   {
      // Unlike the equal and comma setters, this passes the value on without checking it.
      sqlForm.setBracketSpaces(bracket);
   }

   /**
    * Sets Linebreak property for AND OR... Statements and Keywords
    * 
    * @param breakBetween Boolean option for break lines between keyword for AND, OR, JOIN
    */
   @SuppressWarnings("unused")
   public void setLinebreakKeyword(boolean breakBetween)
   {
      sqlForm.setLinebreakKeyword(breakBetween);
   }

   /**
    * Sets linebreak property of commas
    * @param linebreakBeforeComma boolean
    */
   public void setLinebreakBeforeComma(boolean linebreakBeforeComma)
   {
      this.linebreakBeforeComma = linebreakBeforeComma;
      setLineBreak();
   }
   
   /**
    * Sets linebreak property of commas
    * @param linebreakAfterComma boolean
    */
   public void setLinebreakAfterComma(boolean linebreakAfterComma)
   {
      this.linebreakAfterComma = linebreakAfterComma;
      setLineBreak();
   }

   /**
    * Sets linebreak property of ands
    * @param linebreakBeforeAnd boolean
    */
   public void setLinebreakBeforeAnd(boolean linebreakBeforeAnd)
   {
      this.linebreakBeforeAnd = linebreakBeforeAnd;
      setLineBreak();
   }

   /**
    * Sets linebreak property of after ands
    * @param linebreakAfterAnd boolean
    */
   public void setLinebreakAfterAnd(boolean linebreakAfterAnd)
   {
      this.linebreakAfterAnd = linebreakAfterAnd;
      setLineBreak();
   }

   /**
    * Sets linebreak property of subselect bracket
    * @param linebreakSubSelectBracket boolean
    */
   public void setLinebreakSubSelectBracket(boolean linebreakSubSelectBracket)
   {
      this.linebreakSubSelectBracket = linebreakSubSelectBracket;
      setLineBreak();
   }

   /**
    * Sets linebreak property of condition bracket
    * @param linebreakConditionBracket boolean
    */
   public void setLinebreakConditionBracket(boolean linebreakConditionBracket)
   {
      this.linebreakConditionBracket = linebreakConditionBracket;
      setLineBreak();
   }

   /**
    * Sends all six line break flags in one call, so each single flag setter keeps the other five
    * as last set.
    */
   private void setLineBreak()
   {
      sqlForm.setLineBreakRules(this.linebreakBeforeComma, this.linebreakAfterComma, this.linebreakBeforeAnd,
               this.linebreakAfterAnd, this.linebreakSubSelectBracket, this.linebreakConditionBracket);
      sqlForm.setLineBreakRules(this.linebreakBeforeComma, this.linebreakAfterComma, this.linebreakBeforeAnd,
               this.linebreakAfterAnd, this.linebreakSubSelectBracket, this.linebreakConditionBracket);
   }

   /**
    * Sets Linebreak after CASE property
    * 
    * @param breakCase Boolean option for breaking lines in CASE
    */
   @SuppressWarnings("unused")
   public void setLinebreakCase(boolean breakCase)
   {
      sqlForm.setLinebreakCase(breakCase);
   }

   /**
    * Sets Linebreak before WHEN property
    * 
    * @param breakCaseWhen Boolean option for breaking lines in CASE WHEN
    */
   @SuppressWarnings("unused")
   public void setLinebreakCaseWhen(boolean breakCaseWhen)
   {
      sqlForm.setLinebreakCaseWhen(breakCaseWhen);
   }

   /**
    * Sets Linebreak before AND/OR property
    * 
    * @param breakCaseAndOr Boolean option for breaking lines in CASE AND/OR
    */
   @SuppressWarnings("unused")
   public void setLinebreakCaseAndOr(boolean breakCaseAndOr)
   {
      sqlForm.setLinebreakCaseAndOr(breakCaseAndOr);
   }

   /**
    * Sets Linebreak before THEN property
    * 
    * @param breakCaseThen Boolean option for breaking lines in CASE THEN
    */
   @SuppressWarnings("unused")
   public void setLinebreakCaseThen(boolean breakCaseThen)
   {
      sqlForm.setLinebreakCaseThen(breakCaseThen);
   }

   /**
    * Sets Linebreak before ELSE property
    * 
    * @param breakCaseElse Boolean option for breaking lines in CASE ELSE
    */
   @SuppressWarnings("unused")
   public void setLinebreakCaseElse(boolean breakCaseElse)
   {
      sqlForm.setLinebreakCaseElse(breakCaseElse);
   }

   /**
    * Sets MaximumSQLWidth property
    * 
    * @param pageWidth Integer value for the page width
    */
   @SuppressWarnings("unused")
   public void setPageWidth(int pageWidth)
   {
      sqlForm.setPageWidth(pageWidth);
   }

   /**
    * Sets MinimumSQLWidth property
    * 
    * @param minWidth Integer value for the minimum width
    */
   @SuppressWarnings("unused")
   public void setSmallSQLWidth(int minWidth)
   {
      sqlForm.setSmallSQLWidth(minWidth);
   }

   /**
    * Sets Linebreak before comment property
    * 
    * @param breakBeforeComment Boolean option for one line comments
    */
   @SuppressWarnings("unused")
   public void setLinebreakBeforeLineComment(boolean breakBeforeComment)
   {
      sqlForm.setLinebreakBeforeLineComment(breakBeforeComment);
   }

   /**
    * Sets ShowLineNumber property
    * 
    * @param showLineNumber Boolean option to show the line numbering in result
    */
   @SuppressWarnings("unused")
   public void setShowLineNumbers(boolean showLineNumber)
   {
      sqlForm.setShowLineNumbers(showLineNumber);
   }

   /**
    * Sets ShowIndentationLevel property
    * 
    * @param showIndentationLevel Boolean option to display indentation levels
    */
   @SuppressWarnings("unused")
   public void setShowIndentationLevel(boolean showIndentationLevel)
   {
      sqlForm.setShowIndentationLevel(showIndentationLevel);
   }

   /**
    * Sets FormatInColor property
    * 
    * @param formatColor Boolean option to format in color
    */
   @SuppressWarnings("unused")
   public void setFormatInColor(boolean formatColor)
   {
      sqlForm.setFormatInColor(formatColor);
   }

   /**
    * Sets SuppressComment property
    * 
    * @param suppressComment Boolean option for remove all comments from the SQL statements
    */
   public void setSuppressComment(boolean suppressComment)
   {
      sqlForm.setSuppressComment(suppressComment);
   }

   /**
    * Sets UpperCaseKeyword property
    * 
    * @param isUpperCaseKeyword Boolean option for converting to upper case for keywords
    */
   public void setUpperCaseKeyword(boolean isUpperCaseKeyword)
   {
      this.upperCaseKeyword = isUpperCaseKeyword;
      setCase();
   }

   /**
    * Sets UpperCaseStatement property
    * 
    * @param isUpperCase Boolean option for convert to uppercase for all SQL statements
    */
   public void setUpperCaseStatement(boolean isUpperCase)
   {
      this.upperCaseStatement = isUpperCase;
      setCase();
   }

   /**
    * Sends both case flags together, so each setter keeps the other flag's current value.
    * Lowercase is set separately through setLowerCaseStatement.
    */
   private void setCase()
   {
      sqlForm.setCaseOptions(this.upperCaseKeyword, this.upperCaseStatement);
   }

   /**
    * Sets LowerCaseStatement property
    * 
    * @param isLowerCase Boolean option for convert to lowercase for all SQL statements
    */
   @SuppressWarnings("unused")
   public void setLowerCaseStatement(boolean isLowerCase)
   {
      sqlForm.setLowerCaseStatement(isLowerCase);
   }
}
