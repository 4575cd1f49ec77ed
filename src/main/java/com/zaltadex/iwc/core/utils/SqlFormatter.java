/*
 * Pretty-prints SQL text into a Swing styled document, either as plain SQL or wrapped line by line
 * in string-building code for another language. formatDocument runs a fixed pipeline. The raw text
 * is split into tokens, and each delimiter character becomes a token of its own. Successive passes
 * then merge tokens and flag them in shared parallel arrays: comments, strings, quoted
 * identifiers, CASE blocks, parenthesis depth, statement spans, short statements and spacing.
 * emitToken then walks the tokens once, turning keyword rules into break and indent requests that
 * applyIndent writes with colours, while recorded alignment cells pad lines so operators, aliases
 * and CASE words line up. Working state lives in instance fields that are reused across calls, so
 * the passes must run in the order formatDocument calls them.
 */
package com.zaltadex.iwc.core.utils;

import java.awt.Color;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Token based SQL pretty printer that writes the formatted statement into a styled document.
 */
public class SqlFormatter {
	private static final Logger LOGGER = LoggerFactory.getLogger(SqlFormatter.class);

	/**
	 * Capacity of every per-token array. readTokens stops one slot short of it so the empty end
	 * marker still fits, and logs when the input is cut off.
	 */
	int maxTokens = 300000;
	/**
	 * Size of the per-depth group flags below, which are indexed by the parenthesis depth from
	 * computeDepths.
	 */
	int maxParenDepth = 2000;
	/**
	 * Starting size of operatorStack; recordKeyword doubles the array when the next push would not
	 * fit.
	 */
	int maxOperatorStack = 2000;
	/**
	 * Number of alignment groups. recordCell is called with groups 1 to 9, and the cell tables get
	 * one extra row so those numbers index them directly.
	 */
	int maxNesting = 9;
	/**
	 * Starting capacity for the cells of each alignment group and for lineLengths; applyIndent
	 * doubles lineLengths when a line number reaches its end.
	 */
	int maxColumns = 4000;
	/**
	 * Column that alignKeyword right-aligns main keywords to: applyIndent shifts a keyword by 7
	 * minus its length, so FROM moves 3 columns and SELECT moves 1.
	 */
	int keywordIndent = 7;
	/**
	 * Size of the keyword tables indexed by depth; depth values from computeDepths index them
	 * directly.
	 */
	int maxDepthSlots = 100;
	/**
	 * Set per token in emitToken. It is false while a string, bracketed name or quoted identifier
	 * is still being collected, or for comments when suppressComment is on, and then applyIndent
	 * is not called for that token.
	 */
	boolean emitToken2;
	/**
	 * Notes on content changes made while emitting, such as added comment markers or escaped
	 * quotes; verifyContent logs them when the compacted output differs from the input.
	 */
	String changeLog;
	/**
	 * State for the parenthesis group open at a given depth, set at its opening parenthesis and
	 * read at the closing one, which carries the same depth. parenBreakFlags makes commas inside
	 * the group break lines; parenClauseFlags makes the closing parenthesis break and dedent.
	 * resetDepth clears all four arrays when a new group opens.
	 */
	boolean[] parenBreakFlags = new boolean[maxParenDepth];
	boolean[] parenClauseFlags = new boolean[maxParenDepth];
	/**
	 * Marks a group opened before SELECT or after JOIN; its closing parenthesis then gets
	 * subSelectFlags.
	 */
	boolean[] parenSelectFlags = new boolean[maxParenDepth];
	/**
	 * Marks a group opened after a condition word such as WHERE or AND; its closing parenthesis
	 * then gets caseParenFlags.
	 */
	boolean[] parenWhereFlags = new boolean[maxParenDepth];
	/**
	 * Built by tokenize with returnDelims on, so every space, newline and operator character comes
	 * back as a separate token.
	 */
	StringTokenizer tokenizer;
	StringBuffer buffer = new StringBuffer();

	/**
	 * Input text as read by readTokens, after escape-quote extraction; verifyContent compares the
	 * output against it.
	 */
	String sqlText;
	/**
	 * Concatenated text of every emitted token, without prefixes, indentation or alignment
	 * padding, so it can be compared with sqlText.
	 */
	String formattedText;
	/**
	 * Token texts, 1-based. Slot 0 holds a blank so lookbacks from token 1 read a neutral value,
	 * and readTokens puts an empty string after the last token. Each boolean array below is
	 * indexed the same way, and copyToken moves it together with its token.
	 */
	String[] tokens = new String[maxTokens];
	/**
	 * End markers of the regions that markQuotedRegions and markCaseBlocks find. A region's inner
	 * flag is carried from each token to the next until a token carrying its end marker has been
	 * passed.
	 */
	boolean[] bracketEndFlags = new boolean[maxTokens];
	boolean[] caseEndFlags = new boolean[maxTokens];
	boolean[] quoteEndFlags = new boolean[maxTokens];
	boolean[] commentEndFlags = new boolean[maxTokens];
	boolean[] lineCommentEndFlags = new boolean[maxTokens];
	boolean[] blockCommentEndFlags = new boolean[maxTokens];
	boolean[] stringEndFlags = new boolean[maxTokens];
	/**
	 * Set by markStatements on the token that closes a statement: a semicolon, the closing
	 * parenthesis at the statement's depth, END outside CASE, or for SQL Server a token followed
	 * by IF or GO.
	 */
	boolean[] statementEndFlags = new boolean[maxTokens];
	/**
	 * Copy of statementEndFlags that computeLineWidths makes for the tokens of short statements.
	 */
	boolean[] statementEndKept = new boolean[maxTokens];
	/**
	 * True for every token of a square-bracket identifier; markQuotedRegions sets it only for the
	 * SQL Server and MSAccess dialects.
	 */
	boolean[] bracketIdentFlags = new boolean[maxTokens];
	/**
	 * True from CASE through its matching END, nested CASE blocks included.
	 */
	boolean[] caseFlags = new boolean[maxTokens];
	boolean[] doubleQuoteFlags = new boolean[maxTokens];
	boolean[] commentFlags = new boolean[maxTokens];
	boolean[] lineCommentFlags = new boolean[maxTokens];
	boolean[] singleQuoteFlags = new boolean[maxTokens];
	/**
	 * True inside comments, string literals and quoted or bracketed identifiers; the spacing,
	 * merging and keyword rules test it and leave such tokens alone.
	 */
	boolean[] skipFlags = new boolean[maxTokens];
	boolean[] blockCommentFlags = new boolean[maxTokens];
	boolean[] unusedFlags = new boolean[maxTokens];
	/**
	 * Set by markStatements for each token from a statement start through its end token. emitToken
	 * applies the SQL keyword rules to these tokens and the procedural rules to the rest.
	 */
	boolean[] inParenFlags = new boolean[maxTokens];
	/**
	 * Statement tokens whose whole statement is narrower than smallWidth; applyIndent drops their
	 * breaks before, except at the statement start, so the statement stays on one line.
	 */
	boolean[] shortFlags = new boolean[maxTokens];
	/**
	 * Set by recordKeyword during emission; it drives keyword upper-casing, colouring and keyword
	 * alignment.
	 */
	boolean[] keywordFlags = new boolean[maxTokens];
	boolean[] bracketStartFlags = new boolean[maxTokens];
	boolean[] caseStartFlags = new boolean[maxTokens];
	boolean[] doubleQuoteStartFlags = new boolean[maxTokens];
	boolean[] commentStartFlags = new boolean[maxTokens];
	boolean[] lineCommentStartFlags = new boolean[maxTokens];
	boolean[] blockCommentStartFlags = new boolean[maxTokens];
	boolean[] quoteStartFlags = new boolean[maxTokens];
	/**
	 * Token that opens a statement while no statement is open; applyIndent raises the indent one
	 * level there. parenContinueFlags marks a statement start found inside a statement that is
	 * already open.
	 */
	boolean[] parenStartFlags = new boolean[maxTokens];
	boolean[] parenContinueFlags = new boolean[maxTokens];
	/**
	 * Start token of a short statement; the break before it is kept so the one-line statement
	 * still begins on its own line.
	 */
	boolean[] shortParenFlags = new boolean[maxTokens];
	/**
	 * Parenthesis nesting depth from computeDepths. The top level is 1, and both parentheses of a
	 * pair carry the inner depth.
	 */
	int[] tokenDepth = new int[maxTokens];
	boolean[] subSelectFlags = new boolean[maxTokens];
	boolean[] caseParenFlags = new boolean[maxTokens];
	/**
	 * Marks procedural keywords that are outside statements; applyIndent colours them teal.
	 */
	boolean[] plsqlFlags = new boolean[maxTokens];
	/**
	 * Keywords whose break after them is dropped when keywordBreaks is off.
	 */
	boolean[] keywordBreakFlags = new boolean[maxTokens];
	/**
	 * CASE everywhere, and WHEN, THEN, ELSE and END inside a CASE block. applyIndent uses it for
	 * the CASE break options and for alignment groups 6 to 9.
	 */
	boolean[] caseWordFlags = new boolean[maxTokens];
	/**
	 * markBoundaries flags the first and last token. The last one closes every region still open,
	 * and the first one starts with a pending line break.
	 */
	boolean[] firstTokenFlags = new boolean[maxTokens];
	boolean[] unusedFlags2 = new boolean[maxTokens];
	boolean[] lastTokenFlags = new boolean[maxTokens];
	/**
	 * Keyword tables indexed by depth. firstKeywordByDepth and lastKeywordByDepth hold the first
	 * and latest keyword recorded at that depth since it was reset; previousWordByDepth holds the
	 * latest significant token. Read at depth d - 1 from a parenthesis, they give the word just
	 * before it, such as EXTRACT in EXTRACT(YEAR FROM d).
	 */
	String[] lastKeywordByDepth = new String[maxDepthSlots];
	String[] firstKeywordByDepth = new String[maxDepthSlots];
	String[] previousWordByDepth = new String[maxDepthSlots];
	int[] tokenIndexByDepth = new int[maxDepthSlots];
	String[] clauseByDepth = new String[maxDepthSlots];
	/**
	 * Latest significant token other than an opening parenthesis, so a rule at ( can ask which
	 * word came before it.
	 */
	String lastToken;
	/**
	 * Latest significant token with its index, parentheses included, followed by the one before
	 * it.
	 */
	String previousToken;
	int previousIndex;
	String previousPreviousToken;
	int previousPreviousIndex;
	int lastIndex;
	/**
	 * Cursor shared by every pass loop. The helpers that insert or delete tokens before it adjust
	 * it so the loop stays on the same token.
	 */
	int tokenIndex;
	/**
	 * Position where the last lookup helper stopped. The *Index helpers return it, and
	 * markStatements reads it right after nextWordSkipping.
	 */
	int scanIndex;
	int lineNumber;
	/**
	 * Index of the last token; the merge and spacing helpers change it as tokens are joined,
	 * inserted or removed.
	 */
	int tokenCount;
	int spareIndex;
	int extraIndent;
	/**
	 * Every keyword recorded during emission. recordKeyword pushes entries and nothing pops them;
	 * only emitTokens resets the stack. handleSqlKeywords reads the entry below AND to tell
	 * BETWEEN x AND y apart from a condition AND.
	 */
	String[] operatorStack = new String[maxOperatorStack];
	int operatorStackTop;
	/**
	 * Current indentation in columns; applyIndent changes it in multiples of indentWidth.
	 */
	int indentLevel;
	/**
	 * Requests for the current token, reset at the start of emitToken: levels to remove before and
	 * after it, levels to add before and after it, breaks to write before it, and breaks to carry
	 * to the next token.
	 */
	int dedentAmount;
	int dedentAfter;
	int indentIncrement;
	int indentAfter;
	int breaksBefore;
	int breaksAfter;
	/**
	 * breaksAfter of the previous token, which becomes this token's breaksBefore.
	 */
	int previousBreaks;
	/**
	 * Set when a newline is followed by a line comment, so that comment keeps its own line; it is
	 * cleared after the comment's first token.
	 */
	boolean lineCommentPending;
	/**
	 * Set at a parenthesis that opens a sub-select and kept until that SELECT is written, so
	 * subSelectBreaks can drop the break before it.
	 */
	boolean selectPending;
	boolean stateFlag;
	/**
	 * Characters on the current output line that count toward width: tokens, indentation and
	 * padding on this line do, while line prefixes and padding inserted into earlier lines do not.
	 */
	int lineLength;
	/**
	 * Width of each output line indexed by line number, written after each token; recordCell stops
	 * padding an earlier line once it reaches pageWidth.
	 */
	int[] lineLengths = new int[maxColumns];
	int lineCount;
	/**
	 * Alignment cells per group: token text, line, document offset where the token starts, anchor
	 * column, length of the run of adjacent cells the cell belongs to, and depth.
	 */
	String[][] cellTokens = new String[maxNesting + 1][maxColumns];
	int[][] cellLines = new int[maxNesting + 1][maxColumns];
	int[][] cellOffsets = new int[maxNesting + 1][maxColumns];
	int[][] cellColumns = new int[maxNesting + 1][maxColumns];
	int[][] cellSpans = new int[maxNesting + 1][maxColumns];
	int[][] cellDepths = new int[maxNesting + 1][maxColumns];
	/**
	 * Number of cells recorded per group; the slot after the last cell is kept zeroed.
	 */
	int[] cellCounts = new int[maxNesting + 1];
	/**
	 * Framing text written before the statement, at the start of each line, between lines and
	 * after the last line; configureStyles fills these from formatLanguage.
	 */
	String statementPrefix;
	String linePrefix;
	String lineSeparator;
	String lineSuffix;
	/**
	 * Pieces of a string literal, bracketed name or quoted identifier, collected until the
	 * region's end token, which then carries the whole text.
	 */
	String pendingString;
	String pendingBracketText;
	String pendingQuoteText;
	boolean optionFlagA;
	boolean hasComments;
	/**
	 * Set by markQuotedRegions when any comment is found, so verifyContent can explain a
	 * difference when comments are suppressed.
	 */
	boolean plsqlProcedureFlag;
	boolean plsqlCursorFlag;
	boolean plsqlFunctionFlag;
	boolean uppercaseKeywords;
	boolean uppercaseAll;
	boolean lowercaseAll;
	boolean pipeIndent;
	boolean suppressSpace;
	/**
	 * When set, a request for two breaks outside block comments is cut to one, so set operators
	 * and joins get no blank line.
	 */
	boolean collapseBreaks;
	/**
	 * commaBreaks puts the line break before a comma and commaBreakBefore puts it after;
	 * setLineBreakRules fills them from its breakBeforeComma and breakAfterComma arguments.
	 */
	boolean commaBreaks;
	boolean commaBreakBefore;
	/**
	 * andOrBreakAfter puts the line break before AND and OR, and andOrBreakBefore puts it after
	 * them, matching the breakBeforeAndOr and breakAfterAndOr arguments of setLineBreakRules.
	 */
	boolean andOrBreakBefore;
	boolean andOrBreakAfter;
	boolean lineNumbers;
	boolean keywordBreaks;
	boolean tabIndent;
	boolean lineCommentToBlock;
	/**
	 * Opens and closes string literals, and tokenize also uses it as a delimiter.
	 */
	String quoteCharacter;
	String variableName;
	/**
	 * Columns per indent level. The indent is written as one character per column, so with
	 * tabIndent each column is a tab.
	 */
	int indentWidth;
	/**
	 * When set, readTokens keeps only the text between pairs of escapeQuoteString, and each
	 * closing one becomes a newline.
	 */
	boolean escapeQuotes;
	String escapeQuoteString;
	String formatLanguage;
	/**
	 * Line width beyond which applyIndent forces a break or drops a space; the default is 9999.
	 */
	int pageWidth;
	String dialect;
	boolean subSelectBreaks;
	boolean caseBreaksInside;
	/**
	 * Lets indent and dedent requests of two levels through. Otherwise applyIndent cuts them to
	 * one level, except for CASE and its END.
	 */
	boolean keepBreaks;
	/**
	 * When set, AND and OR are not hung to the left of the indentation.
	 */
	boolean keepNewlines;
	boolean colorize;
	boolean caseLinebreaks;
	boolean caseThenBreak;
	boolean caseWhenBreak;
	boolean caseAndOrBreak;
	boolean caseElseBreak;
	boolean alignEqual;
	boolean alignOperator;
	boolean alignAs;
	boolean alignComment;
	boolean alignDeclaration;
	boolean alignKeyword;
	boolean suppressComment;
	/**
	 * Spacing modes for brackets, commas and operators. applySpacing acts only on the mode names
	 * it tests, so these defaults leave spacing as it was tokenized.
	 */
	String bracketSpaces;
	String commaSpaces;
	String equalSpaces;
	/**
	 * Statements narrower than this many characters are kept on one line; computeLineWidths
	 * compares each statement's width with it.
	 */
	int smallWidth;
	boolean lineCommentBreakBefore;
	Document document;
	SimpleAttributeSet attrKeyword = new SimpleAttributeSet();
	SimpleAttributeSet attrDarkGray = new SimpleAttributeSet();
	SimpleAttributeSet attrTeal = new SimpleAttributeSet();
	SimpleAttributeSet attrRed = new SimpleAttributeSet();
	SimpleAttributeSet attrBlue = new SimpleAttributeSet();
	SimpleAttributeSet attrBlack = new SimpleAttributeSet();
	SimpleAttributeSet attrGreen = new SimpleAttributeSet();
	SimpleAttributeSet attrGray = new SimpleAttributeSet();
	SimpleAttributeSet attrBold = new SimpleAttributeSet();
	SimpleAttributeSet attrPlain = new SimpleAttributeSet();
	SimpleAttributeSet currentAttr = new SimpleAttributeSet();
	SimpleAttributeSet parenAttr = new SimpleAttributeSet();
	/**
	 * applyIndent colours each parenthesis by its depth modulo the number of colours, so both
	 * parentheses of a pair share a colour and neighbouring depths differ.
	 */
	Color[] parenColors = { Color.ORANGE, Color.BLUE, Color.MAGENTA, Color.BLACK, Color.GREEN, Color.RED,
			Color.CYAN, Color.PINK };
	int parenColorCount = parenColors.length;

	/**
	 * Formats into a new DefaultStyledDocument owned by this instance.
	 */
	public SqlFormatter() {
		initDefaults();
		this.document = new DefaultStyledDocument();
	}

	/**
	 * Formats into the caller's document. format empties it first; formatDocument appends to
	 * whatever it holds.
	 */
	public SqlFormatter(Document doc) {
		initDefaults();
		this.document = doc;
	}

	/**
	 * Option defaults shared by both constructors. The comma options put breaks after commas, AND
	 * and OR start new lines, and keywords are upper-cased.
	 */
	protected void initDefaults() {
		this.formatLanguage = "SQL";

		this.indentWidth = 8;

		this.uppercaseKeywords = true;
		this.uppercaseAll = false;
		this.lowercaseAll = false;
		this.pipeIndent = false;
		this.suppressSpace = true;
		this.quoteCharacter = "'";

		this.keepBreaks = false;
		this.keepNewlines = false;
		this.tabIndent = false;
		this.collapseBreaks = true;

		this.commaBreaks = false;
		this.commaBreakBefore = true;

		this.andOrBreakAfter = true;
		this.andOrBreakBefore = false;
		this.subSelectBreaks = true;
		this.caseBreaksInside = true;
		this.lineCommentToBlock = false;
		this.escapeQuotes = false;
		this.escapeQuoteString = "\"";

		this.pageWidth = 9999;

		this.colorize = true;
		this.lineNumbers = false;
		this.keywordBreaks = true;
		this.caseLinebreaks = false;

		this.smallWidth = 80;
		this.alignEqual = true;
		this.alignOperator = true;
		this.dialect = "Any SQL";
		this.alignKeyword = false;
		this.suppressComment = false;

		this.bracketSpaces = "unchangedSpaceInsideBracket";
		this.commaSpaces = "unchangedSpaceComma";
		this.equalSpaces = "unchangedEqualComma";

		this.lineCommentBreakBefore = false;

		this.alignAs = true;
		this.alignComment = true;
		this.alignDeclaration = true;
		this.caseThenBreak = true;
		this.caseElseBreak = true;

		this.variableName = "SQL";

		this.caseWhenBreak = true;
		this.caseAndOrBreak = true;
	}

	public void setCaseOptions(boolean uppercaseKeywords, boolean uppercaseAll) {
		this.uppercaseKeywords = uppercaseKeywords;
		this.uppercaseAll = uppercaseAll;
	}

	public void setLowerCaseStatement(boolean lowercaseAll) {
		this.lowercaseAll = lowercaseAll;
	}

	public void setShowIndentationLevel(boolean pipeIndent) {
		this.pipeIndent = pipeIndent;
	}

	public void setSuppressSpace(boolean suppressSpace, String quoteCharacter) {
		this.suppressSpace = suppressSpace;
		this.quoteCharacter = quoteCharacter;
	}

	public void setSuppressSpace(boolean suppressSpace) {
		this.suppressSpace = suppressSpace;
	}

	public void setQuoteCharacter(String quoteCharacter) {
		this.quoteCharacter = quoteCharacter;
	}

	/**
	 * With tabs, each indent column is written as a tab character, so the width is forced to 1 and
	 * each level becomes one tab.
	 */
	public void configureIndentation(int indentWidth, boolean tabIndent) {
		this.indentWidth = indentWidth;
		this.tabIndent = tabIndent;
		if (this.tabIndent)
			this.indentWidth = 1;
	}

