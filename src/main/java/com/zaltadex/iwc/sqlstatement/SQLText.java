/*
 * Wraps one monitored SQL text together with its hash, database id and type. It can also carry a
 * character range marking the "active section" that was executing inside a longer text, a line
 * number and pName for waits inside a procedure, and truncation and encryption flags. The
 * constructor sorts the input into an encrypted placeholder, an empty case, or real text. For real
 * text, setStatementPositions checks the range and sets the active-section flags that later
 * getters rely on. getFormattedText builds its result on the first call: a header comment on
 * truncation, procedure and range, then the formatter output with markers around the active
 * section.
 */
package com.zaltadex.iwc.sqlstatement;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.utils.sql.SQLFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps the monitored SQL text, including the text itself, the hash key,
 * database id and database type
 * 
 */
public class SQLText {

	private static final Logger LOGGER = LoggerFactory.getLogger(SQLText.class);

	/**
	 * Compared against the trimmed input to detect an encrypted statement.
	 */
	private static final String ENCRYPTED_TEXT_COMMENT = "/* Encrypted SQL text not available */";
	
	/**
	 * Stored as the raw text when neither text nor pName is given; public so callers can compare
	 * against it.
	 */
	public static final String NO_TEXT = "SQL statement not available";

	/**
	 * Raw text for the hash "0" entry built by createOracleDDLorCommitsSQLText.
	 */
	private static final String DDL_OR_COMMITS = "DDL or commits";

	private static final String HEADER_COMMENT_START = "/* (comment inserted by DPA)";
	/**
	 * These marker strings are inserted into the text and afterwards searched for by
	 * leftJustifySectionComments, so both sides must use the same constants.
	 */
	private static final String START_SECTION_COMMENT = "/* BEGIN ACTIVE SECTION (comment inserted by DPA) */";
	private static final String END_SECTION_COMMENT = "/* END ACTIVE SECTION (comment inserted by DPA) */";
	private static final String TRUNCATED_SECTION_COMMENT = "/* ACTIVE SECTION TRUNCATED (comment inserted by DPA) */";

	private static final String TRUNCATION_COMMENT = "Text truncated due to excessive length";
	/**
	 * Chosen over TRUNCATION_COMMENT only when dbType is MYSQL.
	 */
	private static final String MYSQL_TRUNCATION_COMMENT = "Text truncated by MySQL due to excessive length of SQL and/or literal values";

	/**
	 * Set through setSQLFormatter and cleared in formatText's finally block; once formattingRun is
	 * true, setting a new formatter has no effect.
	 */
	private SQLFormatter sqlFormatter;

	private String hash;
	private Integer databaseId;
	private DatabaseType dbType;
	private String rawText = "";
	private String formattedText;
	
	private boolean formattingRun = false;

	/**
	 * isEmpty is true only in the no-text, no-pName case; noTextFound is also set for encrypted
	 * text and for a short leading comment that mentions "SQL TEXT".
	 */
	private boolean isEmpty = false;
	private boolean noTextFound = false;

	// Positional attributes
	private int statementStart;
	/**
	 * Inclusive end index, since substrings use statementEnd + 1; -1 means the range runs to the
	 * end of the text.
	 */
	private int statementEnd;
	private boolean hasPositionalAttributes = false;
	private boolean containsActiveSection = false;
	private boolean activeSectionIsOnlyQuery = false;
	private boolean activeSectionTruncated = false;
	
	private int lineNumber;
	private String pName;

	private boolean truncated;
	private boolean encrypted;


	/**
	 * Null text and null pName send the constructor into the NO_TEXT branch, so isEmpty and
	 * noTextFound are both true.
	 */
	public static SQLText createEmptySQLText(final String hash, final Integer databaseId, DatabaseType databaseType) {
		return new SQLText(hash, null, databaseId, databaseType, 0, 0, 0, null, false);
	}

	/**
	 * Hash "0" parses below 1, so formatText would return the raw text unformatted even if a
	 * formatter were set.
	 */
	public static SQLText createOracleDDLorCommitsSQLText(final Integer databaseId) {
		return new SQLText("0", DDL_OR_COMMITS, databaseId, DatabaseType.ORACLE, 0, 0, 0, null, false);
	}