	public void setCollapseBreaks(boolean collapseBreaks) {
		this.collapseBreaks = collapseBreaks;
	}

	/**
	 * The argument names describe the behaviour: breakBeforeComma goes into commaBreaks, which
	 * handleSqlKeywords turns into a break before the comma, and breakAfterComma goes into
	 * commaBreakBefore, which breaks after it. The AND/OR pair maps the same way.
	 */
	public void setLineBreakRules(boolean breakBeforeComma, boolean breakAfterComma, boolean breakBeforeAndOr,
			boolean breakAfterAndOr, boolean subSelectBreaks, boolean caseBreaksInside) {
		this.commaBreaks = breakBeforeComma;
		this.commaBreakBefore = breakAfterComma;
		this.andOrBreakAfter = breakBeforeAndOr;
		this.andOrBreakBefore = breakAfterAndOr;
		this.subSelectBreaks = subSelectBreaks;
		this.caseBreaksInside = caseBreaksInside;
	}

	public void setLanguage(String dialect) {
		this.dialect = dialect;
	}

	public void setFormatLanguage(String formatLanguage) {
		this.formatLanguage = formatLanguage;
	}

	public void setLineCommentToBlock(boolean lineCommentToBlock) {
		this.lineCommentToBlock = lineCommentToBlock;
	}

	/**
	 * A blank escape string would equal every space token in readTokens and an empty one no token
	 * at all, so either is replaced by a double quote while escaping is on.
	 */
	public void setSourceEnclosed(boolean escapeQuotes, String escapeQuoteString) {
		this.escapeQuotes = escapeQuotes;
		this.escapeQuoteString = escapeQuoteString;
		if (this.escapeQuotes && (this.escapeQuoteString.equalsIgnoreCase(" ") || this.escapeQuoteString.equalsIgnoreCase("")))
			this.escapeQuoteString = "\"";
	}

	public void setDoubleIndentionForMasterKeyword(boolean keepBreaks) {
		this.keepBreaks = keepBreaks;
	}

	public void setAndOrIndentation(boolean keepNewlines) {
		this.keepNewlines = keepNewlines;
	}

	public void setPageWidth(int pageWidth) {
		this.pageWidth = pageWidth;
	}

	public void setFormatInColor(boolean colorize) {
		this.colorize = colorize;
	}

	public void setShowLineNumbers(boolean lineNumbers) {
		this.lineNumbers = lineNumbers;
	}

	public void setLinebreakKeyword(boolean keywordBreaks) {
		this.keywordBreaks = keywordBreaks;
	}

	public void setLinebreakCase(boolean caseLinebreaks) {
		this.caseLinebreaks = caseLinebreaks;
	}

	public void setLinebreakCaseThen(boolean caseThenBreak) {
		this.caseThenBreak = caseThenBreak;
	}

	public void setLinebreakCaseWhen(boolean caseWhenBreak) {
		this.caseWhenBreak = caseWhenBreak;
	}

	public void setLinebreakCaseAndOr(boolean caseAndOrBreak) {
		this.caseAndOrBreak = caseAndOrBreak;
	}

	public void setLinebreakCaseElse(boolean caseElseBreak) {
		this.caseElseBreak = caseElseBreak;
	}

	public void setAlignmentEqual(boolean alignEqual) {
		this.alignEqual = alignEqual;
	}

	public void setAlignmentOperator(boolean alignOperator) {
		this.alignOperator = alignOperator;
	}

	public void setAlignmentAs(boolean alignAs) {
		this.alignAs = alignAs;
	}

	public void setAlignmentComment(boolean alignComment) {
		this.alignComment = alignComment;
	}

	public void setAlignmentDeclaration(boolean alignDeclaration) {
		this.alignDeclaration = alignDeclaration;
	}

	public void setAlignmentKeyword(boolean alignKeyword) {
		this.alignKeyword = alignKeyword;
	}

	public void setSuppressComment(boolean suppressComment) {
		this.suppressComment = suppressComment;
	}

	/**
	 * Runs the whole pipeline on a cleared document and returns its text. Any failure is logged
	 * with the input and yields a single space instead of an exception; with debug logging the
	 * stack trace is included, otherwise a warning carries only the exception text.
	 */
	public String format(String rawText) {
		String text;
		try {
			this.document.remove(0, this.document.getLength());

			// formatDocument returns this same document after writing into it.
			this.document = formatDocument(rawText);
			text = this.document.getText(0, this.document.getLength());
		} catch (Exception e) {
			text = " ";
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Error formatting SQL statement [rawText={}]", rawText, e);
			} else {
				LOGGER.warn("Error formatting SQL statement [rawText={}] - {}", rawText, e);
			}
		}
		return text;
	}

	public void setBracketSpaces(String bracketSpaces) {
		this.bracketSpaces = bracketSpaces;
	}

	public void setCommaSpaces(String commaSpaces) {
		this.commaSpaces = commaSpaces;
	}

	public void setEqualSpaces(String equalSpaces) {
		this.equalSpaces = equalSpaces;
	}

	public void setSmallSQLWidth(int smallWidth) {
		this.smallWidth = smallWidth;
	}

	public void setLinebreakBeforeLineComment(boolean lineCommentBreakBefore) {
		this.lineCommentBreakBefore = lineCommentBreakBefore;
	}

	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}

	/**
	 * Each pass relies on flags or token edits from the passes before it. Regions are marked
	 * before whitespace is normalized, symbols are merged or spacing is applied, so quoted text is
	 * left alone; depths come before statements, and statements before widths. Output is appended
	 * to the document as it stands.
	 */
	public Document formatDocument(String rawText) {
		configureStyles();

		this.formattedText = "";
		this.changeLog = "";
		tokenize(rawText);
		readTokens();
		mergeOperators();
		clearFlags();
		markBoundaries();
		markQuotedRegions();
		normalizeWhitespace();
		mergeSymbols();
		markCaseBlocks();
		computeDepths();
		markStatements();
		computeLineWidths();
		applySpacing();
		emitTokens();
		verifyContent();

		return this.document;
	}

	/**
	 * Sets the colour and bold attributes and picks the line framing for the output language. Each
	 * output line is written as linePrefix + text, lines are joined by lineSeparator, and the last
	 * line ends with lineSuffix.
	 */
	private void configureStyles() {
		StyleConstants.setForeground(this.attrKeyword, Color.PINK);
		StyleConstants.setForeground(this.attrRed, Color.RED);
		StyleConstants.setForeground(this.attrBlack, Color.BLACK);
		StyleConstants.setForeground(this.attrGray, Color.GRAY);
		StyleConstants.setForeground(this.attrDarkGray, Color.DARK_GRAY);
		StyleConstants.setForeground(this.attrTeal, new Color(100, 140, 140));
		StyleConstants.setForeground(this.attrGreen, Color.GREEN);
		StyleConstants.setForeground(this.attrBlue, Color.BLUE);
		StyleConstants.setBold(this.attrBold, true);
		StyleConstants.setBold(this.attrPlain, false);
		// Plain SQL has no wrapping: lines are joined by newlines only.
		if (this.formatLanguage.equalsIgnoreCase("SQL")) {
			this.statementPrefix = "";
			this.linePrefix = "";
			this.lineSeparator = "\n";
			this.lineSuffix = "";
		}
		if (this.formatLanguage.equalsIgnoreCase("Java StringBuffer")) {
			// variableName names the variable that the generated snippet declares and appends to.
			this.statementPrefix = "StringBuffer " + this.variableName + " = new StringBuffer();\n";
			this.linePrefix = this.variableName + ".append(\"";
			this.lineSeparator = "\\n\");\n";
			this.lineSuffix = "\");";
		}
		if (this.formatLanguage.equalsIgnoreCase("Java String")) {
			this.statementPrefix = this.variableName + " = \"\" +\n";
			this.linePrefix = "\"";
			this.lineSeparator = "\" +\n";
			this.lineSuffix = "\"";
		}
		if (this.formatLanguage.equalsIgnoreCase("Java String 2")) {
			this.statementPrefix = this.variableName + " = \"\" \n";
			this.linePrefix = "+\"";
			this.lineSeparator = "\" \n";
			this.lineSuffix = "\"";
		}
		if (this.formatLanguage.equalsIgnoreCase("C# StringBuilder")) {
			this.statementPrefix = "StringBuilder " + this.variableName + " = new StringBuilder();\n";
			this.linePrefix = this.variableName + ".Append(\"";
			this.lineSeparator = "\");\n";
			this.lineSuffix = "\");";
		}
		if ((this.formatLanguage.equalsIgnoreCase("VB String (1)"))
				|| (this.formatLanguage.equalsIgnoreCase("ASP_not_used_anymore"))) {
			this.statementPrefix = this.variableName + " = \"\"\n";
			this.linePrefix = this.variableName + " = " + this.variableName + " & \"";
			this.lineSeparator = "\"\n";
			this.lineSuffix = "\"";
		}
		if ((this.formatLanguage.equalsIgnoreCase("VB StringBuilder"))
				|| (this.formatLanguage.equalsIgnoreCase("ASP StringBuilder"))) {
			this.statementPrefix = "Dim " + this.variableName + " As New StringBuilder\n";
			this.linePrefix = this.variableName + ".Append(\"";
			this.lineSeparator = "\")\n";
			this.lineSuffix = "\")";
		}
		if (this.formatLanguage.equalsIgnoreCase("VB String (2)")) {
			this.statementPrefix = this.variableName + "= \"\" & _\n";
			this.linePrefix = "\"";
			this.lineSeparator = "\" & _\n";
			this.lineSuffix = "\"";
		}
		if (this.formatLanguage.equalsIgnoreCase("Pascal String")) {
			this.statementPrefix = this.variableName + " := \'\' \n";
			this.linePrefix = "+\'";
			this.lineSeparator = "\' \n";
			this.lineSuffix = "\';";
		}
		if (this.formatLanguage.equalsIgnoreCase("PHP String")) {
			this.statementPrefix = "$" + this.variableName + "  = \"\";\n";
			this.linePrefix = "$" + this.variableName + " .= \"";
			this.lineSeparator = "\";\n";
			this.lineSuffix = "\";";
		}
		if (this.formatLanguage.equalsIgnoreCase("Concatenated SQL")) {
			this.statementPrefix = this.variableName + "=\"\" \n";
			this.linePrefix = "||\"";
			this.lineSeparator = "\" \n";
			this.lineSuffix = "\"";
		}
	}

	/**
	 * Each listed character, plus the quote and escape-quote characters, becomes a token of its
	 * own, while runs of other characters such as words and numbers stay whole; for example a<=1
	 * gives a, <, = and 1.
	 */
	private void tokenize(String rawText) {
		String delimiters = "[]|+-/*:;,()<>= \\ \n \t \f \r \b" + this.quoteCharacter + this.escapeQuoteString;
		this.tokenizer = new StringTokenizer(rawText, delimiters, true);
	}

	/**
	 * Copies the tokenizer output into tokens and sets tokenCount, stopping when the array is
	 * nearly full.
	 */
	private void readTokens() {
		int inQuote = 0;
		// Blank sentinel read by the lookbacks from token 1.
		this.tokens[0] = " ";
		int j = 1;
		while ((this.tokenizer.hasMoreTokens()) && (j < this.maxTokens - 1)) {
			String token = this.tokenizer.nextToken();
			// In escape mode, only tokens between escape-quote pairs are kept, and each closing
			// escape quote becomes a newline. With a double quote as escape string, x = "select a"
			// + "from b" yields select, space, a, newline, from, space, b, newline.
			if (this.escapeQuotes) {
				if (inQuote != 0) {
					if (token.equalsIgnoreCase(this.escapeQuoteString)) {
						inQuote = 0;
						this.tokens[j] = "\n";
					} else {
						this.tokens[j] = token;
					}
					j++;
				} else {
					if (token.equalsIgnoreCase(this.escapeQuoteString))
						inQuote = 1;
				}
			} else {
				this.tokens[j] = token;
				j++;
			}
		}

		// Empty end marker, so a lookahead at tokens[tokenCount + 1] reads an empty string.
		this.tokens[j] = "";
		j--;
		this.tokenCount = j;

		// Rebuilds the input from the kept tokens; in escape mode this is only the extracted SQL,
		// which verifyContent then compares against.
		this.sqlText = "";
		for (j = 1; j <= this.tokenCount; j++)
			this.sqlText += this.tokens[j];
		if (this.tokenizer.hasMoreTokens())
			LOGGER.debug("SQL truncated when formatting. Too long for SQL formatter");
	}

	/**
	 * Joins the two-character comment markers split by the tokenizer, so later passes can test for
	 * them as single tokens. After a merge the loop moves on, so --- becomes -- followed by -.
	 */
	private void mergeOperators() {
		for (this.tokenIndex = 1; this.tokenIndex < this.tokenCount; this.tokenIndex += 1) {
			if (((this.tokens[this.tokenIndex].equalsIgnoreCase("-")) && (this.tokens[(this.tokenIndex + 1)]
					.equalsIgnoreCase("-")))
					|| ((this.tokens[this.tokenIndex].equalsIgnoreCase("/")) && (this.tokens[(this.tokenIndex + 1)]
							.equalsIgnoreCase("/")))
					|| ((this.tokens[this.tokenIndex].equalsIgnoreCase("/")) && (this.tokens[(this.tokenIndex + 1)]
							.equalsIgnoreCase("*")))
					|| ((this.tokens[this.tokenIndex].equalsIgnoreCase("*")) && (this.tokens[(this.tokenIndex + 1)]
							.equalsIgnoreCase("/")))) {
				this.tokens[this.tokenIndex] += this.tokens[(this.tokenIndex + 1)];
				removeTokens(this.tokenIndex, 1);
			}
		}
	}

	/**
	 * Resets the region, statement and layout flags of tokens 1 to tokenCount, since the arrays
	 * keep values from earlier runs. keywordFlags and the other emission flags are reset per token
	 * in emitToken instead.
	 */
	private void clearFlags() {
		for (this.tokenIndex = 1; this.tokenIndex <= this.tokenCount; this.tokenIndex += 1) {
			this.bracketEndFlags[this.tokenIndex] = false;
			this.caseEndFlags[this.tokenIndex] = false;
			this.quoteEndFlags[this.tokenIndex] = false;
			this.commentEndFlags[this.tokenIndex] = false;
			this.blockCommentEndFlags[this.tokenIndex] = false;
			this.lineCommentEndFlags[this.tokenIndex] = false;
			this.stringEndFlags[this.tokenIndex] = false;
			this.statementEndFlags[this.tokenIndex] = false;

			this.statementEndKept[this.tokenIndex] = false;
			this.bracketIdentFlags[this.tokenIndex] = false;
			this.caseFlags[this.tokenIndex] = false;
			this.doubleQuoteFlags[this.tokenIndex] = false;
			this.commentFlags[this.tokenIndex] = false;
			this.lineCommentFlags[this.tokenIndex] = false;
			this.singleQuoteFlags[this.tokenIndex] = false;
			this.skipFlags[this.tokenIndex] = false;
			this.blockCommentFlags[this.tokenIndex] = false;
			this.unusedFlags[this.tokenIndex] = false;
			this.inParenFlags[this.tokenIndex] = false;
			this.shortFlags[this.tokenIndex] = false;
			this.bracketStartFlags[this.tokenIndex] = false;
			this.caseStartFlags[this.tokenIndex] = false;
			this.doubleQuoteStartFlags[this.tokenIndex] = false;
			this.commentStartFlags[this.tokenIndex] = false;
			this.blockCommentStartFlags[this.tokenIndex] = false;
			this.lineCommentStartFlags[this.tokenIndex] = false;
			this.parenStartFlags[this.tokenIndex] = false;
			this.parenContinueFlags[this.tokenIndex] = false;
			this.shortParenFlags[this.tokenIndex] = false;
			this.subSelectFlags[this.tokenIndex] = false;
			this.caseParenFlags[this.tokenIndex] = false;
			this.plsqlFlags[this.tokenIndex] = false;
			this.keywordBreakFlags[this.tokenIndex] = false;
			this.caseWordFlags[this.tokenIndex] = false;
			this.firstTokenFlags[this.tokenIndex] = false;
			this.unusedFlags2[this.tokenIndex] = false;
			this.lastTokenFlags[this.tokenIndex] = false;
		}
	}

	private void markBoundaries() {
		this.firstTokenFlags[1] = true;
		this.lastTokenFlags[this.tokenCount] = true;
	}

	// Marks comments, string literals, bracketed identifiers and quoted identifiers as regions to skip
	private void markQuotedRegions() {
		String openDelimiter = " ";
		String closeDelimiter = " ";
		int bracketDepth = 0;
		this.hasComments = false;

		for (this.tokenIndex = 1; this.tokenIndex <= this.tokenCount; this.tokenIndex += 1) {
			// A skipped region continues onto this token unless the previous token closed a
			// bracket, comment, string or quoted identifier.
			if (this.skipFlags[(this.tokenIndex - 1)] && !this.bracketEndFlags[(this.tokenIndex - 1)]
					&& !this.commentEndFlags[(this.tokenIndex - 1)]
					&& !this.stringEndFlags[(this.tokenIndex - 1)]
					&& !this.quoteEndFlags[(this.tokenIndex - 1)]) {
				this.skipFlags[this.tokenIndex] = true;
			}
			if (this.commentFlags[(this.tokenIndex - 1)] && !this.commentEndFlags[(this.tokenIndex - 1)]) {
				this.commentFlags[this.tokenIndex] = true;
				this.skipFlags[this.tokenIndex] = true;
				if (this.lineCommentFlags[(this.tokenIndex - 1)]) {
					this.lineCommentFlags[this.tokenIndex] = true;
				}
				if (this.blockCommentFlags[(this.tokenIndex - 1)]) {
					this.blockCommentFlags[this.tokenIndex] = true;
				}
				if (this.lineCommentFlags[this.tokenIndex] && (this.tokens[this.tokenIndex].equals("\n"))) {
					this.lineCommentEndFlags[this.tokenIndex] = true;
					this.commentEndFlags[this.tokenIndex] = true;
				}
				if (this.blockCommentFlags[this.tokenIndex] && (this.tokens[this.tokenIndex].equals("*/"))) {
					this.commentEndFlags[this.tokenIndex] = true;
					this.blockCommentEndFlags[this.tokenIndex] = true;
				}
			}
			if (!this.skipFlags[this.tokenIndex]) {
				if ((this.tokens[this.tokenIndex].startsWith("--"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("//"))) {
					this.commentFlags[this.tokenIndex] = true;
					this.lineCommentFlags[this.tokenIndex] = true;
					this.commentStartFlags[this.tokenIndex] = true;
					this.lineCommentStartFlags[this.tokenIndex] = true;
				}
				if (this.tokens[this.tokenIndex].equals("/*")) {
					this.commentFlags[this.tokenIndex] = true;
					this.blockCommentFlags[this.tokenIndex] = true;
					this.commentStartFlags[this.tokenIndex] = true;
					this.blockCommentStartFlags[this.tokenIndex] = true;
				}
			}
			// The last token ends every comment, string, bracket and quoted region that is still
			// open, so nothing stays unclosed when emission reaches the end.
			if (this.lastTokenFlags[this.tokenIndex]) {
				this.commentEndFlags[this.tokenIndex] = true;
				this.lineCommentEndFlags[this.tokenIndex] = true;
				this.blockCommentEndFlags[this.tokenIndex] = true;
			}
			if (this.commentFlags[this.tokenIndex]) {
				this.skipFlags[this.tokenIndex] = true;
				this.hasComments = true;
			}
			// Inside a string outside Oracle mode, a doubled quote character is merged into one
			// token and stays part of the literal, so 'it''s' does not end at the middle pair; a
			// single quote ends the string.
			if (this.singleQuoteFlags[(this.tokenIndex - 1)] && !this.stringEndFlags[(this.tokenIndex - 1)]) {
				this.singleQuoteFlags[this.tokenIndex] = true;
				this.skipFlags[this.tokenIndex] = true;
				if ((!this.dialect.equalsIgnoreCase("Oracle"))
						&& (this.tokens[this.tokenIndex].equals(this.quoteCharacter))) {
					if (nextToken(this.tokenIndex).equalsIgnoreCase(this.quoteCharacter)) {
						this.tokens[this.tokenIndex] += this.tokens[(this.tokenIndex + 1)];
						removeTokens(this.tokenIndex, 1);
					} else {
						this.stringEndFlags[this.tokenIndex] = true;
					}
				}
				// Oracle mode: inside alternative quoting, a quote ends the string only when the
				// previous token ends with the closing delimiter, so q'[it's]' runs on to the ]'
				// pair; without alternative quoting the doubled-quote rule applies.
				if ((this.dialect.equalsIgnoreCase("Oracle"))
						&& (this.tokens[this.tokenIndex].equals(this.quoteCharacter))) {
					if (!openDelimiter.equals(" ")) {
						if (this.tokens[(this.tokenIndex - 1)].endsWith(closeDelimiter)) {
							this.stringEndFlags[this.tokenIndex] = true;
							openDelimiter = " ";
							closeDelimiter = " ";
						}
					} else if (nextToken(this.tokenIndex).equalsIgnoreCase(this.quoteCharacter)) {
						this.tokens[this.tokenIndex] += this.tokens[(this.tokenIndex + 1)];
						removeTokens(this.tokenIndex, 1);
					} else {
						this.stringEndFlags[this.tokenIndex] = true;
					}
				}
			}

			// A quote outside every region opens a string. The opening quote itself is not marked
			// as skipped here, though later tokens of the string are.
			if (!this.skipFlags[this.tokenIndex]) {
				if ((!this.dialect.equalsIgnoreCase("Oracle"))
						&& (this.tokens[this.tokenIndex].equals(this.quoteCharacter))) {
					this.quoteStartFlags[this.tokenIndex] = true;
					this.singleQuoteFlags[this.tokenIndex] = true;
				}

				if ((this.dialect.equalsIgnoreCase("Oracle"))
						&& (this.tokens[this.tokenIndex].equals(this.quoteCharacter))) {
					this.quoteStartFlags[this.tokenIndex] = true;
					this.singleQuoteFlags[this.tokenIndex] = true;
					// Oracle alternative quoting: q'<delimiter>...<delimiter>'
					if (this.tokens[(this.tokenIndex - 1)].equalsIgnoreCase("q")) {
						// After a q token, the first character following the quote is the
						// delimiter. The quote token takes that character, so for q'[ the quote
						// becomes '[ and the next token loses its first character; bracket
						// characters close with their partner and any other character closes with
						// itself.
						openDelimiter = this.tokens[(this.tokenIndex + 1)].substring(0, 1);
						if (openDelimiter.equals("{"))
							closeDelimiter = "}";
						else if (openDelimiter.equals("("))
							closeDelimiter = ")";
						else if (openDelimiter.equals("["))
							closeDelimiter = "]";
						else if (openDelimiter.equals("{"))
							closeDelimiter = "}";
						else if (openDelimiter.equals("<"))
							closeDelimiter = ">";
						else {
							closeDelimiter = openDelimiter;
						}
						this.tokens[this.tokenIndex] += this.tokens[(this.tokenIndex + 1)].substring(0, 1);
						this.tokens[(this.tokenIndex + 1)] = this.tokens[(this.tokenIndex + 1)].substring(1);
					}
				}
			}
			if (this.lastTokenFlags[this.tokenIndex]) {
				this.stringEndFlags[this.tokenIndex] = true;
			}
			// Square-bracket identifiers are recognised only for SQL Server and MSAccess. Nested
			// brackets are counted, so [a[b]] ends at the outer closing bracket.
			if (((this.dialect.equalsIgnoreCase("SQL Server")) || (this.dialect.equalsIgnoreCase("MSAccess")))
					&& !this.singleQuoteFlags[this.tokenIndex]
					&& !this.commentFlags[this.tokenIndex]) {
				if (this.bracketIdentFlags[(this.tokenIndex - 1)] && !this.bracketEndFlags[(this.tokenIndex - 1)]) {
					this.bracketIdentFlags[this.tokenIndex] = true;
					this.skipFlags[this.tokenIndex] = true;
					if (this.tokens[this.tokenIndex].equals("[")) {
						bracketDepth++;
					}
					if ((this.tokens[this.tokenIndex].equals("]")) && (--bracketDepth == 0)) {
						this.bracketEndFlags[this.tokenIndex] = true;
					}
				}

				if (!this.skipFlags[this.tokenIndex] && this.tokens[this.tokenIndex].equals("[")) {
					bracketDepth++;
					this.bracketStartFlags[this.tokenIndex] = true;
					this.bracketIdentFlags[this.tokenIndex] = true;
				}
				if (this.lastTokenFlags[this.tokenIndex]) {
					this.bracketEndFlags[this.tokenIndex] = true;
				}
				if (this.bracketIdentFlags[this.tokenIndex]) {
					this.skipFlags[this.tokenIndex] = true;
				}
			}
			// A double-quoted identifier runs from one double quote to the next; it cannot contain
			// an escaped double quote.
			if (this.doubleQuoteFlags[(this.tokenIndex - 1)] && !this.quoteEndFlags[(this.tokenIndex - 1)]) {
				this.doubleQuoteFlags[this.tokenIndex] = true;
				this.skipFlags[this.tokenIndex] = true;
				if (this.tokens[this.tokenIndex].equals("\"")) {
					this.quoteEndFlags[this.tokenIndex] = true;
				}
			}
			if ((!this.skipFlags[this.tokenIndex]) && (this.tokens[this.tokenIndex].equals("\""))) {
				this.doubleQuoteStartFlags[this.tokenIndex] = true;
				this.doubleQuoteFlags[this.tokenIndex] = true;
			}
			if (this.lastTokenFlags[this.tokenIndex]) {
				this.quoteEndFlags[this.tokenIndex] = true;
			}
			if (this.doubleQuoteFlags[this.tokenIndex])
				this.skipFlags[this.tokenIndex] = true;
		}
	}

	/**
	 * Outside regions, tab, form feed, carriage return and backspace tokens become plain spaces,
	 * so later passes deal only with spaces and newlines.
	 */
	private void normalizeWhitespace() {
		for (this.tokenIndex = 1; this.tokenIndex <= this.tokenCount; this.tokenIndex += 1)
			if (!this.skipFlags[this.tokenIndex]) {
				if ((this.tokens[this.tokenIndex].equals("\t")) || (this.tokens[this.tokenIndex].equals("\f"))
						|| (this.tokens[this.tokenIndex].equals("\r")) || (this.tokens[this.tokenIndex].equals("\b"))) {
					this.tokens[this.tokenIndex] = " ";
				}
				if (this.tokens[this.tokenIndex].equals("\r")) {
					this.tokens[this.tokenIndex] = "\\n";
				}
			}
	}

	/**
	 * Joins symbols the tokenizer split, so the spacing and keyword rules see each operator as one
	 * token. Regions are left untouched.
	 */
	private void mergeSymbols() {
		for (this.tokenIndex = 1; this.tokenIndex < this.tokenCount; this.tokenIndex += 1) {
			if (!this.skipFlags[this.tokenIndex]) {
				// A quote, backslash, quote sequence becomes one token marked as a string end.
				if ((this.tokenIndex < this.tokenCount - 3)
						&& (this.tokens[this.tokenIndex].equals(this.quoteCharacter))
						&& (this.tokens[(this.tokenIndex + 1)].equals("\\"))
						&& (this.tokens[(this.tokenIndex + 2)].equals(this.quoteCharacter))) {
					this.tokens[this.tokenIndex] = (this.tokens[this.tokenIndex] + this.tokens[(this.tokenIndex + 1)] + this.tokens[(this.tokenIndex + 2)]);
					this.stringEndFlags[this.tokenIndex] = true;
					removeTokens(this.tokenIndex, 2);
				} else if (!this.tokens[this.tokenIndex].equalsIgnoreCase("\\")
						&& (!this.tokens[this.tokenIndex].equalsIgnoreCase("-") || !this.tokens[(this.tokenIndex + 1)].equalsIgnoreCase("-"))
						&& (!this.tokens[this.tokenIndex].equalsIgnoreCase(":") || !this.tokens[(this.tokenIndex + 1)].equalsIgnoreCase("="))
						&& (!this.tokens[this.tokenIndex].equalsIgnoreCase("=") || !this.tokens[(this.tokenIndex + 1)].equalsIgnoreCase(":"))
						&& (!this.tokens[this.tokenIndex].equalsIgnoreCase("*") || !this.tokens[(this.tokenIndex + 1)].equalsIgnoreCase("="))
						&& (!this.tokens[this.tokenIndex].equalsIgnoreCase("!") || !this.tokens[(this.tokenIndex + 1)].equalsIgnoreCase("="))
						&& (!this.tokens[this.tokenIndex].equalsIgnoreCase("<") || !this.tokens[(this.tokenIndex + 1)].equalsIgnoreCase(">"))
						&& (!this.tokens[this.tokenIndex].equalsIgnoreCase("=") || !this.tokens[(this.tokenIndex + 1)].equalsIgnoreCase("*"))
						&& (!this.tokens[this.tokenIndex].equalsIgnoreCase("|") || !this.tokens[(this.tokenIndex + 1)].equalsIgnoreCase("|"))
						&& (!this.tokens[this.tokenIndex].equalsIgnoreCase(">") || !this.tokens[(this.tokenIndex + 1)].equalsIgnoreCase("="))
						&& (!this.tokens[this.tokenIndex].equalsIgnoreCase("<") || !this.tokens[(this.tokenIndex + 1)].equalsIgnoreCase("="))) {
					// Oracle outer join marker (+)
					if ((this.tokenIndex < this.tokenCount - 1)
							&& (this.tokens[this.tokenIndex].equals("("))
							&& (this.tokens[(this.tokenIndex + 1)].equals("+"))
							&& (this.tokens[(this.tokenIndex + 2)].equals(")"))) {
						// (+) is joined into one token, so the later passes that test for "(" and
						// ")" do not take it as a parenthesis pair.
						this.tokens[this.tokenIndex] = this.tokens[this.tokenIndex] + this.tokens[(this.tokenIndex + 1)]
								+ this.tokens[(this.tokenIndex + 2)];
						removeTokens(this.tokenIndex, 2);
					}
				} else {
					// Reached for a backslash or for the first half of a listed pair such as <
					// followed by >, :=, || or >=; the next token is appended and removed.
					this.tokens[this.tokenIndex] += this.tokens[(this.tokenIndex + 1)];
					removeTokens(this.tokenIndex, 1);
				}
			}
		}
	}

	/**
	 * Flags CASE ... END spans, counting nested CASE words so that the outer END closes the block;
	 * CASE and END inside comments or strings are not counted. In CASE WHEN x THEN CASE y END END,
	 * the block ends at the second END.
	 */
	private void markCaseBlocks() {
		int caseDepth = 0;
		for (this.tokenIndex = 1; this.tokenIndex <= this.tokenCount; this.tokenIndex += 1) {
			if (this.caseFlags[(this.tokenIndex - 1)] && !this.caseEndFlags[(this.tokenIndex - 1)]) {
				this.caseFlags[this.tokenIndex] = true;
				if (!this.skipFlags[this.tokenIndex]) {
					if (this.tokens[this.tokenIndex].equalsIgnoreCase("case")) {
						caseDepth++;
					}
					if ((this.tokens[this.tokenIndex].equalsIgnoreCase("end")) && (--caseDepth == 0)) {
						this.caseEndFlags[this.tokenIndex] = true;
					}
				}
			} else if (!this.skipFlags[this.tokenIndex] && this.tokens[this.tokenIndex].equalsIgnoreCase("case")) {
				caseDepth++;
				this.caseStartFlags[this.tokenIndex] = true;
				this.caseFlags[this.tokenIndex] = true;
			}
			if (this.lastTokenFlags[this.tokenIndex]) {
				this.caseEndFlags[this.tokenIndex] = true;
			}
		}
	}

	/**
	 * Gives each token its parenthesis depth. An opening parenthesis takes the new inner depth and
	 * a closing one keeps it before the depth drops, so f(a) b gives f 1, ( 2, a 2, ) 2, b 1.
	 * Parentheses inside regions are ignored, and extra closers cannot take the depth below 0.
	 */
	private void computeDepths() {
		int depth = 1;
		for (this.tokenIndex = 1; this.tokenIndex <= this.tokenCount; this.tokenIndex += 1) {
			this.tokenDepth[this.tokenIndex] = depth;
			if (!this.skipFlags[this.tokenIndex]) {
				if (this.tokens[this.tokenIndex].equals("(")) {
					depth++;
					this.tokenDepth[this.tokenIndex] = depth;
				}
				if (this.tokens[this.tokenIndex].equals(")")) {
					this.tokenDepth[this.tokenIndex] = depth;
					if (--depth < 0)
						depth = 0;
				}
			}
		}
	}

	/**
	 * Finds statement spans. A statement opens at a statement keyword (see isStatementStart) that
	 * does not follow "(", or at the outermost "(" in front of one. It stays open until a token
	 * marked as its end. statementDepth remembers the depth of the opening, so a closing
	 * parenthesis at that depth ends the statement.
	 */
	private void markStatements() {
		int statementDepth = 1;
		for (this.tokenIndex = 1; this.tokenIndex <= this.tokenCount; this.tokenIndex += 1) {
			// Membership carries forward from the previous token until that token ended the
			// statement.
			if (this.inParenFlags[(this.tokenIndex - 1)] && !this.statementEndFlags[(this.tokenIndex - 1)]) {
				this.inParenFlags[this.tokenIndex] = true;
			} else {
				this.inParenFlags[this.tokenIndex] = false;
			}
			// End tokens are only looked for while a statement is open.
			if (!this.skipFlags[this.tokenIndex]) {
				if (this.inParenFlags[this.tokenIndex]) {
					if (this.tokens[this.tokenIndex].equals(";")) {
						this.statementEndFlags[this.tokenIndex] = true;
					}
					if ((this.tokens[this.tokenIndex].equals(")"))
							&& (this.tokenDepth[this.tokenIndex] == statementDepth))
						this.statementEndFlags[this.tokenIndex] = true;
					if ((this.dialect.equalsIgnoreCase("SQL Server"))
							&& (this.tokenDepth[this.tokenIndex] == statementDepth)
							&& ((nextSignificant(this.tokenIndex).equalsIgnoreCase("If"))
									|| (nextSignificant(this.tokenIndex).equalsIgnoreCase("Go")))) {
						this.statementEndFlags[this.tokenIndex] = true;
					}
					if ((this.tokenDepth[this.tokenIndex] == statementDepth)
							&& (this.tokens[this.tokenIndex].equalsIgnoreCase("End"))
							&& !this.caseFlags[this.tokenIndex]) {
						this.statementEndFlags[this.tokenIndex] = true;
					}
				}
				// A parenthesis whose next word, skipping comments and further parentheses, opens
				// a statement starts one there. nextWordSkipping leaves scanIndex on that word,
				// which is the position isStatementStart receives. For ((SELECT only the first
				// parenthesis qualifies, because the second follows "(".
				if ((this.tokens[this.tokenIndex].equals("("))
						&& !previousSignificant(this.tokenIndex).equals("(")
						&& (isStatementStart(nextWordSkipping(this.tokenIndex), this.scanIndex))) {
					if (!this.inParenFlags[this.tokenIndex]) {
						this.inParenFlags[this.tokenIndex] = true;
						this.parenStartFlags[this.tokenIndex] = true;
						statementDepth = this.tokenDepth[this.tokenIndex];
					} else {
						this.parenContinueFlags[this.tokenIndex] = true;
					}
				}
				// A statement keyword not directly after "(" starts a statement itself; inside an
				// open statement it only sets parenContinueFlags.
				if (!this.tokens[this.tokenIndex].equals("(")
						&& !previousSignificant(this.tokenIndex).equals("(")
						&& isStatementStart(this.tokens[this.tokenIndex], this.tokenIndex)) {
					if (!this.inParenFlags[this.tokenIndex]) {
						this.inParenFlags[this.tokenIndex] = true;
						this.parenStartFlags[this.tokenIndex] = true;
						statementDepth = this.tokenDepth[this.tokenIndex];
					} else {
						this.parenContinueFlags[this.tokenIndex] = true;
					}
				}
			}
		}
	}

	// Marks statements whose text is shorter than the small SQL width so they stay on one line
	private void computeLineWidths() {
		// Widths per depth and per token. The backward pass sums token lengths from the end of
		// each statement toward its start; the forward pass then gives every token of a statement
		// the width measured at its start.
		int[] widthByDepth = new int[this.maxDepthSlots];
		int[] widthByToken = new int[this.maxTokens];

		widthByDepth[0] = 0;
		widthByToken[0] = 0;

		// Going backward, a closing parenthesis restarts the sum for its depth. A token followed
		// by "(" adds the inner group's width to the running sum, though not to its own value, and
		// tokens outside statements reset their depth to 0.
		for (this.tokenIndex = this.tokenCount; this.tokenIndex >= 1; this.tokenIndex -= 1) {
			int depth = this.tokenDepth[this.tokenIndex];
			if (this.inParenFlags[this.tokenIndex]) {
				if (!this.skipFlags[this.tokenIndex]) {
					if (this.tokens[this.tokenIndex].equals(")")) {
						widthByDepth[depth] = 0;
					}
					widthByDepth[depth] += this.tokens[this.tokenIndex].length();
					widthByToken[this.tokenIndex] = widthByDepth[depth];
					if (this.tokens[(this.tokenIndex + 1)].equals("(")) {
						widthByDepth[depth] += widthByDepth[(depth + 1)];
					}
				} else {
					widthByDepth[depth] += this.tokens[this.tokenIndex].length();
					widthByToken[this.tokenIndex] = widthByDepth[depth];
				}
			} else {
				widthByToken[this.tokenIndex] = 0;
				widthByDepth[depth] = 0;
			}
		}
		widthByDepth[0] = 0;
		widthByToken[0] = 0;
		// An opening parenthesis starts from the enclosing depth's width, and a statement start or
		// restart replaces it with its own suffix width. Every token at that depth then copies the
		// value, so all the tokens of one statement share its total width.
		for (this.tokenIndex = 1; this.tokenIndex <= this.tokenCount; this.tokenIndex += 1) {
			int depth = this.tokenDepth[this.tokenIndex];
			if (this.inParenFlags[this.tokenIndex]) {
				if (!this.skipFlags[this.tokenIndex] && (this.tokens[this.tokenIndex].equals("("))) {
					widthByDepth[depth] = widthByDepth[(depth - 1)];
				}
				if (this.parenStartFlags[this.tokenIndex] || this.parenContinueFlags[this.tokenIndex]) {
					widthByDepth[depth] = widthByToken[this.tokenIndex];
				}
				widthByToken[this.tokenIndex] = widthByDepth[depth];
			}
		}
		// Example: (select a from b) sums 1+6+1+1+1+4+1+1+1 = 17 characters at the opening
		// parenthesis, which is below the default smallWidth of 80, so every one of its tokens is
		// marked short.
		for (this.tokenIndex = 1; this.tokenIndex <= this.tokenCount; this.tokenIndex += 1) {
			this.shortFlags[this.tokenIndex] = false;
			if (this.inParenFlags[this.tokenIndex] && (widthByToken[this.tokenIndex] < this.smallWidth)) {
				this.shortFlags[this.tokenIndex] = this.inParenFlags[this.tokenIndex];
				this.shortParenFlags[this.tokenIndex] = this.parenStartFlags[this.tokenIndex];
				this.statementEndKept[this.tokenIndex] = this.statementEndFlags[this.tokenIndex];
			}
		}
	}

	/**
	 * Normalizes whitespace tokens and applies the spacing modes. Every helper called here either
	 * removes tokens after tokenIndex or moves tokenIndex along with the current token, so the
	 * loop neither skips nor repeats a token.
	 */
	private void applySpacing() {
		// Drops the blanks and newlines before the first significant token.
		if (this.suppressSpace) {
			this.tokenIndex = 0;
			collapseAfter(this.tokenIndex);
		}
		// Outside strings, extra blanks after a space that precedes a newline are removed, and so
		// are the blanks right after a newline when suppressSpace is on; newlines themselves are
		// kept by these two steps.
		for (this.tokenIndex = 1; this.tokenIndex <= this.tokenCount; this.tokenIndex += 1) {
			if (!this.singleQuoteFlags[this.tokenIndex] && (this.tokens[this.tokenIndex].equals(" "))
					&& (nextNonBlank(this.tokenIndex).equals("\n")))
				collapseBefore(this.tokenIndex);
			if (!this.singleQuoteFlags[this.tokenIndex] && this.suppressSpace
					&& (this.tokens[this.tokenIndex].equals("\n"))) {
				collapseBefore(this.tokenIndex);
			}
			// A run of blanks collapses to one token: a newline if a newline lies ahead, otherwise
			// the space. For example a, three spaces, newline, three spaces, b becomes a, newline,
			// b.
			if (!this.skipFlags[this.tokenIndex]) {
				if ((this.tokens[this.tokenIndex].equals(" ")) && (this.suppressSpace)) {
					if (nextNonBlank(this.tokenIndex).equals("\n")) {
						this.tokens[this.tokenIndex] = "\n";
					}
					collapseAfter(this.tokenIndex);
				}
				// Each bracket, comma and operator mode first strips blanks on both sides of the
				// token. insertSpaces then adds one space after the token and ensureIndent one
				// before it, as the mode requires.
				if (this.bracketSpaces.equalsIgnoreCase("noSpacesAroundBracket")) {
					if (this.tokens[this.tokenIndex].equalsIgnoreCase("(")) {
						collapseBefore(this.tokenIndex);
						removeSpacesBefore(this.tokenIndex);
					}
					if (this.tokens[this.tokenIndex].equalsIgnoreCase(")")) {
						collapseBefore(this.tokenIndex);
						insertSpaces(this.tokenIndex, 1);
						removeSpacesBefore(this.tokenIndex);
					}
				}
				if (this.bracketSpaces.equalsIgnoreCase("oneSpaceInsideBracket")) {
					if (this.tokens[this.tokenIndex].equalsIgnoreCase("(")) {
						collapseBefore(this.tokenIndex);
						insertSpaces(this.tokenIndex, 1);
						removeSpacesBefore(this.tokenIndex);
					}
					if (this.tokens[this.tokenIndex].equalsIgnoreCase(")")) {
						collapseBefore(this.tokenIndex);
						insertSpaces(this.tokenIndex, 1);
						removeSpacesBefore(this.tokenIndex);
						ensureIndent(this.tokenIndex, 1);
					}
				}
				if ((this.bracketSpaces.equalsIgnoreCase("oneSpaceAroundBracket"))
						&& ((this.tokens[this.tokenIndex].equalsIgnoreCase("("))
								|| (this.tokens[this.tokenIndex].equalsIgnoreCase(")")))) {
					collapseBefore(this.tokenIndex);
					insertSpaces(this.tokenIndex, 1);
					removeSpacesBefore(this.tokenIndex);
					ensureIndent(this.tokenIndex, 1);
				}

				// Comma modes follow the same pattern; oneSpaceBeforeComma leaves only a space
				// before the comma.
				if (this.tokens[this.tokenIndex].equalsIgnoreCase(",")) {
					if (this.commaSpaces.equalsIgnoreCase("noSpacesAroundComma")) {
						collapseBefore(this.tokenIndex);
						removeSpacesBefore(this.tokenIndex);
					}
					if (this.commaSpaces.equalsIgnoreCase("oneSpaceAfterComma")) {
						collapseBefore(this.tokenIndex);
						insertSpaces(this.tokenIndex, 1);
						removeSpacesBefore(this.tokenIndex);
					}
					if (this.commaSpaces.equalsIgnoreCase("oneSpaceBeforeComma")) {
						collapseBefore(this.tokenIndex);
						removeSpacesBefore(this.tokenIndex);
						ensureIndent(this.tokenIndex, 1);
					}
					if (this.commaSpaces.equalsIgnoreCase("oneSpaceAroundComma")) {
						collapseBefore(this.tokenIndex);
						insertSpaces(this.tokenIndex, 1);
						removeSpacesBefore(this.tokenIndex);
						ensureIndent(this.tokenIndex, 1);
					}
				}
				// Comparison, assignment and arithmetic operators share the equal-sign spacing
				// modes.
				if ((this.tokens[this.tokenIndex].equalsIgnoreCase("=")) || (this.tokens[this.tokenIndex].equalsIgnoreCase(">"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("<"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("<="))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase(">="))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase(":="))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("!="))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("<>"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("=*"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase(":="))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("=:"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("*="))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("+"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("-"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("*"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("/"))) {
					if (this.equalSpaces.equalsIgnoreCase("noSpacesAroundEqual")) {
						collapseBefore(this.tokenIndex);
						removeSpacesBefore(this.tokenIndex);
					}
					if (this.equalSpaces.equalsIgnoreCase("oneSpaceAroundEqual")) {
						collapseBefore(this.tokenIndex);
						insertSpaces(this.tokenIndex, 1);
						removeSpacesBefore(this.tokenIndex);
						ensureIndent(this.tokenIndex, 1);
					}
				}
			}
		}
	}

	/**
	 * Resets the emission state, writes the statement prefix, then emits every token in order.
	 */
	private void emitTokens() {
		for (int i = 1; i <= this.maxNesting; i++) {
			this.cellCounts[i] = 0;
		}
		this.indentLevel = 0;
		// No parenthesis opens depths 0 and 1, so their keyword tables are reset here; other
		// depths are reset when their "(" is emitted.
		resetDepth(0);
		resetDepth(1);
		// The stack starts with a blank entry, so reading the entry below the top never starts on
		// an unset slot when the first keyword is pushed.
		this.operatorStackTop = 0;
		this.operatorStack[this.operatorStackTop] = " ";
		this.operatorStackTop += 1;
		this.lineNumber = 0;
		this.lineCount = 0;
		this.previousBreaks = 0;
		this.selectPending = false;
		this.stateFlag = false;
		this.lineCommentPending = false;
		this.pendingString = "";
		this.lastToken = " ";
		this.previousToken = " ";
		this.previousPreviousToken = " ";
		this.previousPreviousIndex = 0;
		this.previousIndex = 0;
		this.lastIndex = 0;
		this.plsqlProcedureFlag = false;
		this.plsqlCursorFlag = false;
		this.plsqlFunctionFlag = false;
		this.pendingBracketText = "";
		this.pendingQuoteText = "";
		this.lineLength = 0;

		// countsForLine is true, so the prefix's length counts toward the first line's width.
		appendText(this.document.getLength(), this.statementPrefix, this.attrBlack, true);
		for (this.tokenIndex = 1; this.tokenIndex <= this.tokenCount; this.tokenIndex += 1)
			emitToken();
	}

	/**
	 * Handles one token. Region handlers run first, then the keyword rules chosen by statement
	 * membership and dialect, then applyIndent writes the token, and finally the look-back state
	 * is updated for the next token.
	 */
	protected void emitToken() {
		// Breaks requested after the previous token become this token's breaks before.
		this.breaksAfter = 0;
		this.breaksBefore = this.previousBreaks;
		this.previousBreaks = 0;
		this.dedentAmount = 0;
		this.dedentAfter = 0;
		this.indentIncrement = 0;
		this.indentAfter = 0;

		this.keywordFlags[this.tokenIndex] = false;
		this.plsqlFlags[this.tokenIndex] = false;
		this.caseWordFlags[this.tokenIndex] = false;
		this.keywordBreakFlags[this.tokenIndex] = false;
		this.caseParenFlags[this.tokenIndex] = false;
		this.subSelectFlags[this.tokenIndex] = false;

		// A new group opening at this depth starts with empty keyword tables and flags.
		if ((this.tokens[this.tokenIndex].equals("(")) && (!this.skipFlags[this.tokenIndex])) {
			resetDepth(this.tokenDepth[this.tokenIndex]);
		}
		// The region handlers run before handleNewline, so a newline inside a string or bracket is
		// collected into the pending text before the token is turned into a space.
		if (this.commentFlags[this.tokenIndex]) {
			handleLineComment();
		}
		if (this.singleQuoteFlags[this.tokenIndex]) {
			handleStringPart();
		}
		if (this.bracketIdentFlags[this.tokenIndex]) {
			handleBracketPart();
		}
		if (this.doubleQuoteFlags[this.tokenIndex]) {
			handleQuotePart();
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("\n")) {
			handleNewline();
		}
		// A break pending before a space is moved after it, so the space ends the previous line
		// instead of starting the new one.
		if ((this.breaksBefore > 0) && (this.tokens[this.tokenIndex].equals(" "))) {
			this.breaksAfter = this.breaksBefore;
			this.breaksBefore = 0;
		}
		// Keyword rules run only for significant tokens outside regions: statement tokens get the
		// SQL rules and the dialect extras, other tokens the procedural rules.
		if ((!this.skipFlags[this.tokenIndex]) && (!this.tokens[this.tokenIndex].equals(" "))) {
			if (this.inParenFlags[this.tokenIndex]) {
				handleSqlKeywords();
				if (this.dialect.equalsIgnoreCase("Oracle")) {
					handleOracle();
				}
				if (this.dialect.equalsIgnoreCase("DB2/UDB")) {
					handleDb2();
				}
				if (this.dialect.equalsIgnoreCase("MSAccess")) {
					handleMsAccess();
				}
				if (this.dialect.equalsIgnoreCase("SQL Server")) {
					handleSqlServer();
				}
				if (this.dialect.equalsIgnoreCase("Sybase")) {
					handleSybase();
				}
				if (this.dialect.equalsIgnoreCase("Informix")) {
					handleInformix();
				}
			}
			if (!this.inParenFlags[this.tokenIndex]) {
				handlePlsql();
				if (this.dialect.equalsIgnoreCase("DB2/UDB")) {
					handleDb2Plsql();
				}
				if (this.dialect.equalsIgnoreCase("T-SQL")) {
					handleTSql();
				}
				if (this.dialect.equalsIgnoreCase("SQL Server")) {
					handleSqlServerBlock();
				}
				if (this.dialect.equalsIgnoreCase("Sybase")) {
					handleSybaseBlock();
				}
				if (this.dialect.equalsIgnoreCase("Informix")) {
					handleInformixBlock();
				}
			}
		}

		// Parts of strings, comments and quoted identifiers are only written once complete
		this.emitToken2 = true;
		// With suppressComment on, comment tokens are never written; their breaks are still passed
		// on.
		if ((this.commentFlags[this.tokenIndex]) && (this.suppressComment)) {
			this.emitToken2 = false;
		}
		if ((this.singleQuoteFlags[this.tokenIndex]) && (!this.stringEndFlags[this.tokenIndex])) {
			this.emitToken2 = false;
		}
		if ((this.bracketIdentFlags[this.tokenIndex]) && (!this.bracketEndFlags[this.tokenIndex])) {
			this.emitToken2 = false;
		}
		if ((this.doubleQuoteFlags[this.tokenIndex]) && (!this.quoteEndFlags[this.tokenIndex])) {
			this.emitToken2 = false;
		}
		if (this.emitToken2) {
			applyIndent();
		}
		// Only significant tokens update the look-back state.
		if ((!this.skipFlags[this.tokenIndex]) && (!this.tokens[this.tokenIndex].equals(" "))) {
			this.previousPreviousToken = this.previousToken;
			this.previousPreviousIndex = this.previousIndex;
			this.previousToken = this.tokens[this.tokenIndex];
			this.previousIndex = this.tokenIndex;
			this.previousWordByDepth[this.tokenDepth[this.tokenIndex]] = this.tokens[this.tokenIndex];
			this.tokenIndexByDepth[this.tokenDepth[this.tokenIndex]] = this.tokenIndex;
			if (!this.tokens[this.tokenIndex].equals("(")) {
				this.lastToken = this.tokens[this.tokenIndex];
				this.lastIndex = this.tokenIndex;
			}
		}
		// The pending flag has done its work once the comment's first token is handled.
		if (this.lineCommentStartFlags[this.tokenIndex]) {
			this.lineCommentPending = false;
		}
		// Hands this token's break-after request to the next token.
		this.previousBreaks = this.breaksAfter;
	}

	// Compares the formatted text with the input, ignoring whitespace, and logs differences
	private void verifyContent() {
		// The suffix is framing and does not count toward the last line's width.
		this.lineLength = 0;
		appendText(this.document.getLength(), this.lineSuffix, this.attrBlack, true);
		try {
			// Both texts lose all whitespace and are suffixed with their length, and the
			// comparison ignores letter case, so only a change in the tokens themselves is logged.
			// Prefixes and padding are not in formattedText, so they never cause a difference.
			String formattedCompact = this.formattedText.replaceAll("\\s", " ").replaceAll("\\f", " ").replaceAll("\\r", " ")
					.replaceAll("\\b", " ").replaceAll("\\t", " ").replaceAll("\\n", " ").replaceAll(" ", "");
			String formattedSummary = formattedCompact + "***" + formattedCompact.length();
			String originalCompact = this.sqlText.replaceAll("\\s", " ").replaceAll("\\f", " ").replaceAll("\\r", " ")
					.replaceAll("\\b", " ").replaceAll("\\t", " ").replaceAll("\\n", "").replaceAll(" ", "");
			String originalSummary = originalCompact + "***" + originalCompact.length();
			// Any exception in this check is ignored, so it can never fail the formatting.
			if (!(originalSummary.equalsIgnoreCase(formattedSummary))) {
				if ((this.suppressComment) && (this.hasComments)) {
					this.changeLog += "\n Removed the comment as wanted";
				}
				if (!(this.changeLog.isEmpty())) {
					LOGGER.debug("The content of the SQL statement has been changed when formatting: {}",
							this.changeLog);
					LOGGER.debug("  Formatted SQL:{}", formattedSummary);

				} else {
					LOGGER.debug("The content of the SQL statement has been changed when formatting: ");
					LOGGER.debug(" Unformatted SQL: {}", originalSummary);
					LOGGER.debug("   Formatted SQL: {}", formattedSummary);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Layout for comment tokens. A block comment starts on its own line. A line comment that
	 * follows code on the same line stays there, while one that followed a newline keeps its line.
	 * Every comment ends its line.
	 */
	private void handleLineComment() {
		if (this.blockCommentStartFlags[this.tokenIndex])
			this.breaksBefore = 1;
		if ((this.lineCommentToBlock) && (!this.suppressComment)) {
			if (this.lineCommentStartFlags[this.tokenIndex]) {
				this.tokens[this.tokenIndex] = ("/*" + this.tokens[this.tokenIndex]);
				this.changeLog += "\n Added /* ... */ around the line comments";
			}
			if (this.lineCommentEndFlags[this.tokenIndex]) {
				this.tokens[this.tokenIndex] = "*/";
			}
		}
		if (this.lineCommentEndFlags[this.tokenIndex] || this.blockCommentEndFlags[this.tokenIndex]) {
			this.breaksAfter = 1;
		}
		// A break pending before a trailing line comment, or before any inner token of a line
		// comment, moves after it, so the comment is not split from its code or torn apart.
		if ((this.breaksBefore > 0)
				&& ((this.lineCommentStartFlags[this.tokenIndex] && !this.lineCommentPending)
						|| (this.lineCommentFlags[this.tokenIndex] && !this.lineCommentStartFlags[this.tokenIndex]
								&& !this.lineCommentEndFlags[this.tokenIndex]))) {
			this.breaksAfter = this.breaksBefore;
			this.breaksBefore = 0;
		}
		if (this.lineCommentStartFlags[this.tokenIndex] && (this.lineCommentBreakBefore))
			this.breaksBefore = 1;
	}

	/**
	 * Collects string pieces. The end token is replaced by the whole literal and is the only one
	 * written, and breaks pending inside the literal move after it.
	 */
	private void handleStringPart() {
		this.pendingString += this.tokens[this.tokenIndex];
		if (this.stringEndFlags[this.tokenIndex]) {
			this.tokens[this.tokenIndex] = this.pendingString;
			this.pendingString = "";
		}
		if ((this.breaksBefore > 0) && !this.stringEndFlags[this.tokenIndex]) {
			this.breaksAfter = this.breaksBefore;
			this.breaksBefore = 0;
		}
	}

	/**
	 * Same collection for square-bracket identifiers.
	 */
	private void handleBracketPart() {
		this.pendingBracketText += this.tokens[this.tokenIndex];
		if (this.bracketEndFlags[this.tokenIndex]) {
			this.tokens[this.tokenIndex] = this.pendingBracketText;
			this.pendingBracketText = "";
		}
		if ((this.breaksBefore > 0) && !this.bracketEndFlags[this.tokenIndex]) {
			this.breaksAfter = this.breaksBefore;
			this.breaksBefore = 0;
		}
	}

	/**
	 * Same collection for double-quoted identifiers.
	 */
	private void handleQuotePart() {
		this.pendingQuoteText += this.tokens[this.tokenIndex];
		if (this.quoteEndFlags[this.tokenIndex]) {
			this.tokens[this.tokenIndex] = this.pendingQuoteText;
			this.pendingQuoteText = "";
		}
		if ((this.breaksBefore > 0) && !this.quoteEndFlags[this.tokenIndex]) {
			this.breaksAfter = this.breaksBefore;
			this.breaksBefore = 0;
		}
	}

	/**
	 * Newlines become spaces; any break they cause is requested separately.
	 */
	private void handleNewline() {
		this.tokens[this.tokenIndex] = " ";
		// A newline followed by a line comment outside strings and block comments sets
		// lineCommentPending, so that comment keeps its own line.
		if (!this.singleQuoteFlags[this.tokenIndex]
				&& !this.blockCommentFlags[this.tokenIndex]
				&& !this.bracketIdentFlags[this.tokenIndex]
				&& !this.doubleQuoteFlags[this.tokenIndex]
				&& ((nextSignificant(this.tokenIndex).startsWith("--"))
						|| (nextSignificant(this.tokenIndex).equalsIgnoreCase("//")))) {
			this.lineCommentPending = true;
		}
		// Inside a block comment, each newline is kept as a line break after it.
		if (this.blockCommentFlags[this.tokenIndex]) {
			this.breaksAfter = 1;
		}
		// In these dialects, outside statements each source newline also ends the output line,
		// which keeps the line layout of procedural code.
		if (!this.inParenFlags[this.tokenIndex]
				&& ((this.dialect.equalsIgnoreCase("T-SQL"))
						|| (this.dialect.equalsIgnoreCase("SQL Server"))
						|| (this.dialect.equalsIgnoreCase("Sybase"))
						|| (this.dialect.equalsIgnoreCase("Informix"))
						|| (this.dialect.equalsIgnoreCase("MYSQL"))
						|| (this.dialect.equalsIgnoreCase("PostgreSQL")))) {
			this.breaksAfter = 1;
		}
	}

	/**
	 * Turns SQL keywords inside statements into break and indent requests and records keywords.
	 * The rules run one after another on the same token, so a later match overrides values set by
	 * an earlier one: WITH first gets the statement-start values and then dedent 1 and indent 1
	 * from its own rule.
	 */
	protected void handleSqlKeywords() {
		// Opening parenthesis rules. Each sets flags for the group at this depth, and the closing
		// parenthesis reads them back.
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("(")) {
			if (nextWordSkipping(this.tokenIndex).equalsIgnoreCase("Select")) {
				this.parenClauseFlags[this.tokenDepth[this.tokenIndex]] = true;
				this.parenSelectFlags[this.tokenDepth[this.tokenIndex]] = true;
				this.selectPending = true;
				this.subSelectFlags[this.tokenIndex] = true;
				this.indentAfter = 1;
				this.breaksBefore = 1;
			}
			if (nextWordSkipping(this.tokenIndex).equalsIgnoreCase("case")) {
				this.parenClauseFlags[this.tokenDepth[this.tokenIndex]] = true;
				this.caseParenFlags[this.tokenIndex] = true;
				this.indentAfter = 1;
				this.breaksBefore = 1;
			}
			// A group after a condition word breaks before and after and indents its content; the
			// closing parenthesis is marked through parenWhereFlags.
			if ((this.lastToken.equalsIgnoreCase("where"))
					|| (this.lastToken.equalsIgnoreCase("having"))
					|| (this.lastToken.equalsIgnoreCase("and"))
					|| (this.lastToken.equalsIgnoreCase("not"))
					|| (this.lastToken.equalsIgnoreCase("or"))
					|| (this.lastToken.equalsIgnoreCase("when"))
					|| (this.lastToken.equalsIgnoreCase("on"))) {
				this.parenClauseFlags[this.tokenDepth[this.tokenIndex]] = true;
				this.caseParenFlags[this.tokenIndex] = true;
				this.parenWhereFlags[this.tokenDepth[this.tokenIndex]] = true;
				this.parenBreakFlags[this.tokenDepth[this.tokenIndex]] = true;
				this.indentAfter = 1;
				this.breaksBefore = 1;
				this.breaksAfter = 1;
			}
			// A derived table after JOIN is treated like a sub-select.
			if (this.lastToken.equalsIgnoreCase("join")) {
				this.breaksBefore = 1;
				this.parenClauseFlags[this.tokenDepth[this.tokenIndex]] = true;
				this.parenSelectFlags[this.tokenDepth[this.tokenIndex]] = true;
				this.indentAfter = 1;
				this.subSelectFlags[this.tokenIndex] = true;
			}
			// firstKeywordByDepth at depth - 1 is the statement keyword of the enclosing level. So
			// the column list in INSERT INTO t (a, b), a CREATE definition or a list after UPDATE
			// ... SET breaks around the group, and commas inside break lines.
			if ((this.firstKeywordByDepth[(this.tokenDepth[this.tokenIndex] - 1)].equalsIgnoreCase("insert"))
					|| (this.firstKeywordByDepth[(this.tokenDepth[this.tokenIndex] - 1)].equalsIgnoreCase("create"))
					|| ((this.firstKeywordByDepth[(this.tokenDepth[this.tokenIndex] - 1)].equalsIgnoreCase("update"))
							&& (this.lastToken.equalsIgnoreCase("set")))) {
				this.parenClauseFlags[this.tokenDepth[this.tokenIndex]] = true;
				this.parenBreakFlags[this.tokenDepth[this.tokenIndex]] = true;
				this.breaksBefore = 1;
				this.breaksAfter = 1;
				this.indentAfter = 1;
			}
			// Groups after WITH or VALUES start on a new line. With neither comma option set they
			// stay inline without indent; otherwise they open an indented block.
			if ((this.lastKeywordByDepth[(this.tokenDepth[this.tokenIndex] - 1)].equalsIgnoreCase("with"))
					|| (this.lastKeywordByDepth[(this.tokenDepth[this.tokenIndex] - 1)].equalsIgnoreCase("values"))) {
				this.parenBreakFlags[this.tokenDepth[this.tokenIndex]] = true;
				this.breaksBefore = 1;
				if (!this.commaBreakBefore && !this.commaBreaks) {
					this.breaksAfter = 0;
					this.indentAfter = 0;
					this.parenClauseFlags[this.tokenDepth[this.tokenIndex]] = false;
				} else {
					this.breaksAfter = 1;
					this.indentAfter = 1;
					this.parenClauseFlags[this.tokenDepth[this.tokenIndex]] = true;
				}
			}
		}
		// A closing parenthesis reads the flags its opening parenthesis set at the same depth.
		if (this.tokens[this.tokenIndex].equalsIgnoreCase(")")) {
			if (this.parenSelectFlags[this.tokenDepth[this.tokenIndex]]) {
				this.subSelectFlags[this.tokenIndex] = true;
			}
			if (this.parenWhereFlags[this.tokenDepth[this.tokenIndex]]) {
				this.caseParenFlags[this.tokenIndex] = true;
			}
			if (this.parenClauseFlags[this.tokenDepth[this.tokenIndex]]) {
				this.breaksBefore = 1;
				this.breaksAfter = 1;
				// A group holding a statement that begins with one of these words dedents two
				// levels, reversing the statement keyword's double indent (applyIndent cuts it to
				// one unless keepBreaks); other groups dedent one level.
				if ((this.firstKeywordByDepth[this.tokenDepth[this.tokenIndex]].equalsIgnoreCase("insert"))
						|| (this.firstKeywordByDepth[this.tokenDepth[this.tokenIndex]].equalsIgnoreCase("select"))
						|| (this.firstKeywordByDepth[this.tokenDepth[this.tokenIndex]].equalsIgnoreCase("update"))
						|| (this.firstKeywordByDepth[this.tokenDepth[this.tokenIndex]].equalsIgnoreCase("create"))
						|| (this.firstKeywordByDepth[this.tokenDepth[this.tokenIndex]].equalsIgnoreCase("delete"))) {
					this.dedentAmount = 2;
				} else {
					this.dedentAmount = 1;
				}
			}
			// A parenthesis that also ends a statement drops one more level after itself.
			if (this.statementEndFlags[this.tokenIndex]) {
				this.dedentAfter = 1;
			}
		}
		// Statement keywords, except FOR UPDATE, FOR INSERT and FOR DELETE. Resetting
		// firstKeywordByDepth before recordKeyword makes this word the statement keyword of its
		// depth. With width 8 and keepBreaks off, SELECT starts a statement at column 0:
		// parenStart adds a level and the dedent removes it. Its columns follow at column 8.
		if ((this.tokens[this.tokenIndex].equalsIgnoreCase("select"))
				|| ((this.tokens[this.tokenIndex].equalsIgnoreCase("update"))
						&& !previousSignificant(this.tokenIndex).equalsIgnoreCase("for"))
				|| (this.tokens[this.tokenIndex].equalsIgnoreCase("with"))
				|| (this.tokens[this.tokenIndex].equalsIgnoreCase("create"))
				|| ((this.tokens[this.tokenIndex].equalsIgnoreCase("insert"))
						&& !previousSignificant(this.tokenIndex).equalsIgnoreCase("for"))
				|| (this.tokens[this.tokenIndex].equalsIgnoreCase("drop"))
				|| ((this.tokens[this.tokenIndex].equalsIgnoreCase("delete"))
						&& !previousSignificant(this.tokenIndex).equalsIgnoreCase("for"))) {
			this.firstKeywordByDepth[this.tokenDepth[this.tokenIndex]] = " ";
			recordKeyword();
			this.clauseByDepth[this.tokenDepth[this.tokenIndex]] = this.tokens[this.tokenIndex];
			this.keywordBreakFlags[this.tokenIndex] = true;
			this.breaksBefore = 1;
			this.breaksAfter = 1;
			this.dedentAmount = 1;
			this.indentAfter = 2;
			this.parenBreakFlags[this.tokenDepth[this.tokenIndex]] = true;
		}
		// Clause keywords start a line and indent their content one level. They are ignored inside
		// DECODE, OVER or EXTRACT calls, so EXTRACT(YEAR FROM d) keeps FROM inline.
		if (((this.tokens[this.tokenIndex].equalsIgnoreCase("from"))
				|| (this.tokens[this.tokenIndex].equalsIgnoreCase("where"))
				|| (this.tokens[this.tokenIndex].equalsIgnoreCase("group"))
				|| (this.tokens[this.tokenIndex].equalsIgnoreCase("having"))
				|| (this.tokens[this.tokenIndex].equalsIgnoreCase("sort"))
				|| (this.tokens[this.tokenIndex].equalsIgnoreCase("into"))
				|| (this.tokens[this.tokenIndex].equalsIgnoreCase("order"))
				|| (this.tokens[this.tokenIndex].equalsIgnoreCase("fetch")))
				&& (!this.previousWordByDepth[(this.tokenDepth[this.tokenIndex] - 1)].equalsIgnoreCase("decode"))
				&& (!this.previousWordByDepth[(this.tokenDepth[this.tokenIndex] - 1)].equalsIgnoreCase("over"))
				&& (!this.previousWordByDepth[(this.tokenDepth[this.tokenIndex] - 1)].equalsIgnoreCase("extract"))) {
			recordKeyword();
			this.clauseByDepth[this.tokenDepth[this.tokenIndex]] = this.tokens[this.tokenIndex];
			this.keywordBreakFlags[this.tokenIndex] = true;
			this.dedentAmount = 1;
			this.indentAfter = 1;
			this.breaksBefore = 1;
			this.breaksAfter = 1;
		}
		// DISTINCT or ALL right after SELECT stays on the SELECT line and breaks after itself.
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("distinct")) {
			recordKeyword();
			if (this.lastToken.equalsIgnoreCase("select")) {
				this.keywordBreakFlags[this.tokenIndex] = true;
				this.breaksBefore = 0;
				this.breaksAfter = 1;
			}
		}
		if ((this.tokens[this.tokenIndex].equalsIgnoreCase("all"))
				&& (this.lastToken.equalsIgnoreCase("select"))) {
			this.keywordBreakFlags[this.tokenIndex] = true;
			recordKeyword();
			this.breaksBefore = 0;
			this.breaksAfter = 1;
		}
		// BY after GROUP, ORDER or SORT stays on the same line and breaks after itself.
		if ((this.tokens[this.tokenIndex].equalsIgnoreCase("by"))
				&& (!this.previousWordByDepth[(this.tokenDepth[this.tokenIndex] - 1)].equalsIgnoreCase("decode"))
				&& (!this.previousWordByDepth[(this.tokenDepth[this.tokenIndex] - 1)].equalsIgnoreCase("over"))
				&& ((this.lastToken.equalsIgnoreCase("group"))
						|| (this.lastToken.equalsIgnoreCase("order"))
						|| (this.lastToken.equalsIgnoreCase("sort")))) {
			recordKeyword();
			this.keywordBreakFlags[this.tokenIndex] = true;
			this.breaksBefore = 0;
			this.breaksAfter = 1;
		}
		// BETWEEN is pushed onto operatorStack, so the AND that follows it can see it and not
		// break.
		if ((this.tokens[this.tokenIndex].equalsIgnoreCase("between"))
				|| (this.tokens[this.tokenIndex].equalsIgnoreCase("values"))) {
			recordKeyword();
		}
		// AS never starts a new line of its own.
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("as")) {
			this.breaksBefore = 0;
		}
		// Set operators get two breaks on each side, cut to one when collapseBreaks is on, and
		// dedent two levels (normally cut to one) from the query content.
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("union")) {
			recordKeyword();
			this.clauseByDepth[this.tokenDepth[this.tokenIndex]] = this.tokens[this.tokenIndex];
			this.dedentAmount = 2;
			this.indentAfter = 1;
			this.breaksBefore = 2;
			this.breaksAfter = 2;
		}
		// UNION ALL keeps ALL on the UNION line.
		if ((this.tokens[this.tokenIndex].equalsIgnoreCase("all"))
				&& (this.lastToken.equalsIgnoreCase("union"))) {
			recordKeyword();
			this.breaksBefore = 0;
			this.breaksAfter = 2;
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("Except")) {
			recordKeyword();
			this.clauseByDepth[this.tokenDepth[this.tokenIndex]] = this.tokens[this.tokenIndex];
			this.dedentAmount = 2;
			this.indentAfter = 1;
			this.breaksBefore = 2;
			this.breaksAfter = 2;
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("intersect")) {
			recordKeyword();
			this.clauseByDepth[this.tokenDepth[this.tokenIndex]] = this.tokens[this.tokenIndex];
			this.dedentAmount = 2;
			this.indentAfter = 1;
			this.breaksBefore = 2;
			this.breaksAfter = 2;
		}
		// A join modifier starts the join line. The following modifiers and JOIN stay on that line
		// because their break is only requested when the word before them is not a modifier; for
		// LEFT OUTER JOIN only LEFT breaks.
		if ((this.tokens[this.tokenIndex].equalsIgnoreCase("left"))
				&& ((nextSignificant(this.tokenIndex).equalsIgnoreCase("outer"))
						|| (nextSignificant(this.tokenIndex).equalsIgnoreCase("join")))) {
			recordKeyword();
			this.dedentAmount = 1;
			this.indentAfter = 1;
			this.breaksBefore = 2;
		}
		if ((this.tokens[this.tokenIndex].equalsIgnoreCase("right"))
				&& ((nextSignificant(this.tokenIndex).equalsIgnoreCase("outer"))
						|| (nextSignificant(this.tokenIndex).equalsIgnoreCase("join")))) {
			recordKeyword();
			this.dedentAmount = 1;
			this.indentAfter = 1;
			this.breaksBefore = 2;
		}
		if ((this.tokens[this.tokenIndex].equalsIgnoreCase("full"))
				&& ((nextSignificant(this.tokenIndex).equalsIgnoreCase("outer"))
						|| (nextSignificant(this.tokenIndex).equalsIgnoreCase("inner"))
						|| (nextSignificant(this.tokenIndex).equalsIgnoreCase("join")))) {
			recordKeyword();
			this.dedentAmount = 1;
			this.indentAfter = 1;
			this.breaksBefore = 2;
		}
		if ((this.tokens[this.tokenIndex].equalsIgnoreCase("inner"))
				&& (nextSignificant(this.tokenIndex).equalsIgnoreCase("join"))) {
			recordKeyword();
			this.dedentAmount = 1;
			this.indentAfter = 1;
			if (!this.lastToken.equalsIgnoreCase("full"))
				this.breaksBefore = 2;
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("outer")) {
			recordKeyword();
			this.dedentAmount = 1;
			this.indentAfter = 1;
			if (!this.lastToken.equalsIgnoreCase("left")
					&& !this.lastToken.equalsIgnoreCase("right")
					&& !this.lastToken.equalsIgnoreCase("full")) {
				this.breaksBefore = 2;
			}
		}
		// JOIN starts its own line only when no modifier precedes it, and it breaks after itself
		// so the table follows on an indented line.
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("join")) {
			recordKeyword();
			this.clauseByDepth[this.tokenDepth[this.tokenIndex]] = this.tokens[this.tokenIndex];
			this.keywordBreakFlags[this.tokenIndex] = true;
			this.breaksAfter = 1;
			this.dedentAmount = 1;
			this.indentAfter = 1;
			if (!this.lastToken.equalsIgnoreCase("inner")
					&& !this.lastToken.equalsIgnoreCase("outer")
					&& !this.lastToken.equalsIgnoreCase("left")
					&& !this.lastToken.equalsIgnoreCase("right")
					&& !this.lastToken.equalsIgnoreCase("full")) {
				this.breaksBefore = 2;
			}
		}
		// CASE indents two levels, kept by applyIndent, so WHEN, THEN and ELSE can dedent one
		// level and still sit inside the block.
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("case")) {
			recordKeyword();
			this.indentAfter = 2;
			if ((this.commaBreakBefore && !this.commaBreaks) || this.caseLinebreaks) {
				this.breaksBefore = 1;
			}
			this.caseWordFlags[this.tokenIndex] = true;
		}
		// WHEN, THEN and ELSE count as CASE words only inside a CASE block.
		if ((this.tokens[this.tokenIndex].equalsIgnoreCase("when"))
				&& this.caseFlags[this.tokenIndex]) {
			this.caseWordFlags[this.tokenIndex] = true;
			recordKeyword();
			this.breaksBefore = 1;
			this.dedentAmount = 1;
			this.indentAfter = 1;
		}
		if ((this.tokens[this.tokenIndex].equalsIgnoreCase("then") && this.caseFlags[this.tokenIndex])
				|| (this.tokens[this.tokenIndex].equalsIgnoreCase("else") && this.caseFlags[this.tokenIndex])) {
			this.caseWordFlags[this.tokenIndex] = true;
			recordKeyword();
			this.breaksBefore = 1;
			this.dedentAmount = 1;
			this.indentAfter = 1;
		}
		// END dedents two levels, which applyIndent keeps only for a CASE block's END.
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("end")) {
			recordKeyword();
			if (this.caseFlags[this.tokenIndex]) {
				this.caseWordFlags[this.tokenIndex] = true;
			}
			this.breaksBefore = 1;
			this.dedentAmount = 2;
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("set")) {
			recordKeyword();
			this.breaksBefore = 1;
		}
		// AND and OR break before or after themselves according to the AND/OR options.
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("or")) {
			recordKeyword();
			if (this.andOrBreakBefore) {
				this.breaksAfter = 1;
			}
			if (this.andOrBreakAfter) {
				this.breaksBefore = 1;
			}
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("and")) {
			recordKeyword();
			// The entry below the top is the keyword recorded before this AND, so BETWEEN 1 AND 5
			// keeps AND inline.
			if (!this.operatorStack[(this.operatorStackTop - 1)].equalsIgnoreCase("between")) {
				if (this.andOrBreakBefore) {
					this.breaksAfter = 1;
				}
				if (this.andOrBreakAfter) {
					this.breaksBefore = 1;
				}
			}
		}
		// ON starts its own line in a join, and the join condition follows on an indented line.
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("on")) {
			recordKeyword();
			this.keywordBreakFlags[this.tokenIndex] = true;
			this.breaksBefore = 1;
			this.breaksAfter = 1;
			this.clauseByDepth[this.tokenDepth[this.tokenIndex]] = this.tokens[this.tokenIndex];
			this.dedentAmount = 1;
			this.indentAfter = 1;
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("with")) {
			recordKeyword();
			this.dedentAmount = 1;
			this.indentAfter = 1;
			this.breaksBefore = 1;
		}
		if ((this.tokens[this.tokenIndex].equals(",")) && this.parenBreakFlags[this.tokenDepth[this.tokenIndex]]) {
			// A comma between two numbers (e.g. a precision) does not break the line
			try {
				// For NUMBER(10,2) both neighbours parse and no break is requested. A neighbour
				// that is not an integer, including a space, makes parseInt throw and lets the
				// comma options apply.
				Integer.parseInt(nextToken(this.tokenIndex));
				Integer.parseInt(previousToken(this.tokenIndex));
			} catch (NumberFormatException e) {
				if (this.commaBreakBefore) {
					this.breaksAfter = 1;
				}
				if (this.commaBreaks) {
					this.breaksBefore = 1;
				}
			}
		}
		// A semicolon ends the statement at this depth: the next keyword becomes its first
		// keyword, and a blank line follows.
		if (this.tokens[this.tokenIndex].equals(";")) {
			this.firstKeywordByDepth[this.tokenDepth[this.tokenIndex]] = " ";
			this.breaksAfter = 2;
			this.dedentAfter = 1;
		}
	}

	/**
	 * Oracle extras inside statements. ROLLUP and CUBE after WITH or BY, and ALL or FIRST after
	 * INSERT, are recorded as keywords; the latter two also break after themselves. RETURNING in
	 * an INSERT starts its own clause, and a token starting with & begins a new line.
	 */
	protected void handleOracle() {
		if (((this.tokens[this.tokenIndex].equalsIgnoreCase("Rollup"))
				|| (this.tokens[this.tokenIndex].equalsIgnoreCase("Cube")))
				&& (previousSignificant(this.tokenIndex).equalsIgnoreCase("with"))) {
			recordKeyword();
		}
		if (((this.tokens[this.tokenIndex].equalsIgnoreCase("Rollup"))
				|| (this.tokens[this.tokenIndex].equalsIgnoreCase("Cube")))
				&& (previousSignificant(this.tokenIndex).equalsIgnoreCase("by"))) {
			recordKeyword();
		}

		if ((this.tokens[this.tokenIndex].equalsIgnoreCase("ALL"))
				&& (previousSignificant(this.tokenIndex).equalsIgnoreCase("Insert"))) {
			recordKeyword();
			this.breaksBefore = 0;
			this.breaksAfter = 1;
		}
		if ((this.tokens[this.tokenIndex].equalsIgnoreCase("FIRST"))
				&& (previousSignificant(this.tokenIndex).equalsIgnoreCase("Insert"))) {
			recordKeyword();
			this.breaksBefore = 0;
			this.breaksAfter = 1;
		}
		if ((this.tokens[this.tokenIndex].equalsIgnoreCase("Returning"))
				&& (this.firstKeywordByDepth[this.tokenDepth[this.tokenIndex]].equalsIgnoreCase("Insert"))) {
			recordKeyword();
			this.dedentAmount = 1;
			this.indentAfter = 1;
			this.breaksBefore = 1;
			this.breaksAfter = 1;
			this.keywordBreakFlags[this.tokenIndex] = true;
		}
		if (this.tokens[this.tokenIndex].startsWith("&"))
			this.breaksBefore = 1;
	}

	/**
	 * DB2/UDB treats DECLARE like a statement keyword, and the parenthesised list after it breaks
	 * around the group. Its closing parenthesis dedents two levels.
	 */
	protected void handleDb2() {
		if ((this.tokens[this.tokenIndex].equalsIgnoreCase("("))
				&& (this.firstKeywordByDepth[(this.tokenDepth[this.tokenIndex] - 1)].equalsIgnoreCase("declare"))) {
			this.parenClauseFlags[this.tokenDepth[this.tokenIndex]] = true;
			this.parenBreakFlags[this.tokenDepth[this.tokenIndex]] = true;
			this.breaksBefore = 1;
			this.breaksAfter = 1;
			this.indentAfter = 1;
		}
		if ((this.tokens[this.tokenIndex].equalsIgnoreCase(")"))
				&& this.parenClauseFlags[this.tokenDepth[this.tokenIndex]]) {
			if (this.firstKeywordByDepth[this.tokenDepth[this.tokenIndex]].equalsIgnoreCase("declare")) {
				this.dedentAmount = 2;
			} else {
				this.dedentAmount = 1;
			}
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("declare")) {
			this.firstKeywordByDepth[this.tokenDepth[this.tokenIndex]] = " ";
			recordKeyword();
			this.clauseByDepth[this.tokenDepth[this.tokenIndex]] = this.tokens[this.tokenIndex];
			this.keywordBreakFlags[this.tokenIndex] = true;
			this.breaksBefore = 1;
			this.breaksAfter = 1;
			this.dedentAmount = 1;
			this.indentAfter = 2;
			this.parenBreakFlags[this.tokenDepth[this.tokenIndex]] = true;
		}
	}

	/**
	 * MSAccess IIF starts a new line, and its argument group is laid out like a condition group
	 * without comma breaks.
	 */
	protected void handleMsAccess() {
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("iif")) {
			recordKeyword();
			this.breaksBefore = 1;
		}
		if ((this.tokens[this.tokenIndex].equalsIgnoreCase("("))
				&& (this.lastToken.equalsIgnoreCase("iif"))) {
			this.breaksBefore = 1;
			this.breaksAfter = 0;
			this.parenClauseFlags[this.tokenDepth[this.tokenIndex]] = true;
			this.indentAfter = 1;
			this.caseParenFlags[this.tokenIndex] = true;
			this.parenWhereFlags[this.tokenDepth[this.tokenIndex]] = true;
			this.parenBreakFlags[this.tokenDepth[this.tokenIndex]] = false;
		}
	}

	/**
	 * In SQL Server a statement end also resets the depth's first keyword and drops a level after
	 * the token.
	 */
	protected void handleSqlServer() {
		if (this.statementEndFlags[this.tokenIndex]) {
			this.dedentAfter = 1;
			this.firstKeywordByDepth[this.tokenDepth[this.tokenIndex]] = " ";
		}
	}

	protected void handleSybase() {
	}

	protected void handleInformix() {
	}

	/**
	 * Rules for tokens outside statements. Procedural words such as CREATE, PROCEDURE, FUNCTION,
	 * IS/AS, BEGIN, IF, LOOP, EXCEPTION and END get breaks and indent changes, and markPlsql flags
	 * them for teal colouring.
	 */
	protected void handlePlsql() {
		// The attribute list of an OBJECT or RECORD type gets one attribute per line.
		if ((this.tokens[this.tokenIndex].equalsIgnoreCase("("))
				&& ((this.previousWordByDepth[(this.tokenDepth[this.tokenIndex] - 1)].equalsIgnoreCase("Object"))
						|| (this.previousWordByDepth[(this.tokenDepth[this.tokenIndex] - 1)].equalsIgnoreCase("Record")))) {
			this.parenBreakFlags[this.tokenDepth[this.tokenIndex]] = true;
			this.parenClauseFlags[this.tokenDepth[this.tokenIndex]] = true;
			this.breaksAfter = 1;
			this.breaksBefore = 1;
		}
		// Applies to any opening parenthesis outside statements whose depth group is already
		// flagged as a clause.
		if ((this.tokens[this.tokenIndex].equalsIgnoreCase("("))
				&& this.parenClauseFlags[this.tokenDepth[this.tokenIndex]]) {
			this.dedentAmount = 1;
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("Create")) {
			this.dedentAmount = 1;
			this.indentAfter = 1;
			this.breaksBefore = 1;
			markPlsql();
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("Create")) {
			this.dedentAmount = 1;
			this.indentAfter = 1;
			this.breaksBefore = 1;
			markPlsql();
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("Cursor")) {
			this.indentAfter = 1;
			this.breaksBefore = 1;
			markPlsql();
		}
		// A FUNCTION after an earlier one, or after a procedure header, dedents back to the header
		// level; MEMBER FUNCTION stays on the MEMBER line.
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("Function")) {
			if (this.plsqlFunctionFlag) {
				this.dedentAmount = 1;
				this.plsqlProcedureFlag = false;
			}
			this.plsqlFunctionFlag = true;
			markPlsql();
			this.indentAfter = 1;
			if (!this.previousToken.equalsIgnoreCase("Member")) {
				this.breaksBefore = 1;
			}
			if (this.plsqlProcedureFlag) {
				this.dedentAmount = 1;
				this.plsqlProcedureFlag = false;
			}
		}
		if ((this.tokens[this.tokenIndex].equals(","))
				&& this.parenBreakFlags[this.tokenDepth[this.tokenIndex]]) {
			this.breaksAfter = 1;
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("Procedure")) {
			markPlsql();
			this.indentAfter = 1;
			this.dedentAmount = 1;
			if (!this.previousToken.equalsIgnoreCase("Member")) {
				this.breaksBefore = 1;
			}
			if (this.plsqlProcedureFlag) {
				this.dedentAmount = 1;
				this.plsqlProcedureFlag = false;
			}
		}
		// IF opens a level only when it does not close one, so END IF stays at the END level.
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("If")) {
			markPlsql();
			if (!this.previousSignificant(this.tokenIndex).equalsIgnoreCase("end")) {
				this.indentAfter = 1;
				this.breaksBefore = 1;
			}
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("Type")) {
			markPlsql();
			this.dedentAmount = 1;
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("loop")) {
			markPlsql();
			if (!this.previousSignificant(this.tokenIndex).equalsIgnoreCase("end")) {
				this.indentAfter = 1;
				this.breaksAfter = 1;
				this.breaksBefore = 1;
			}
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("declare")) {
			markPlsql();
			this.breaksBefore = 1;
			this.indentAfter = 1;
			this.breaksAfter = 1;
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("begin")) {
			markPlsql();
			this.indentAfter = 1;
			if (this.plsqlProcedureFlag) {
				this.plsqlProcedureFlag = false;
				this.dedentAmount = 1;
			}
			this.breaksAfter = 1;
			this.breaksBefore = 1;
		}
		// IS or AS opens a declaration section, but not in IS NULL or IS NOT NULL.
		// plsqlProcedureFlag makes the following BEGIN dedent back to the header level.
		if (((this.tokens[this.tokenIndex].equalsIgnoreCase("is"))
				|| (this.tokens[this.tokenIndex].equalsIgnoreCase("as")))
				&& !this.nextSignificant(this.tokenIndex).equalsIgnoreCase("Null")
				&& !this.nextSignificant(this.tokenIndex).equalsIgnoreCase("Not")) {
			markPlsql();
			this.plsqlProcedureFlag = true;
			this.indentAfter = 1;
			this.dedentAmount = 1;
			this.breaksAfter = 1;
			this.breaksBefore = 1;
		}

		if (this.tokens[this.tokenIndex].equalsIgnoreCase("Cursor")) {
			markPlsql();
			this.plsqlCursorFlag = true;
			this.indentAfter = 1;
			this.breaksBefore = 1;
		}
		// EXCEPTION opens a handler section, except when a semicolon follows, as in the
		// declaration e EXCEPTION;.
		if ((this.tokens[this.tokenIndex].equalsIgnoreCase("Exception"))
				&& !this.nextSignificant(this.tokenIndex).equals(";")) {
			markPlsql();
			this.indentAfter = 1;
			this.dedentAmount = 1;
			this.breaksAfter = 1;
			this.breaksBefore = 1;
		}
		// END closes one level, and the ; after it ends the line.
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("end")) {
			markPlsql();
			this.dedentAmount = 1;
			this.breaksBefore = 1;
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("case")) {
			markPlsql();
			if (!this.previousSignificant(this.tokenIndex).equalsIgnoreCase("end")) {
				this.indentAfter = 1;
				this.breaksBefore = 1;
			}
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("when")) {
			markPlsql();
			this.breaksBefore = 1;
			this.indentAfter = 1;
			this.dedentAmount = 1;
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("For")) {
			markPlsql();
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("then")) {
			markPlsql();
			this.breaksAfter = 1;
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("in")) {
			markPlsql();
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("else")) {
			markPlsql();
			this.breaksBefore = 1;
			this.breaksAfter = 1;
			this.indentAfter = 1;
			this.dedentAmount = 1;
		}
		if ((this.tokens[this.tokenIndex].equalsIgnoreCase("elseif"))
				|| (this.tokens[this.tokenIndex].equalsIgnoreCase("elsif"))) {
			markPlsql();
			this.breaksBefore = 1;
			this.breaksAfter = 0;
			this.indentAfter = 1;
			this.dedentAmount = 1;
		}
		if (this.tokens[this.tokenIndex].equals(";")) {
			markPlsql();
			this.breaksAfter = 1;
		}
	}

	/**
	 * DB2/UDB variant of the procedural rules. It runs after handlePlsql on the same token, so its
	 * values replace those set there for the same fields. It also opens blocks at OBJECT and
	 * RECORD, and it lets BEGIN after THEN, ELSE or ELSIF stay at the current level.
	 */
	protected void handleDb2Plsql() {
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("Create")) {
			this.dedentAmount = 1;
			this.indentAfter = 1;
			this.breaksBefore = 1;
			markPlsql();
		}
		if ((this.tokens[this.tokenIndex].equalsIgnoreCase("Object"))
				|| (this.tokens[this.tokenIndex].equalsIgnoreCase("Record"))) {
			this.indentAfter = 1;
			this.breaksBefore = 1;
			markPlsql();
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("Function")) {
			if (this.plsqlFunctionFlag) {
				this.dedentAmount = 1;
				this.plsqlProcedureFlag = false;
			}
			this.plsqlFunctionFlag = true;
			markPlsql();
			this.indentAfter = 1;
			if (!this.previousToken.equalsIgnoreCase("Member")) {
				this.breaksBefore = 1;
			}
			if (this.plsqlProcedureFlag) {
				this.dedentAmount = 1;
				this.plsqlProcedureFlag = false;
			}
		}
		if ((this.tokens[this.tokenIndex].equals(","))
				&& this.parenBreakFlags[this.tokenDepth[this.tokenIndex]]) {
			this.breaksAfter = 1;
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("Procedure")) {
			markPlsql();
			this.indentAfter = 1;
			this.dedentAmount = 1;
			if (!this.previousToken.equalsIgnoreCase("Member")) {
				this.breaksBefore = 1;
			}
			if (this.plsqlProcedureFlag) {
				this.dedentAmount = 1;
				this.plsqlProcedureFlag = false;
			}
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("If")) {
			markPlsql();
			if (!this.previousSignificant(this.tokenIndex).equalsIgnoreCase("end")) {
				this.indentAfter = 1;
				this.breaksBefore = 1;
			}
		}
		// TYPE directly after DECLARE stays at the DECLARE level.
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("Type")) {
			markPlsql();
			if (!this.previousSignificant(this.tokenIndex).equalsIgnoreCase("declare")) {
				this.dedentAmount = 1;
			}
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("loop")) {
			markPlsql();
			if (!this.previousSignificant(this.tokenIndex).equalsIgnoreCase("end")) {
				this.indentAfter = 1;
				this.breaksAfter = 1;
				this.breaksBefore = 1;
			}
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("declare")) {
			markPlsql();
			this.breaksBefore = 1;
			this.indentAfter = 1;
			this.breaksAfter = 1;
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("begin")) {
			markPlsql();
			this.indentAfter = 1;
			if (this.plsqlProcedureFlag) {
				this.plsqlProcedureFlag = false;
			}
			if (!this.previousToken.equalsIgnoreCase("then")
					&& !this.previousToken.equalsIgnoreCase("else")
					&& !this.previousToken.equalsIgnoreCase("elsif")
					&& !this.previousToken.equalsIgnoreCase("elseif")) {
				this.dedentAmount = 1;
			}
			this.breaksAfter = 1;
			this.breaksBefore = 1;
		}
		if (((this.tokens[this.tokenIndex].equalsIgnoreCase("is"))
				|| (this.tokens[this.tokenIndex].equalsIgnoreCase("as")))
				&& !this.nextSignificant(this.tokenIndex).equalsIgnoreCase("Null")
				&& !this.nextSignificant(this.tokenIndex).equalsIgnoreCase("Not")) {
			markPlsql();
			this.plsqlProcedureFlag = true;
			this.indentAfter = 1;
			this.dedentAmount = 1;
			this.breaksAfter = 1;
			this.breaksBefore = 1;
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("Exception")) {
			markPlsql();
			this.indentAfter = 1;
			this.dedentAmount = 1;
			this.breaksAfter = 1;
			this.breaksBefore = 1;
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("end")) {
			markPlsql();
			this.dedentAmount = 1;
			this.breaksBefore = 1;
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("case")) {
			markPlsql();
			if (!this.previousSignificant(this.tokenIndex).equalsIgnoreCase("end")) {
				this.indentAfter = 1;
				this.breaksBefore = 1;
			}
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("when")) {
			markPlsql();
			this.breaksBefore = 1;
			this.indentAfter = 1;
			this.dedentAmount = 1;
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("For")) {
			markPlsql();
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("then")) {
			markPlsql();
			this.breaksAfter = 1;
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("in")) {
			markPlsql();
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("else")) {
			markPlsql();
			this.breaksBefore = 1;
			this.breaksAfter = 1;
			this.indentAfter = 1;
			this.dedentAmount = 1;
		}
		if ((this.tokens[this.tokenIndex].equalsIgnoreCase("elseif"))
				|| (this.tokens[this.tokenIndex].equalsIgnoreCase("elsif"))) {
			markPlsql();
			this.breaksBefore = 1;
			this.breaksAfter = 1;
			this.indentAfter = 1;
			this.dedentAmount = 1;
		}
		if (this.tokens[this.tokenIndex].equals(";")) {
			markPlsql();
			this.breaksAfter = 1;
		}
	}

	/**
	 * GO sits on a line of its own.
	 */
	protected void handleTSql() {
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("GO")) {
			this.breaksBefore = 1;
			this.breaksAfter = 1;
			markPlsql();
		}
	}

	protected void handleSqlServerBlock() {
		if ((this.tokens[this.tokenIndex].equalsIgnoreCase("exec"))
				&& !this.previousSignificant(this.tokenIndex).equalsIgnoreCase("end")) {
			markPlsql();
			this.breaksAfter = 1;
			this.breaksBefore = 1;
			this.indentAfter = 1;
		}
		// EXEC after END closes the level that an earlier EXEC opened and stays on the END line.
		if ((this.tokens[this.tokenIndex].equalsIgnoreCase("exec"))
				&& (this.previousSignificant(this.tokenIndex).equalsIgnoreCase("end"))) {
			markPlsql();
			this.breaksAfter = 1;
			this.breaksBefore = 0;
			this.dedentAmount = 1;
		}

		if (this.tokens[this.tokenIndex].equalsIgnoreCase("Select")) {
			markPlsql();
			this.breaksBefore = 1;
			this.parenBreakFlags[this.tokenDepth[this.tokenIndex]] = true;
			this.indentAfter = 0;
		}

		if ((this.tokens[this.tokenIndex].equalsIgnoreCase("Procedure"))
				&& (this.previousSignificant(this.tokenIndex).equalsIgnoreCase("create"))) {
			markPlsql();
			this.breaksBefore = 0;
			this.breaksAfter = 1;
			this.parenBreakFlags[this.tokenDepth[this.tokenIndex]] = true;
			this.indentAfter = 0;
		}

		if (this.tokens[this.tokenIndex].equalsIgnoreCase("Declare")) {
			markPlsql();
			this.breaksBefore = 1;
			this.breaksAfter = 1;
			this.parenBreakFlags[this.tokenDepth[this.tokenIndex]] = true;
			this.indentAfter = 0;
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("set")) {
			markPlsql();
			this.breaksBefore = 1;
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("Begin")) {
			markPlsql();
			this.indentAfter = 1;
			this.dedentAmount = 0;
			this.breaksBefore = 1;
			this.breaksAfter = 1;
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("If")) {
			markPlsql();
			this.indentAfter = 0;
			this.dedentAmount = 0;
			this.breaksBefore = 1;
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("else")) {
			markPlsql();
			this.indentAfter = 0;
			this.dedentAmount = 0;
			this.breaksBefore = 1;
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("return")) {
			markPlsql();
			this.breaksBefore = 1;
		}
		if (this.tokens[this.tokenIndex].equalsIgnoreCase("GO")) {
			this.breaksBefore = 1;
			this.breaksAfter = 1;
			markPlsql();
		}
		// Commas in groups flagged for breaking follow the comma options.
		if ((this.tokens[this.tokenIndex].equals(","))
				&& this.parenBreakFlags[this.tokenDepth[this.tokenIndex]]) {
			if (this.commaBreakBefore) {
				this.breaksAfter = 1;
			}
			if (this.commaBreaks) {
				this.breaksBefore = 1;
			}
		}
	}

	protected void handleSybaseBlock() {
	}

	protected void handleInformixBlock() {
	}

	// Writes line breaks, indentation and the current token into the document
	protected void applyIndent() {
		// The first token starts with a pending break, so the line prefix is written before any
		// text.
		if (this.firstTokenFlags[this.tokenIndex])
			this.breaksBefore = 1;
		// A statement start adds a level before the token; combined with the statement keyword's
		// dedent, the keyword stays at the current level while its content indents.
		if (this.parenStartFlags[this.tokenIndex]) {
			this.indentIncrement += 1;
		}
		// Without keepBreaks, a dedent of two levels is cut to one, except for a CASE block's END,
		// which has to undo CASE's two-level indent.
		if ((this.dedentAmount > 1) && !this.keepBreaks
				&& (!this.caseWordFlags[this.tokenIndex] || !this.tokens[this.tokenIndex].equalsIgnoreCase("End"))) {
			this.dedentAmount = 1;
		}
		// The end of a cursor's statement drops one more level, closing the indent that CURSOR
		// opened.
		if (this.statementEndFlags[this.tokenIndex] && this.plsqlCursorFlag) {
			this.dedentAfter += 1;
			this.plsqlCursorFlag = false;
		}
		// Tokens of a short statement never start a new line, except at the statement start.
		if (this.shortFlags[this.tokenIndex] && !this.shortParenFlags[this.tokenIndex]) {
			this.breaksBefore = 0;
		}
		// When line comments are turned into block comments, statement tokens get no line breaks,
		// and a space is inserted after FROM.
		if ((this.lineCommentToBlock) && this.inParenFlags[this.tokenIndex]) {
			this.breaksAfter = 0;
			this.breaksBefore = 0;
			if (this.tokens[this.tokenIndex].equalsIgnoreCase("From"))
				insertSpaces(this.tokenIndex, 1);
		}
		// Block comments keep their blank lines.
		if (!this.blockCommentFlags[this.tokenIndex] && this.collapseBreaks && (this.breaksBefore > 1)) {
			this.breaksBefore = 1;
		}
		// The SELECT of a sub-select may stay on the parenthesis line when subSelectBreaks is off.
		if ((this.tokens[this.tokenIndex].equalsIgnoreCase("select")) && (this.selectPending)) {
			if (!this.subSelectBreaks)
				this.breaksBefore = 0;
			this.selectPending = false;
		}
		// With keywordBreaks off, the text after a clause keyword stays on the keyword's line.
		if (this.keywordBreakFlags[this.tokenIndex] && !this.keywordBreaks) {
			this.breaksAfter = 0;
		}
		// Opening parenthesis of a condition or CASE group. Inside a CASE it stays inline unless
		// caseBreaksInside, caseLinebreaks and caseWhenBreak are all set.
		if ((this.tokens[this.tokenIndex].equals("(")) && this.caseParenFlags[this.tokenIndex]) {
			if (this.caseFlags[this.tokenIndex]
					&& (!this.caseBreaksInside || !this.caseLinebreaks || !this.caseWhenBreak)) {
				this.breaksAfter = 0;
				this.breaksBefore = 0;
				this.indentAfter = 0;
			}
			// Outside a CASE: after WHERE, HAVING, WHEN or ON the parenthesis keeps its own line
			// but, when caseBreaksInside is off, gets no break or indent after it. After other
			// words, such as AND, it stays fully inline instead.
			if (!this.caseFlags[this.tokenIndex]) {
				if (!this.previousToken.equalsIgnoreCase("where")
						&& !this.previousToken.equalsIgnoreCase("having")
						&& !this.previousToken.equalsIgnoreCase("when")
						&& !this.previousToken.equalsIgnoreCase("on")) {
					if (!this.caseBreaksInside) {
						this.breaksAfter = 0;
						this.breaksBefore = 0;
						this.parenClauseFlags[this.tokenDepth[this.tokenIndex]] = false;
						this.indentAfter = 0;
					}
				} else {
					if (!this.caseBreaksInside) {
						this.breaksAfter = 0;
						this.parenClauseFlags[this.tokenDepth[this.tokenIndex]] = false;
						this.indentAfter = 0;
					}
					if (!this.keywordBreaks && !this.commentFlags[(this.tokenIndex - 1)])
						this.breaksBefore = 0;
				}
			}
		}
		// A closing parenthesis mirrors its opening one, so an inline group also closes inline.
		if (this.tokens[this.tokenIndex].equals(")")) {
			if (!this.caseFlags[this.tokenIndex] && this.caseParenFlags[this.tokenIndex] && !this.caseBreaksInside) {
				this.breaksAfter = 0;
				this.breaksBefore = 0;
				this.dedentAmount = 0;
			}
			if (this.caseFlags[this.tokenIndex] && !this.subSelectFlags[this.tokenIndex]
					&& (!this.caseBreaksInside || !this.caseLinebreaks || !this.caseWhenBreak)) {
				this.breaksAfter = 0;
				this.breaksBefore = 0;
				this.dedentAmount = 0;
			}
		}
		// CASE layout options. Without caseLinebreaks, CASE words and AND/OR inside the block do
		// not break. With it, each of WHEN, THEN, ELSE and AND/OR breaks only when its own option
		// is on.
		if (this.caseFlags[this.tokenIndex]) {
			if (!this.caseLinebreaks) {
				if (this.caseWordFlags[this.tokenIndex])
					this.breaksAfter = 0;
				if (this.caseWordFlags[this.tokenIndex]
						&& (!this.commaBreakBefore || !this.tokens[this.tokenIndex].equalsIgnoreCase("Case"))) {
					this.breaksBefore = 0;
				}
				if ((this.tokens[this.tokenIndex].equalsIgnoreCase("and"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("Or"))) {
					this.breaksBefore = 0;
				}
			}
			if (this.caseLinebreaks) {
				if (this.caseWordFlags[this.tokenIndex] && this.tokens[this.tokenIndex].equalsIgnoreCase("When")
						&& !this.caseWhenBreak) {
					this.breaksBefore = 0;
				}
				if (this.caseWordFlags[this.tokenIndex] && this.tokens[this.tokenIndex].equalsIgnoreCase("Then")
						&& !this.caseThenBreak) {
					this.breaksBefore = 0;
				}
				if (this.caseWordFlags[this.tokenIndex] && this.tokens[this.tokenIndex].equalsIgnoreCase("Else")
						&& !this.caseElseBreak) {
					this.breaksBefore = 0;
				}
				if ((this.tokens[this.tokenIndex].equalsIgnoreCase("and")
						|| this.tokens[this.tokenIndex].equalsIgnoreCase("Or")) && !this.caseAndOrBreak) {
					this.breaksBefore = 0;
				}
			}
			// With break-before commas, a CASE that directly follows a comma stays on the comma's
			// line.
			if ((this.tokens[this.tokenIndex].equalsIgnoreCase("Case")) && this.commaBreaks
					&& (this.previousSignificant(this.tokenIndex).equals(","))) {
				this.breaksBefore = 0;
			}
		}
		// Levels requested before the token are applied here, and the indent written below uses
		// the result.
		this.indentLevel -= this.dedentAmount * this.indentWidth;
		this.indentLevel += this.indentIncrement * this.indentWidth;
		int indentOffset = 0;
		// Hanging offsets apply only to statement tokens that start a line.
		if (this.inParenFlags[this.tokenIndex] && !this.skipFlags[this.tokenIndex] && (this.breaksBefore > 0)) {
			// AND, OR and leading commas are hung to the left of the indentation
			if ((this.tokens[this.tokenIndex].equalsIgnoreCase("AND")) && !this.keepNewlines) {
				// For AND at indent 8 this gives 8 - 3 - 1 = 4: AND fills columns 4 to 6, its
				// following space takes column 7, and the condition starts at column 8, in line
				// with the conditions above it.
				indentOffset = indentOffset - this.tokens[this.tokenIndex].length() - 1;
			}
			if ((this.tokens[this.tokenIndex].equalsIgnoreCase("OR")) && !this.keepNewlines) {
				indentOffset = indentOffset - this.tokens[this.tokenIndex].length() - 1;
			}
			if ((this.tokens[this.tokenIndex].equals(",")) && this.commaBreaks
					&& this.parenBreakFlags[this.tokenDepth[this.tokenIndex]]) {
				indentOffset = indentOffset - this.tokens[this.tokenIndex].length() - 1;
			}
			// With alignKeyword, the main keywords are right-aligned on keywordIndent: SELECT is
			// moved 1 column and FROM 3, while ORDER BY uses its combined length of 8 and moves 1
			// column left.
			if (this.alignKeyword && this.keywordFlags[this.tokenIndex]) {
				if ((this.tokens[this.tokenIndex].equalsIgnoreCase("select") && !this.previousToken.equals("("))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("from"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("where"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("on"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("insert"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("into"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("update"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("delete"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("create"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("union"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("intersect"))) {
					// SELECT right after "(" is excluded, so a sub-select keeps the parenthesis
					// position.
					indentOffset = indentOffset + this.keywordIndent - this.tokens[this.tokenIndex].length();
				} else if ((this.tokens[this.tokenIndex].equalsIgnoreCase("order"))
						&& (this.nextSignificant(this.tokenIndex).equalsIgnoreCase("by"))) {
					indentOffset = indentOffset + this.keywordIndent - "order by".length();
				} else if ((this.tokens[this.tokenIndex].equalsIgnoreCase("group"))
						&& (this.nextSignificant(this.tokenIndex).equalsIgnoreCase("by"))) {
					indentOffset = indentOffset + this.keywordIndent - "group by".length();
				} else if ((this.tokens[this.tokenIndex].equalsIgnoreCase("sort"))
						&& (this.nextSignificant(this.tokenIndex).equalsIgnoreCase("by"))) {
					indentOffset = indentOffset + this.keywordIndent - "sort by".length();
				} else if ((this.tokens[this.tokenIndex].equalsIgnoreCase("(") && this.subSelectFlags[this.tokenIndex])
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase(")") && this.subSelectFlags[this.tokenIndex])) {
					indentOffset++;
				}
			}
		}
		// Extra leading spaces for the token written after a keyword on the same line.
		this.extraIndent = 0;
		if (this.inParenFlags[this.tokenIndex] && !this.shortFlags[this.tokenIndex] && !this.skipFlags[this.tokenIndex]
				&& !this.lineCommentToBlock && !this.tokens[this.tokenIndex].equalsIgnoreCase(" ")) {
			// With subSelectBreaks off, the blanks between "(" and SELECT are removed so SELECT
			// follows the parenthesis directly.
			if ((this.tokens[this.tokenIndex].equalsIgnoreCase("("))
					&& (this.nextSignificant(this.tokenIndex).equalsIgnoreCase("Select"))
					&& !this.subSelectBreaks) {
				collapseAfter(this.tokenIndex);
			}
			// Without keyword line breaks the text after a keyword is aligned to the indentation
			if (this.keywordFlags[this.previousIndex] && !this.keywordBreaks
					&& !this.keywordFlags[this.tokenIndex]
					&& !this.tokens[this.tokenIndex].equalsIgnoreCase("(")) {
				if ((this.previousToken.equalsIgnoreCase("from"))
						|| (this.previousToken.equalsIgnoreCase("where"))
						|| (this.previousToken.equalsIgnoreCase("on"))
						|| (this.previousToken.equalsIgnoreCase("into"))) {
					// With keywordBreaks off, the text after FROM, WHERE, ON or INTO is padded to
					// the indent column. With width 8 after FROM this is 8 - 4 - 1 = 3 spaces,
					// which together with the space token places the table name at column 8.
					this.extraIndent = this.indentWidth - (this.alignKeyword ? this.keywordIndent : this.previousToken.length()) - 1;
				}
				if ((this.previousToken.equalsIgnoreCase("case") && this.caseLinebreaks)
						|| (this.previousToken.equalsIgnoreCase("when") && this.caseLinebreaks && this.caseWhenBreak)
						|| (this.previousToken.equalsIgnoreCase("then") && this.caseLinebreaks && this.caseThenBreak)
						|| (this.previousToken.equalsIgnoreCase("else") && this.caseLinebreaks && this.caseElseBreak)) {
					this.extraIndent = this.indentWidth - this.previousToken.length() - 1;
				}
				// The text after SELECT gets the same padding, 2 columns less when SELECT follows
				// "(" and subSelectBreaks is off; keepBreaks adds one more level.
				if (this.previousToken.equalsIgnoreCase("Select")) {
					if (this.previousPreviousToken.equalsIgnoreCase("(")) {
						if (!this.subSelectBreaks)
							this.extraIndent = this.indentWidth - (this.alignKeyword ? this.keywordIndent : this.previousToken.length()) - 2 - 1;
						else {
							this.extraIndent = this.indentWidth - (this.alignKeyword ? this.keywordIndent : this.previousToken.length()) - 1;
						}
					} else {
						this.extraIndent = this.indentWidth - (this.alignKeyword ? this.keywordIndent : this.previousToken.length()) - 1;
					}
					if (this.keepBreaks) {
						this.extraIndent = (this.extraIndent >= 0 ? this.extraIndent : 0) + this.indentWidth;
					}
				}
			}
		}
		// If the token would push the line past pageWidth, a space token is emptied instead of
		// written, and any other token starts a new line.
		if ((this.lineLength + this.extraIndent + this.tokens[this.tokenIndex].length() + this.lineSeparator.length() > this.pageWidth)
				&& !this.lineCommentToBlock) {
			if ((this.tokens[this.tokenIndex].equals(" ")) && !this.skipFlags[this.tokenIndex]) {
				this.tokens[this.tokenIndex] = "";
			} else if (this.breaksBefore == 0) {
				this.breaksBefore = 1;
			}
			// A wrapped piece of a line comment gets its own -- so the continuation line is still
			// a comment.
			if (this.lineCommentFlags[this.tokenIndex] && !this.tokens[this.tokenIndex].startsWith("--")) {
				this.tokens[this.tokenIndex] = ("-- " + this.tokens[this.tokenIndex]);
				this.changeLog = this.changeLog + "\n Line " + (this.lineNumber + 1) + ": Added -- for a linebreak within a comment line";
			}
		}
		for (int line = 1; line <= this.breaksBefore; line++) {
			this.lineNumber += 1;
			this.lineLength = 0;
			if (this.lineNumbers) {
				NumberFormat numberFormat = NumberFormat.getNumberInstance();
				numberFormat.setMinimumIntegerDigits(3);
				String number = numberFormat.format(this.lineNumber);
				if (this.lineNumber == 1) {
					appendText(this.document.getLength(), this.linePrefix + number + " ", this.attrBlack, false);
				}
				if (this.lineNumber > 1) {
					appendText(this.document.getLength(), this.lineSeparator + this.linePrefix + number + " ", this.attrBlack, false);
				}
			} else {
				if (this.lineNumber == 1) {
					appendText(this.document.getLength(), this.linePrefix, this.attrBlack, false);
				}
				if (this.lineNumber > 1) {
					appendText(this.document.getLength(), this.lineSeparator + this.linePrefix, this.attrBlack, false);
				}
			}
			String indent = "";
			// A negative level counts as 0, and a negative hanging offset shortens the indent.
			for (int n = 0; n < (this.indentLevel < 0 ? 0 : this.indentLevel) + indentOffset; n++) {
				// With width 4 and level 8, pipeIndent writes | at columns 0 and 4 and spaces in
				// the other columns.
				if ((this.pipeIndent) && (n % this.indentWidth == 0) && (n < this.indentLevel)) {
					indent = indent + "|";
				} else if (this.tabIndent) {
					indent = indent + "\t";
				} else {
					indent = indent + " ";
				}
			}
			appendText(this.document.getLength(), indent, this.attrBlack, true);
		}
		// In code-wrapping output, each double quote of a quoted identifier becomes
		// backslash-quote, so it stays valid inside the generated string literal.
		if (this.doubleQuoteFlags[this.tokenIndex] && this.quoteEndFlags[this.tokenIndex]
				&& !this.formatLanguage.equalsIgnoreCase("SQL")) {
			this.tokens[this.tokenIndex] = this.tokens[this.tokenIndex].replaceAll("\"", "\\\\\\\"");
			this.changeLog = this.changeLog + "\n Line " + this.lineNumber + ": Added Escape-Sign for quotes";
		}
		// Recorded keywords are upper-cased first. uppercaseAll then covers all non-skipped tokens
		// and quoted identifiers, and lowercaseAll runs last, so it wins over both for non-skipped
		// tokens.
		if (!this.skipFlags[this.tokenIndex] && this.keywordFlags[this.tokenIndex] && this.uppercaseKeywords) {
			this.tokens[this.tokenIndex] = this.tokens[this.tokenIndex].toUpperCase();
		}
		if (!this.skipFlags[this.tokenIndex] || this.doubleQuoteFlags[this.tokenIndex]) {
			if (this.uppercaseAll) {
				this.tokens[this.tokenIndex] = this.tokens[this.tokenIndex].toUpperCase();
			}
			if ((this.lowercaseAll) && !this.skipFlags[this.tokenIndex]) {
				this.tokens[this.tokenIndex] = this.tokens[this.tokenIndex].toLowerCase();
			}
		}
		// The colour defaults to black. Comments and strings are blue, and procedural words teal.
		// Keywords inside statements are blue, statement and join words red, and CASE words and
		// AND/OR bold.
		this.currentAttr = this.attrBlack;
		if (this.commentFlags[this.tokenIndex]) {
			this.currentAttr = this.attrBlue;
		}
		if (this.singleQuoteFlags[this.tokenIndex]) {
			this.currentAttr = this.attrBlue;
		}
		// Only tokens outside regions get keyword or parenthesis colours.
		if (!this.skipFlags[this.tokenIndex]) {
			if (!this.inParenFlags[this.tokenIndex] && this.plsqlFlags[this.tokenIndex])
				this.currentAttr = this.attrTeal;
			if (this.inParenFlags[this.tokenIndex] && this.keywordFlags[this.tokenIndex]) {
				this.currentAttr = this.attrBlue;
				if ((this.tokens[this.tokenIndex].equalsIgnoreCase("Union"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("Intersect"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("Select"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("insert"))
						|| ((this.tokens[this.tokenIndex].equalsIgnoreCase("declare"))
								&& (this.dialect.equalsIgnoreCase("DB2/UDB")))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("drop"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("create"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("update"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("delete"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("left"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("right"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("inner"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("outer"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("full"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("join"))) {
					this.currentAttr = this.attrRed;
				}
				if ((this.tokens[this.tokenIndex].equalsIgnoreCase("case"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("when"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("then"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("else"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("end"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("and"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("or"))) {
					this.currentAttr = this.attrBold;
				}
			}

			// parenAttr is shared and recoloured per parenthesis; the document keeps the colour it
			// had when the parenthesis was inserted.
			if (this.tokens[this.tokenIndex].equalsIgnoreCase("(")) {
				StyleConstants.setForeground(this.parenAttr, this.parenColors[(this.tokenDepth[this.tokenIndex] % this.parenColorCount)]);
				this.currentAttr = this.parenAttr;
			}
			if (this.tokens[this.tokenIndex].equalsIgnoreCase(")")) {
				StyleConstants.setForeground(this.parenAttr, this.parenColors[(this.tokenDepth[this.tokenIndex] % this.parenColorCount)]);
				this.currentAttr = this.parenAttr;
			}
		}
		// Alignment groups. Group 1 lines up comparison and assignment operators on adjacent
		// lines. It is skipped in short statements, where the text stays on one line.
		if (this.alignEqual && !this.skipFlags[this.tokenIndex]
				&& (!this.inParenFlags[this.tokenIndex]
						|| (this.inParenFlags[this.tokenIndex] && !this.lineCommentToBlock && !this.shortFlags[this.tokenIndex]))
				&& ((this.tokens[this.tokenIndex].equalsIgnoreCase("="))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase(">"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("<"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("<="))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase(">="))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase(":="))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("!="))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("<>"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("=*"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase(":="))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("=:"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("*=")))) {
			recordCell(this.tokenIndex, 1, "R", "Y");
		}
		// Group 2 lines up the AS of column aliases, only when commas break lines and never for
		// the AS inside a CAST call. It aligns only within one depth.
		if (this.alignAs && !this.skipFlags[this.tokenIndex]
				&& (this.commaBreakBefore || this.commaBreaks)
				&& !this.shortFlags[this.tokenIndex]
				&& !this.lineCommentToBlock
				&& this.tokens[this.tokenIndex].equalsIgnoreCase("AS")
				&& ((this.tokenDepth[this.tokenIndex] == 0)
						|| (this.tokenDepth[this.tokenIndex] > 0
								&& !this.previousWordByDepth[(this.tokenDepth[this.tokenIndex] - 1)].equalsIgnoreCase("Cast")))) {
			recordCell(this.tokenIndex, 2, "R", "N");
		}
		// Group 3 lines up data types in procedural declarations, left-anchored and within one
		// depth. It skips a token after IN, and counts EXCEPTION only when a semicolon follows it.
		if (this.alignDeclaration && !this.skipFlags[this.tokenIndex]
				&& ((!this.inParenFlags[this.tokenIndex] && !this.previousToken.equalsIgnoreCase("in"))
						|| (this.inParenFlags[this.tokenIndex] && !this.lineCommentToBlock && !this.shortFlags[this.tokenIndex]))
				&& ((!this.inParenFlags[this.tokenIndex] && this.tokens[this.tokenIndex].equalsIgnoreCase("Varchar2"))
						|| (!this.inParenFlags[this.tokenIndex] && this.tokens[this.tokenIndex].equalsIgnoreCase("Varchar"))
						|| (!this.inParenFlags[this.tokenIndex] && this.tokens[this.tokenIndex].equalsIgnoreCase("Integer"))
						|| (!this.inParenFlags[this.tokenIndex] && this.tokens[this.tokenIndex].equalsIgnoreCase("Char"))
						|| (!this.inParenFlags[this.tokenIndex] && this.tokens[this.tokenIndex].equalsIgnoreCase("Binary"))
						|| (!this.inParenFlags[this.tokenIndex] && this.tokens[this.tokenIndex].equalsIgnoreCase("Decimal"))
						|| (!this.inParenFlags[this.tokenIndex] && this.tokens[this.tokenIndex].equalsIgnoreCase("Real"))
						|| (!this.inParenFlags[this.tokenIndex] && this.tokens[this.tokenIndex].equalsIgnoreCase("Dec"))
						|| (!this.inParenFlags[this.tokenIndex] && this.tokens[this.tokenIndex].equalsIgnoreCase("Smallint"))
						|| (!this.inParenFlags[this.tokenIndex] && this.tokens[this.tokenIndex].equalsIgnoreCase("int"))
						|| (!this.inParenFlags[this.tokenIndex] && this.tokens[this.tokenIndex].equalsIgnoreCase("Tinyint"))
						|| (!this.inParenFlags[this.tokenIndex] && this.tokens[this.tokenIndex].equalsIgnoreCase("Decimal"))
						|| (!this.inParenFlags[this.tokenIndex] && this.tokens[this.tokenIndex].equalsIgnoreCase("Datetime"))
						|| (!this.inParenFlags[this.tokenIndex] && this.tokens[this.tokenIndex].equalsIgnoreCase("numeric"))
						|| (!this.inParenFlags[this.tokenIndex] && this.tokens[this.tokenIndex].equalsIgnoreCase("Boolean"))
						|| (!this.inParenFlags[this.tokenIndex] && this.tokens[this.tokenIndex].equalsIgnoreCase("Constant"))
						|| (!this.inParenFlags[this.tokenIndex] && this.tokens[this.tokenIndex].endsWith("%TYPE"))
						|| (!this.inParenFlags[this.tokenIndex] && this.tokens[this.tokenIndex].endsWith("%ROWTYPE"))
						|| (!this.inParenFlags[this.tokenIndex] && this.tokens[this.tokenIndex].equalsIgnoreCase("Number"))
						|| (!this.inParenFlags[this.tokenIndex] && this.tokens[this.tokenIndex].equalsIgnoreCase("Exception")
								&& this.nextSignificant(this.tokenIndex).equals(";")))) {
			recordCell(this.tokenIndex, 3, "L", "N");
		}
		// Group 4 lines up trailing -- comments that follow code on the same line.
		if (this.alignComment && !this.blockCommentFlags[this.tokenIndex]
				&& (this.breaksBefore == 0)
				&& this.lineCommentStartFlags[this.tokenIndex]
				&& !this.lineCommentPending
				&& this.tokens[this.tokenIndex].equalsIgnoreCase("--")) {
			recordCell(this.tokenIndex, 4, "R", "Y");
		}
		// Group 5 lines up arithmetic operators and IN; groups 6 to 9 line up the CASE words WHEN,
		// THEN, ELSE and END.
		if (this.alignOperator && !this.skipFlags[this.tokenIndex]
				&& (!this.inParenFlags[this.tokenIndex]
						|| (this.inParenFlags[this.tokenIndex] && !this.lineCommentToBlock && !this.shortFlags[this.tokenIndex]))
				&& ((this.tokens[this.tokenIndex].equalsIgnoreCase("+"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("-"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("*"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("/"))
						|| (this.tokens[this.tokenIndex].equalsIgnoreCase("in")))) {
			recordCell(this.tokenIndex, 5, "R", "Y");
		}
		if (!this.skipFlags[this.tokenIndex] && this.caseWordFlags[this.tokenIndex] && !this.lineCommentToBlock
				&& !this.shortFlags[this.tokenIndex] && this.tokens[this.tokenIndex].equalsIgnoreCase("WHEN")) {
			recordCell(this.tokenIndex, 6, "R", "Y");
		}
		if (!this.skipFlags[this.tokenIndex] && this.caseWordFlags[this.tokenIndex] && !this.lineCommentToBlock
				&& !this.shortFlags[this.tokenIndex] && this.tokens[this.tokenIndex].equalsIgnoreCase("THEN")) {
			recordCell(this.tokenIndex, 7, "R", "Y");
		}
		if (!this.skipFlags[this.tokenIndex] && this.caseWordFlags[this.tokenIndex] && !this.lineCommentToBlock
				&& !this.shortFlags[this.tokenIndex] && this.tokens[this.tokenIndex].equalsIgnoreCase("ELSE")) {
			recordCell(this.tokenIndex, 8, "R", "Y");
		}
		if (!this.skipFlags[this.tokenIndex] && this.caseWordFlags[this.tokenIndex] && !this.lineCommentToBlock
				&& !this.caseLinebreaks && !this.shortFlags[this.tokenIndex]
				&& this.tokens[this.tokenIndex].equalsIgnoreCase("END")) {
			recordCell(this.tokenIndex, 9, "R", "Y");
		}
		// The leading spaces from extraIndent are written with the token, after the offset that
		// alignment recorded.
		String leadingSpaces = "";
		for (int k = 1; k <= this.extraIndent; k++) {
			leadingSpaces = leadingSpaces + " ";
		}
		if (this.colorize) {
			appendText(this.document.getLength(), leadingSpaces + this.tokens[this.tokenIndex], this.currentAttr, true);
		} else {
			appendText(this.document.getLength(), leadingSpaces + this.tokens[this.tokenIndex], this.attrBlack, true);
		}

		// Only token text is collected for verifyContent.
		this.formattedText += this.tokens[this.tokenIndex];
		// lineLengths is doubled whenever the line number reaches its end, so it can hold any
		// number of lines.
		if (this.lineNumber >= this.lineLengths.length)
			this.lineLengths = Arrays.copyOf(this.lineLengths, this.lineNumber * 2);
		this.lineLengths[this.lineNumber] = this.lineLength;
		// An indent of more than one level is cut to one unless keepBreaks is set or the token is
		// CASE.
		if ((this.indentAfter > 1) && !this.keepBreaks && !this.tokens[this.tokenIndex].equalsIgnoreCase("Case"))
			this.indentAfter = 1;
		// dedentAfter is applied first and the level is floored at 0 before the new indent is
		// added, so a statement end followed by a fresh block never leaves a negative indent.
		this.indentLevel -= this.dedentAfter * this.indentWidth;
		if (this.indentLevel < 0)
			this.indentLevel = 0;
		this.indentLevel += this.indentAfter * this.indentWidth;
	}

	/**
	 * Marks the current token as a keyword, pushes it onto operatorStack and updates the keyword
	 * tables for its depth. The first keyword since the depth was reset sticks as
	 * firstKeywordByDepth.
	 */
	protected void recordKeyword() {
		this.keywordFlags[this.tokenIndex] = true;
		// Doubles the stack before the push when the next slot would be past its end.
		if (this.operatorStackTop + 1 >= this.operatorStack.length)
			this.operatorStack = Arrays.copyOf(this.operatorStack, this.operatorStack.length * 2);
		this.operatorStackTop += 1;
		this.operatorStack[this.operatorStackTop] = this.tokens[this.tokenIndex];
		// A blank entry means no keyword has been recorded at this depth since resetDepth or a
		// statement keyword cleared it.
		if (this.firstKeywordByDepth[this.tokenDepth[this.tokenIndex]].equalsIgnoreCase(" "))
			this.firstKeywordByDepth[this.tokenDepth[this.tokenIndex]] = this.tokens[this.tokenIndex];
		this.lastKeywordByDepth[this.tokenDepth[this.tokenIndex]] = this.tokens[this.tokenIndex];
	}

	protected void markPlsql() {
		this.plsqlFlags[this.tokenIndex] = true;
	}

	/**
	 * Clears the keyword tables and group flags of a depth; blanks are used instead of null so the
	 * rules can call equalsIgnoreCase on them.
	 */
	protected void resetDepth(int depth) {
		this.clauseByDepth[depth] = "";
		this.firstKeywordByDepth[depth] = " ";
		this.lastKeywordByDepth[depth] = " ";
		this.previousWordByDepth[depth] = " ";
		this.tokenIndexByDepth[depth] = 0;
		this.parenClauseFlags[depth] = false;
		this.parenSelectFlags[depth] = false;
		this.parenWhereFlags[depth] = false;
		this.parenBreakFlags[depth] = false;
	}

	/**
	 * Immediate predecessor, blank or not; returns " " for token 1. Like every lookup helper, it
	 * leaves scanIndex where it looked.
	 */
	protected String previousToken(int index) {
		this.scanIndex = (index - 1);
		String token;
		if (this.scanIndex >= 1)
			token = this.tokens[this.scanIndex];
		else
			token = " ";
		return token;
	}

	/**
	 * Scans back over spaces, tabs, form feeds, carriage returns and backspaces but stops at a
	 * newline. It returns " " when nothing else is found down to token 1 and leaves scanIndex at
	 * the found slot, or at 1.
	 */
	protected String previousNonBlank(int index) {
		String token = " ";
		int found = 0;
		this.scanIndex = index;
		while ((this.scanIndex > 1) && (found == 0)) {
			this.scanIndex -= 1;
			if (!this.tokens[this.scanIndex].equals(" ")
					&& !this.tokens[this.scanIndex].equals("\t")
					&& !this.tokens[this.scanIndex].equals("\f")
					&& !this.tokens[this.scanIndex].equals("\r")
					&& !this.tokens[this.scanIndex].equals("\b")) {
				token = this.tokens[this.scanIndex];
				found = 1;
			}
		}
		return token;
	}

	/**
	 * Index of the previous non-blank token, read from scanIndex after the scan.
	 */
	protected int previousNonBlankIndex(int index) {
		previousNonBlank(index);
		return this.scanIndex;
	}

	/**
	 * Like previousNonBlank, but newlines are skipped too, so it finds the previous word across
	 * line breaks.
	 */
	protected String previousSignificant(int index) {
		String token = " ";
		int found = 0;
		this.scanIndex = index;
		while ((this.scanIndex > 1) && (found == 0)) {
			this.scanIndex -= 1;
			if (!this.tokens[this.scanIndex].equals(" ")
					&& !this.tokens[this.scanIndex].equals("\t")
					&& !this.tokens[this.scanIndex].equals("\f")
					&& !this.tokens[this.scanIndex].equals("\r")
					&& !this.tokens[this.scanIndex].equals("\b")
					&& !this.tokens[this.scanIndex].equals("\n")) {
				token = this.tokens[this.scanIndex];
				found = 1;
			}
		}
		return token;
	}

	protected int previousSignificantIndex(int index) {
		previousSignificant(index);
		return this.scanIndex;
	}

	/**
	 * Scans forward over blanks and newlines up to tokenCount. It returns " " when none is found
	 * and then leaves scanIndex at tokenCount.
	 */
	protected String nextSignificant(int index) {
		String token = " ";
		int found = 0;
		this.scanIndex = index;
		while ((this.scanIndex < this.tokenCount) && (found == 0)) {
			this.scanIndex += 1;
			if (!this.tokens[this.scanIndex].equals(" ")
					&& !this.tokens[this.scanIndex].equals("\t")
					&& !this.tokens[this.scanIndex].equals("\f")
					&& !this.tokens[this.scanIndex].equals("\r")
					&& !this.tokens[this.scanIndex].equals("\b")
					&& !this.tokens[this.scanIndex].equals("\n")) {
				token = this.tokens[this.scanIndex];
				found = 1;
			}
		}
		return token;
	}

	protected int nextSignificantIndex(int index) {
		nextSignificant(index);
		return this.scanIndex;
	}

	/**
	 * Immediate successor, or " " past the last token.
	 */
	protected String nextToken(int index) {
		String token = " ";
		this.scanIndex = (index + 1);
		if (this.scanIndex <= this.tokenCount) {
			token = this.tokens[this.scanIndex];
		}
		return token;
	}

	protected String peekNextToken(int index) {
		nextSignificant(index);
		return nextSignificant(this.scanIndex);
	}

	/**
	 * Forward scan that skips blanks but stops at a newline, so callers can tell whether a newline
	 * comes next.
	 */
	protected String nextNonBlank(int index) {
		String token = " ";
		int found = 0;
		this.scanIndex = index;
		while ((this.scanIndex < this.tokenCount) && (found == 0)) {
			this.scanIndex += 1;
			if (!this.tokens[this.scanIndex].equals(" ")
					&& !this.tokens[this.scanIndex].equals("\t")
					&& !this.tokens[this.scanIndex].equals("\f")
					&& !this.tokens[this.scanIndex].equals("\r")
					&& !this.tokens[this.scanIndex].equals("\b")) {
				token = this.tokens[this.scanIndex];
				found = 1;
			}
		}
		return token;
	}

	protected int nextNonBlankIndex(int index) {
		nextNonBlank(index);
		return this.scanIndex;
	}

	/**
	 * Forward scan that also skips comment tokens and opening parentheses; for ((SELECT it returns
	 * SELECT and leaves scanIndex on it.
	 */
	protected String nextWordSkipping(int index) {
		String token = " ";
		int found = 0;
		this.scanIndex = index;
		while ((this.scanIndex < this.tokenCount) && (found == 0)) {
			this.scanIndex += 1;
			if (!this.commentFlags[this.scanIndex]
					&& !this.tokens[this.scanIndex].equals(" ")
					&& !this.tokens[this.scanIndex].equals("(")
					&& !this.tokens[this.scanIndex].equals("\t")
					&& !this.tokens[this.scanIndex].equals("\f")
					&& !this.tokens[this.scanIndex].equals("\r")
					&& !this.tokens[this.scanIndex].equals("\b")
					&& !this.tokens[this.scanIndex].equals("\n")) {
				token = this.tokens[this.scanIndex];
				found = 1;
			}
		}
		return token;
	}

	/**
	 * Decides whether a word opens a statement. It excludes SELECT followed two words later by =
	 * (a variable assignment), FOR UPDATE, FOR INSERT and FOR DELETE, and WITH after START or END.
	 * CREATE counts only before TABLE, VIEW or INDEX, and DECLARE only for DB2/UDB.
	 */
	protected boolean isStatementStart(String word, int index) {
		int position = index;
		boolean result;
		if ((word.equalsIgnoreCase("select") && !peekNextToken(position).equalsIgnoreCase("=")
				&& !previousSignificant(position).equalsIgnoreCase("for"))
				|| (word.equalsIgnoreCase("update") && !previousSignificant(position).equalsIgnoreCase("for"))
				|| (word.equalsIgnoreCase("create") && nextSignificant(position).equalsIgnoreCase("Table"))
				|| (word.equalsIgnoreCase("create") && nextSignificant(position).equalsIgnoreCase("View"))
				|| (word.equalsIgnoreCase("create") && nextSignificant(position).equalsIgnoreCase("Index"))
				|| (word.equalsIgnoreCase("With") && !previousSignificant(position).equalsIgnoreCase("Start")
						&& !previousSignificant(position).equalsIgnoreCase("End"))
				|| (word.equalsIgnoreCase("insert") && !previousSignificant(position).equalsIgnoreCase("for"))
				|| word.equalsIgnoreCase("drop")
				|| (word.equalsIgnoreCase("delete") && !previousSignificant(position).equalsIgnoreCase("for"))
				|| (word.equalsIgnoreCase("declare") && this.dialect.equalsIgnoreCase("DB2/UDB"))) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Inserts count spaces just before the token at index and moves tokenIndex forward by count.
	 * Callers pass tokenIndex, so the loop still points at the same token. The first token gets
	 * nothing.
	 */
	private void ensureIndent(int index, int count) {
		if (index > 1) {
			insertSpaces(index - 1, count);
			this.tokenIndex += count;
		}
	}

	/**
	 * Inserts one token holding count spaces directly after index.
	 */
	private void insertSpaces(int index, int count) {
		String spaces = "";
		for (int i = 1; i <= count; i++) {
			spaces = spaces + " ";
		}
		insertToken(index, spaces);
	}

	/**
	 * Shifts the tokens after index one slot up, flags included, and places the new token at index
	 * + 1. When tokens followed index, copyToken cleared that slot's flags as its old token moved
	 * up.
	 */
	private void insertToken(int index, String token) {
		this.tokenCount += 1;
		for (int i = this.tokenCount; i >= index + 2; i--) {
			copyToken(i - 1, i);
		}
		this.tokens[(index + 1)] = token;
	}

	/**
	 * Removes every blank and newline token between index and the next significant token. If no
	 * significant token follows, all tokens after index except the last are removed.
	 */
	private void collapseAfter(int index) {
		removeTokens(index, nextSignificantIndex(index) - index - 1);
	}

	/**
	 * Removes the blank tokens right after index up to the next non-blank token. A newline counts
	 * as non-blank, so it survives.
	 */
	private void collapseBefore(int index) {
		removeTokens(index, nextNonBlankIndex(index) - index - 1);
	}

	/**
	 * Removes the blank tokens between the previous non-blank token and index and returns how many
	 * there were; deleteTokens moves tokenIndex back by the same count.
	 */
	private int removeSpacesBefore(int index) {
		int count = index - previousNonBlankIndex(index) - 1;
		deleteTokens(index, count);
		return count;
	}

	/**
	 * Removes the count tokens directly before index by shifting index and everything after it
	 * down, and moves tokenIndex back by count so the loop cursor stays on the same token.
	 */
	private void deleteTokens(int index, int count) {
		if (count > 0) {
			for (int i = index; i <= this.tokenCount; i++) {
				copyToken(i, i - count);
			}
			this.tokenCount -= count;
			this.tokenIndex -= count;
		}
	}

	/**
	 * Removes the count tokens that follow index by shifting the later ones down; index itself and
	 * tokenIndex do not move. For a, space, space, b with index at a and count 2, the result is a,
	 * b.
	 */
	private void removeTokens(int index, int count) {
		if (count > 0) {
			this.tokenCount -= count;
			for (int i = index + 1; i <= this.tokenCount; i++)
				copyToken(i + count, i);
		}
	}

	/**
	 * Inserts styled text at the given document offset. Insertion errors are swallowed. lineLength
	 * grows only when the text counts toward the current line.
	 */
	private void appendText(int offset, String text, SimpleAttributeSet attributes, boolean countsForLine) {
		try {
			this.document.insertString(offset, text, attributes);
			if (countsForLine)
				this.lineLength += text.length();
		} catch (Exception e) {
		}
	}

	// Records an alignment cell and pads this or the preceding lines so the cells line up
	private void recordCell(int index, int group, String anchor, String acrossDepths) {
		// The first cell of a group is stored with span 0, and nothing is padded.
		if (this.cellCounts[group] == 0) {
			this.cellDepths[group][this.cellCounts[group]] = this.tokenDepth[index];
			this.cellTokens[group][this.cellCounts[group]] = this.tokens[index];
			this.cellLines[group][this.cellCounts[group]] = this.lineNumber;
			this.cellSpans[group][this.cellCounts[group]] = 0;
			// R anchors the cell at the token's last character and L at its first: = written at
			// lineLength 10 gets column 10, and := gets column 11.
			if (anchor.equalsIgnoreCase("R")) {
				this.cellColumns[group][this.cellCounts[group]] = this.lineLength + this.extraIndent + this.tokens[index].length() - 1;
			} else {
				this.cellColumns[group][this.cellCounts[group]] = this.lineLength + this.extraIndent + this.tokens[index].length()
						- this.tokens[index].length();
			}
			// The offset is taken before the token text is appended, so padding inserted here
			// later lands in front of the token.
			this.cellOffsets[group][this.cellCounts[group]] = this.document.getLength();
			this.cellCounts[group] += 1;
			// The slot after the last cell is zeroed so it reads as an empty cell.
			this.cellDepths[group][this.cellCounts[group]] = 0;
			this.cellTokens[group][this.cellCounts[group]] = " ";
			this.cellSpans[group][this.cellCounts[group]] = 0;
			this.cellLines[group][this.cellCounts[group]] = 0;
			this.cellOffsets[group][this.cellCounts[group]] = 0;
			this.cellColumns[group][this.cellCounts[group]] = 0;
		} else if (this.cellLines[group][(this.cellCounts[group] - 1)] != this.lineNumber) {
			// Later cells count only on a new line; a second match on the same line as the group's
			// last cell is ignored.
			this.cellDepths[group][this.cellCounts[group]] = this.tokenDepth[index];
			this.cellTokens[group][this.cellCounts[group]] = this.tokens[index];
			this.cellLines[group][this.cellCounts[group]] = this.lineNumber;
			if (anchor.equalsIgnoreCase("R")) {
				this.cellColumns[group][this.cellCounts[group]] = this.lineLength + this.extraIndent + this.tokens[index].length() - 1;
			} else {
				this.cellColumns[group][this.cellCounts[group]] = this.lineLength + this.extraIndent + this.tokens[index].length()
						- this.tokens[index].length();
			}
			this.cellOffsets[group][this.cellCounts[group]] = this.document.getLength();

			// The cell joins the previous cell's run when that cell is on the line just above. For
			// groups passed N, both cells must also be at the same depth.
			if ((this.cellLines[group][(this.cellCounts[group] - 1)] >= this.lineNumber - 1)
					&& (!acrossDepths.equals("N")
							|| (this.cellDepths[group][(this.cellCounts[group] - 1)] == this.tokenDepth[index]))) {
				this.cellSpans[group][this.cellCounts[group]] = this.cellSpans[group][(this.cellCounts[group] - 1)] + 1;

				// The current cell is left of the run, so spaces are appended before the token on
				// this line until the columns meet or the line reaches pageWidth.
				if (this.cellColumns[group][(this.cellCounts[group] - 1)] > this.cellColumns[group][this.cellCounts[group]]) {
					int gap = this.cellColumns[group][(this.cellCounts[group] - 1)] - this.cellColumns[group][this.cellCounts[group]];
					for (int k = 1; k <= gap && this.lineLength + this.tokens[index].length() < this.pageWidth; k++) {
						appendText(this.document.getLength(), " ", this.attrBlack, true);
						this.cellColumns[group][this.cellCounts[group]] += 1;
					}
				}

				// The current cell is right of the run, so spaces are inserted at the stored
				// offset of each earlier cell in the run. For example, = at column 2 on one line
				// and at column 3 on the next adds one space before the first =.
				if (this.cellColumns[group][(this.cellCounts[group] - 1)] < this.cellColumns[group][this.cellCounts[group]]) {
					for (int back = 1; back <= this.cellSpans[group][this.cellCounts[group]]; back++) {
						int gap = this.cellColumns[group][this.cellCounts[group]] - this.cellColumns[group][(this.cellCounts[group] - back)];
						int inserted = 0;
						for (int k = 1; k <= gap
								&& this.lineLengths[this.cellLines[group][(this.cellCounts[group] - back)]] < this.pageWidth; k++) {
							try {
								appendText(this.cellOffsets[group][(this.cellCounts[group] - back)], " ", this.attrBlack, false);
								inserted++;
							} catch (Exception e) {
							}
						}
						shiftPositions(this.cellColumns[group][(this.cellCounts[group] - back)],
								this.cellOffsets[group][(this.cellCounts[group] - back)],
								this.cellLines[group][(this.cellCounts[group] - back)], inserted);
					}
				}
			} else {
				// Cells that are not on adjacent lines start a new run with span 0.
				this.cellSpans[group][this.cellCounts[group]] = 0;
			}

			// The offset is re-read after the padding, so padding added for a later cell goes
			// directly in front of this token.
			this.cellOffsets[group][this.cellCounts[group]] = this.document.getLength();

			this.cellCounts[group] += 1;
			this.cellDepths[group][this.cellCounts[group]] = 0;
			this.cellTokens[group][this.cellCounts[group]] = " ";
			this.cellSpans[group][this.cellCounts[group]] = 0;
			this.cellLines[group][this.cellCounts[group]] = 0;
			this.cellOffsets[group][this.cellCounts[group]] = 0;
			this.cellColumns[group][this.cellCounts[group]] = 0;
		}
	}

	/**
	 * Keeps stored cells in step with text inserted at offset. Every cell at or after the offset
	 * moves right by count in the document. Each cell on the same line at or right of column also
	 * moves right by count, and for each such cell count is added to that line's stored length.
	 */
	private void shiftPositions(int column, int offset, int line, int count) {
		for (int i = 1; i <= this.maxNesting; i++) {
			for (int j = 0; j <= this.cellCounts[i]; j++) {
				if (this.cellOffsets[i][j] >= offset) {
					this.cellOffsets[i][j] += count;
				}
				if ((this.cellLines[i][j] != line) || (this.cellColumns[i][j] < column))
					continue;
				this.cellColumns[i][j] += count;
				this.lineLengths[line] += count;
			}
		}
	}

	/**
	 * Serialises the styled document with HtmlWriter and tightens the markup. Any failure yields a
	 * fixed error text instead of an exception.
	 */
	public String toHtml(StyledDocument styledDocument) {
		String html;
		StringWriter writer = new StringWriter();
		HtmlWriter htmlWriter = new HtmlWriter(writer, styledDocument);
		try {
			htmlWriter.write();
			// Whitespace and newlines around span and p tags are removed, size:3; becomes size:5;,
			// a left-aligned zero-margin style is added after bold:normal;, and a newline is
			// placed before the first p.default.
			html = writer.toString()
					.replaceAll("bold:normal;", "bold:normal;align: left; margin-top: 0; margin-bottom: 0;")
					.replaceAll("size:3;", "size:5;")
					.replaceAll("New\">[\\s]*", "New\">")
					.replaceAll("[\\s]*</span>", "</span>")
					.replaceAll("\n</span>", "</span>")
					.replaceAll("[\\s]*</p>", "</p>")
					.replaceAll("\n</p>", "</p>")
					.replaceAll("[\\s]*<span", "<span")
					.replaceAll("\n<span", "<span")
					.replaceFirst("p.default", "\np.default");
		} catch (Exception e) {
			html = "Error 201 in SQLForm";
		}
		return html;
	}

	// Moves a token with all its flags from one slot to another and clears the source slot
	private void copyToken(int from, int to) {
		// Copies the token text, its depth and every flag to the destination slot, overwriting
		// whatever was there.
		this.tokens[to] = this.tokens[from];
		this.bracketEndFlags[to] = this.bracketEndFlags[from];
		this.caseEndFlags[to] = this.caseEndFlags[from];
		this.quoteEndFlags[to] = this.quoteEndFlags[from];
		this.commentEndFlags[to] = this.commentEndFlags[from];
		this.lineCommentEndFlags[to] = this.lineCommentEndFlags[from];
		this.blockCommentEndFlags[to] = this.blockCommentEndFlags[from];
		this.stringEndFlags[to] = this.stringEndFlags[from];
		this.statementEndFlags[to] = this.statementEndFlags[from];
		this.statementEndKept[to] = this.statementEndKept[from];
		this.bracketIdentFlags[to] = this.bracketIdentFlags[from];
		this.caseFlags[to] = this.caseFlags[from];
		this.doubleQuoteFlags[to] = this.doubleQuoteFlags[from];
		this.commentFlags[to] = this.commentFlags[from];
		this.lineCommentFlags[to] = this.lineCommentFlags[from];
		this.singleQuoteFlags[to] = this.singleQuoteFlags[from];
		this.skipFlags[to] = this.skipFlags[from];
		this.blockCommentFlags[to] = this.blockCommentFlags[from];
		this.unusedFlags[to] = this.unusedFlags[from];
		this.inParenFlags[to] = this.inParenFlags[from];
		this.shortFlags[to] = this.shortFlags[from];
		this.keywordFlags[to] = this.keywordFlags[from];
		this.bracketStartFlags[to] = this.bracketStartFlags[from];
		this.caseStartFlags[to] = this.caseStartFlags[from];
		this.doubleQuoteStartFlags[to] = this.doubleQuoteStartFlags[from];
		this.commentStartFlags[to] = this.commentStartFlags[from];
		this.lineCommentStartFlags[to] = this.lineCommentStartFlags[from];
		this.blockCommentStartFlags[to] = this.blockCommentStartFlags[from];
		this.quoteStartFlags[to] = this.quoteStartFlags[from];
		this.parenStartFlags[to] = this.parenStartFlags[from];
		this.parenContinueFlags[to] = this.parenContinueFlags[from];
		this.shortParenFlags[to] = this.shortParenFlags[from];
		this.tokenDepth[to] = this.tokenDepth[from];
		this.subSelectFlags[to] = this.subSelectFlags[from];
		this.caseParenFlags[to] = this.caseParenFlags[from];
		this.plsqlFlags[to] = this.plsqlFlags[from];
		this.keywordBreakFlags[to] = this.keywordBreakFlags[from];
		this.caseWordFlags[to] = this.caseWordFlags[from];
		this.firstTokenFlags[to] = this.firstTokenFlags[from];
		this.unusedFlags2[to] = this.unusedFlags2[from];
		this.lastTokenFlags[to] = this.lastTokenFlags[from];

		// The source slot becomes a plain space with every flag false, so a vacated slot reads as
		// a neutral blank; its depth is left as it was.
		this.tokens[from] = " ";
		this.bracketEndFlags[from] = false;
		this.caseEndFlags[from] = false;
		this.quoteEndFlags[from] = false;
		this.commentEndFlags[from] = false;
		this.lineCommentEndFlags[from] = false;
		this.blockCommentEndFlags[from] = false;
		this.stringEndFlags[from] = false;
		this.statementEndFlags[from] = false;
		this.statementEndKept[from] = false;
		this.bracketIdentFlags[from] = false;
		this.caseFlags[from] = false;
		this.doubleQuoteFlags[from] = false;
		this.commentFlags[from] = false;
		this.lineCommentFlags[from] = false;
		this.singleQuoteFlags[from] = false;
		this.skipFlags[from] = false;
		this.blockCommentFlags[from] = false;
		this.unusedFlags[from] = false;
		this.inParenFlags[from] = false;
		this.shortFlags[from] = false;
		this.keywordFlags[from] = false;
		this.bracketStartFlags[from] = false;
		this.caseStartFlags[from] = false;
		this.doubleQuoteStartFlags[from] = false;
		this.commentStartFlags[from] = false;
		this.lineCommentStartFlags[from] = false;
		this.blockCommentStartFlags[from] = false;
		this.quoteStartFlags[from] = false;
		this.parenStartFlags[from] = false;
		this.parenContinueFlags[from] = false;
		this.shortParenFlags[from] = false;
		this.subSelectFlags[from] = false;
		this.caseParenFlags[from] = false;
		this.plsqlFlags[from] = false;
		this.keywordBreakFlags[from] = false;
		this.caseWordFlags[from] = false;
		this.firstTokenFlags[from] = false;
		this.unusedFlags2[from] = false;
		this.lastTokenFlags[from] = false;
	}
}