	/**
	 * All positions are zero, so there is no active section; the formatter is attached after
	 * construction.
	 */
	public static SQLText createSQLText(final String hash, final String text, final Integer databaseId, DatabaseType databaseType, SQLFormatter sqlFormatter) {
		SQLText sqlText = new SQLText(hash, text, databaseId, databaseType, 0, 0, 0, null, false);
		sqlText.setSQLFormatter(sqlFormatter);
		return sqlText;
	}

	public SQLText(final String hash, final String text, final Integer databaseId, final DatabaseType dbType,
			final int statementStart, final int statementEnd, final int lineNumber, final String pName,
			final boolean truncated) {
		this.hash = hash;
		this.databaseId = databaseId;
		this.dbType = dbType;
		this.truncated = truncated;

		// A negative start is clamped to 0, but the end is left as is because -1 has a meaning.
		int start = Math.max(0, statementStart);
		boolean hasText = StringUtils.hasText(text);
		// The encrypted branch stores positions directly, without setStatementPositions, so
		// containsActiveSection stays false whatever range is given.
		if (hasText && ENCRYPTED_TEXT_COMMENT.equals(text.trim())) {
			this.encrypted = true;
			this.noTextFound = true;
			this.rawText = text;
			this.statementStart = start;
			this.statementEnd = statementEnd;
			this.hasPositionalAttributes = statementEnd > 0 || start > 0;
			this.containsActiveSection = false;
			this.pName = pName;
			this.lineNumber = lineNumber;
		}
		else if (!hasText && !StringUtils.hasText(pName)) {
			this.rawText = NO_TEXT;
			setStatementPositions(0, 0);
			this.isEmpty = true;
			this.noTextFound = true;
		}
		else {
			this.rawText = text != null ? text : "";
			// rawText must be assigned before this call because setStatementPositions compares
			// positions with getRawText().length().
			setStatementPositions(start, statementEnd);
			this.lineNumber = lineNumber;
			this.pName = pName;
			
			// Do not parse SQL comment if it contains phrase "SQL TEXT" indicating
			// that text was not available.
			if (hasText && (text.length() < 100 && text.startsWith("/*"))) {
			    int ndx = text.indexOf("*/");
			    if (ndx > 0) {		    
			        String chk = text.substring(0, ndx);
			        if (chk.toUpperCase().indexOf("SQL TEXT") > -1) {
			            noTextFound = true;
			        }
			    }
			}
		}
	}

	public void setSQLFormatter(SQLFormatter sqlFormatter) {
		this.sqlFormatter = sqlFormatter;
	}

	public String getHash() {
		return hash;
	}

	public Integer getDatabaseId() {
		return databaseId;
	}

	public DatabaseType getDatabaseType() {
		return dbType;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public int getStatementStart() {
		return statementStart;
	}

	public int getStatementEnd() {
		return statementEnd;
	}

	public String getProcedureName() {
		return pName;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public boolean isTruncated() {
		return truncated;
	}
	
	/**
	 * Also true for a procedure wait whose raw text is blank.
	 */
	public boolean hasText() {
	    return StringUtils.hasText(rawText) || isWaitInExternalProcedure();
	}
	
	public boolean isEmpty() {
	    return isEmpty;
	}
	
	public boolean textExists() {
	    return !(noTextFound);
	}

	/**
	 * NO_TEXT counts as text, so the empty placeholder case returns NO_TEXT rather than "".
	 */
	public String getRawText() {
		if (!hasText()) {
			return "";
		}
		return rawText;
	}

	/**
	 * The first call formats and caches; later calls return the cached result.
	 */
	public String getFormattedText() {
		if (!formattingRun)
			formatText();
		return formattedText;
	}

	/**
	 * Null without an active section, "" when the section starts at 0; with start 10 it returns
	 * characters 0 to 9.
	 */
	public String getTextBeforeActiveSection() {
		if (hasActiveSection()) {
			if (statementStart > 0) {
				return getRawText().substring(0, statementStart);
			} else {
				return "";
			}
		}
		return null;
	}

	public String getTextAfterActiveSection() {
		if (hasActiveSection()) {
			String rawText = getRawText();
			// With length 50 and end 30 the result is substring(31); an end of -1 or 49 or more
			// gives "".
			if (statementEnd != -1 && statementEnd < rawText.length() - 1) {
				return rawText.substring(statementEnd + 1);
			} else {
				return "";
			}
		}
		return null;
	}

	public String getActiveSection() {
		String activeSection = null;
		if (hasActiveSection()) {
			// With start 10 and end 30 this takes substring(10, 31), trimmed; an end of 0 or less,
			// or at the last character or beyond, runs to the end of the text.
			if (statementEnd > 0 && statementEnd < getRawText().length() - 1) {
				activeSection = getRawText().substring(statementStart, statementEnd + 1).trim();	
			} else {
				activeSection = getRawText().substring(statementStart).trim();
			}
		}
		return activeSection;
	}
	
	public boolean hasActiveSection() {
		return containsActiveSection;
	}
	
	public boolean hasPositionalAttributes() {
		return hasPositionalAttributes;
	}

	public boolean isActiveSectionOnlyQueryInStatement() {
		return activeSectionIsOnlyQuery;
	}
	
	public boolean isActiveSectionTruncated() {
		return activeSectionTruncated;
	}

	/**
	 * Needs both a positive line number and a non-blank pName.
	 */
	public boolean isWaitInExternalProcedure() {
		return lineNumber > 0 && StringUtils.hasText(pName);
	}

	public String getUnformattedText() {
		if (isWaitInExternalProcedure()) {
			return getWaitInExternalProcedureComment();
		} else {
			return rawText;
		}
	}
	
	public String getConciseUnformattedText(int numbChar) {
		if (isWaitInExternalProcedure()) {
			return getWaitInExternalProcedureComment();
		} 
		String text = getRawTextWithoutBindParameterDeclarations();
        // The result can be one character longer than numbChar: numbChar 10 on a 20-character text
        // gives 8 characters plus "...". numbChar must be at least 2.
        if (text.length() > numbChar) {
        	text = text.substring(0, numbChar - 2) + "...";
		}
		return text;
	}
	
	public String getRawTextWithoutBindParameterDeclarations() {
        // Skips a leading parameter list by counting parentheses from depth 1: "(@p int)SELECT 1"
        // stops with ndx 8 and returns "SELECT 1". Unbalanced input runs to the end and returns
        // "".
        if (rawText!= null && rawText.startsWith("(@")) {
        	// SQLServer bind parameter section- count parentheses to
        	// account for functions bound as parameters
        	int parenDepth = 1;
        	int ndx = 1;
        	char lParen = "(".charAt(0);
    		char rParen = ")".charAt(0);
        	while ((parenDepth != 0) && (ndx < rawText.length())) {
        		char c = rawText.charAt(ndx);
        		if (c == lParen) {
        			parenDepth++;
        		}
        		else if (c == rParen) {
        			parenDepth--;
        		}
        		ndx++;
        	}
        	return rawText.substring(ndx);
        }
        return rawText;
	}
	
	private String getWaitInExternalProcedureComment() {
		StringBuffer buffer = new StringBuffer();
		// The header line goes first; getRawText may add nothing after it if the text is blank.
		buffer.append("/* Waiting on Line ").append(lineNumber);
		buffer.append(" of ").append(pName);
		buffer.append(" */  \n");
		buffer.append(getRawText());
		return buffer.toString();
	}

	private String getRawTextWithActiveSectionComments() {
		// Markers are added only when there is an active section that is not the whole query.
		if (!containsActiveSection || activeSectionIsOnlyQuery) {
			return getRawText();
		}
		
		StringBuffer buffer = new StringBuffer();
		
		String textBeforeActiveSection = getTextBeforeActiveSection();
		if (StringUtils.hasText(textBeforeActiveSection)) {
			buffer.append(textBeforeActiveSection);
			buffer.append(" \n");
		}
		
		buffer.append(START_SECTION_COMMENT).append(" \n");
		buffer.append(getActiveSection());
		buffer.append(" \n");

		if (activeSectionTruncated) {
			buffer.append(TRUNCATED_SECTION_COMMENT);
		} else {
			buffer.append(END_SECTION_COMMENT);
		}
		buffer.append(" \n");
		buffer.append(getTextAfterActiveSection());
		
		return buffer.toString();
	}

	private void setStatementPositions(int statementStart, int statementEnd) {
		// Example: start 40 and end 20 logs a warning and resets both to 0. The parameters are
		// also reset, so the checks below treat the text as having no positional attributes.
		if (statementEnd > -1 && statementEnd < statementStart) {
			LOGGER.warn("Invalid positional arguments [hash={}, databaseId={}, start={}, end={}]",
					new Object[] {hash, databaseId, statementStart, statementEnd});
			this.statementStart = statementStart = 0;
			this.statementEnd = statementEnd = 0;
		}
		else {
			this.statementStart = statementStart;
			this.statementEnd = statementEnd;
		}
		// If statement start and end are both 0 or less, assume
		// no valid positional attributes given
		if (statementStart == 0 && statementEnd <= 0) {
			containsActiveSection = false;
			hasPositionalAttributes = false;
		}
		else { 
			hasPositionalAttributes = true;
			// Statement start greater than statement length- position
			// attributes apply to truncated full text.
			if (statementStart >= getRawText().length()) {
				containsActiveSection = false;
			}
			else {
				containsActiveSection = true;
				
				// Marked truncated when end is -1 on truncated text, or when end reaches past the
				// last character, such as end 60 on a 50-character text.
				if ((statementEnd == -1 && isTruncated()) || 
					(statementEnd >= getRawText().length())) {
					activeSectionTruncated = true;
				}
			}
		}
		if (containsActiveSection) {
			activeSectionIsOnlyQuery = inactiveSectionIsDeclarations();
		}
	}

	/**
	 * True means the text before the active section is only declarations, so the section is the
	 * whole query and no markers or range are shown. It can be true only when start > 0 and end is
	 * -1.
	 */
	private boolean inactiveSectionIsDeclarations() {

		boolean result = false;
		try {
			// When statement end is -1 (assume only used by MySQL)
			// assume either declarations or getting statement started
			// with temp table, else get statement end
			if (statementStart > 0 && statementEnd == -1) {
				// check if SQLServer declarations section
				if (getRawText().startsWith("(@") || getRawText().startsWith("()")) {
					// get statement end for SQLServer
		        	int parenDepth = 1;
		        	int ndx = 1;
		        	char lParen = "(".charAt(0);
		    		char rParen = ")".charAt(0);
		    		int maxLength = getRawText().length();
		        	while ((parenDepth != 0) && (ndx < maxLength)) {
		        		char c = getRawText().charAt(ndx);
		        		if (c == lParen) {
		        			parenDepth++;
		        		}
		        		else if (c == rParen) {
		        			parenDepth--;
		        		}
		        		ndx++;
		        	}
		    		// Example: "(@a int) SELECT" closes at index 7, so ndx is 8; a start of 9
		    		// differs by 1, which is under 5, so the result is true.
		    		if (parenDepth == 0 && Math.abs(statementStart - ndx) < 5) {
		    			result = true;
		    		}
				}
				// check if text before next statement shorter than length of the 
				// longest ANSI command (MySQL)
				else if (statementStart < 100) {
					// Reached only when start is under 100. A prefix containing INSERT, UPDATE,
					// DELETE or FROM counts as an earlier statement, which gives false.
					String pre = getRawText().substring(0, statementStart);
					
					// Automatically consider text containing prepended
					// statements to be truncated statements, as
					// MySQL obtains active section between query cache
					// markers
					String preUpper = pre.toUpperCase();
					if (preUpper.indexOf("INSERT") > -1 ||				
						preUpper.indexOf("UPDATE") > -1 ||
						preUpper.indexOf("DELETE") > -1 ||
						preUpper.indexOf("FROM") > -1) {
						result = false;
					}
					else {
						result = true;
					}
				}
			}
		}
		catch (Exception e) {
			// Any parsing error, such as a bad substring bound, is treated as "not declarations".
			LOGGER.warn("Error parsing inactive section of SQL Text [databaseId={}, hash={}, text={}]: {}",
					new Object[] {databaseId, hash, rawText, e});
			result = false;
		}
		return result;
	}

	private void formatText() {

		if (sqlFormatter == null) {
			this.formattedText = getRawText();
			this.formattingRun = true;
			return;
		}
		
		try {
		    // A numeric hash below 1, such as "0", skips formatting. A non-numeric hash throws,
		    // the exception is ignored, and formatting goes ahead.
		    if (Long.parseLong(hash) < 1) {
		        formattedText = getRawText();
		        formattingRun = true;
		        return;
		    }
		}
		catch (Exception e) {
		}
		
		// Set as text to be formatted
		String textToFormat = null;
		// Procedure waits format the wait comment; markers are inserted only when there is an
		// active section that is not the whole query.
		if (isWaitInExternalProcedure()) {
			textToFormat = getWaitInExternalProcedureComment();
		}
		else if (!containsActiveSection || activeSectionIsOnlyQuery) {
			textToFormat = getRawText();
		}
		else {
			textToFormat = getRawTextWithActiveSectionComments();
		}

		try {
					
			StringBuffer buffer = new StringBuffer();
			if (isTruncated()) {
				buffer.append("\n");
				boolean isMySQLLongQuery = (DatabaseType.MYSQL == dbType);
				buffer.append(isMySQLLongQuery ? MYSQL_TRUNCATION_COMMENT : TRUNCATION_COMMENT);
			}
			if (StringUtils.hasText(pName)) {
				buffer.append("\nProcedure: ").append(pName);
			}
			if (hasPositionalAttributes && !activeSectionIsOnlyQuery) {
				buffer.append("\nCharacter Range: ").append(statementStart)
						.append(" to ");
				// An end of 0 or less prints as "end", so start 12 with end -1 gives "Character
				// Range: 12 to end".
				if (statementEnd > 0) {
					buffer.append(statementEnd);
				} else {
					buffer.append("end");
				}
			}
			if (containsActiveSection && !activeSectionIsOnlyQuery) {
				buffer.append("\nWaiting on statement: \n\n");
				buffer.append(sqlFormatter.formatSQLAsString(getActiveSection(), dbType));
				buffer.append("\n");
			}
			
			String comments = "";
			// The header is added only if at least one line above was written.
			if (buffer.length() > 0) {
				buffer.append("\n*/\n");
				comments = HEADER_COMMENT_START + buffer.toString();
			}

			// Format the text including active section comments
			String formattedWithComments = sqlFormatter.formatSQLAsString(textToFormat, dbType);

			// Justify active section comments and pad line breaks
			String formattedWithoutComments = null;
			if (formattedWithComments != null) {
				
				// Try to ensure that the active section comments are left-justified
				// Do not bother with this if there were no active section comments
				if (hasPositionalAttributes && !activeSectionIsOnlyQuery && containsActiveSection) {
					String formatted = leftJustifySectionComments(formattedWithComments, START_SECTION_COMMENT);
					if (activeSectionTruncated) {
						formatted = leftJustifySectionComments(formatted, TRUNCATED_SECTION_COMMENT);
					}
					else {
						formatted = leftJustifySectionComments(formatted, END_SECTION_COMMENT);
					}
					formattedWithComments = formatted;
				}
				
				// Puts a space before each line break.
				formattedWithoutComments = formattedWithComments.replaceAll("\n", " \n");
			}
			else {
				// If the formatter returns null, the unformatted text is used, still after the
				// header.
				formattedWithoutComments = textToFormat;	
			}
			this.formattedText = comments + formattedWithoutComments;
			
		} catch (Exception e) {
			LOGGER.warn(
					"Error formatting SQL Text [databaseId={}, hash={}, text={}]: {}",
					new Object[] { databaseId, hash, rawText, e });
			// On any error the result is the unformatted text with no header.
			this.formattedText = textToFormat;
		}
		finally {
			this.formattingRun = true;
			// The formatter is released after the first run whatever the outcome.
			this.sqlFormatter = null;
		}

	}

	private String leftJustifySectionComments(String formatted, String sectionComment) {
			
		try {
			int startSection = formatted.indexOf(sectionComment);
			if (startSection > -1) {

				String[] sections = new String[3];  // Text is rearranged into these three sections

				// Part of query before active section comments  (No whitespace to the right)
				String preSection = formatted.substring(0, startSection);
				sections[0] = StringUtils.trimTrailingWhitespace(preSection);
				sections[1] = "\n" + sectionComment;

				// Part of query after active section comment
				if (formatted.endsWith(sectionComment)) {
				    sections[2] = "";
				}
				else {
				    sections[2] = formatted.substring(startSection + sectionComment.length());
				}
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < sections.length; i++) {
					buffer.append(sections[i]);
				}
				return buffer.toString();
			}
			
		}
		catch (Exception e) {
			LOGGER.warn("Error justifying section comments [databaseId={},hash={}]: {}", new Object[] {
					databaseId, hash, e });
		}
		
		// Pass through input argument instead of output if error or not found
		return formatted;
	}

	/**
	 * HTML rendering is handed to SQLTextDecorator, with this object as its input.
	 */
	public String getHTMLTableFormat() {
		return SQLTextDecorator.getHTMLTableFormat(this);
	}

	public String getHTMLTooltipFormat() {
		return SQLTextDecorator.getHTMLTooltipFormat(this);
	}
}
