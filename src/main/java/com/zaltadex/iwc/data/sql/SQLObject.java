package com.zaltadex.iwc.data.sql;

import com.zaltadex.ignite.common.database.DatabaseType;

import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds one SQL statement with positional bind parameters; values and JDBC types sit in parallel
 * arrays sized once by the constructor, so positions must lie in 0..numParameters-1.
 */
public class SQLObject {
	private static final String ORACLE_DATE_FORMAT_STRING = "yyyy-mm-dd hh24:mi:ss";
	private String sql;
	private int numParameters;
	private int[] bindParameterTypes;
	private Object[] bindParameterValues;
	private boolean ignoreErrors = false;
	private DatabaseType databaseType;

	public SQLObject(DatabaseType databaseType, String sql) {
		this(databaseType, sql, 0);
	}

	public SQLObject(DatabaseType databaseType, String sql, int numberOfParameters) {
		this.databaseType = databaseType;
		this.sql = sql;
		this.numParameters = numberOfParameters;
		// With zero parameters both arrays are empty and any add*Parameter call throws
		// ArrayIndexOutOfBoundsException.
		this.bindParameterValues = new Object[numParameters];
		this.bindParameterTypes = new int[numParameters];
	}

	public boolean getIgnoreErrors() {
		return ignoreErrors;
	}

	public void setIgnoreErrors(boolean ignoreErrors) {
		this.ignoreErrors = ignoreErrors;
	}

	public String getSQLStatement() {
		return sql;
	}

	public int getNumberOfParameters() {
		return numParameters;
	}

	/**
	 * Returns the live array, so callers writing into it change this statement's bindings.
	 */
	public int[] getBindParameterTypes() {
		return bindParameterTypes;
	}

	public Object[] getBindParameterValues() {
		return bindParameterValues;
	}

	/**
	 * Adds a string parameter to this statement.
	 *
	 * @param position The position of the parameter replacement (?) in the sql statement. Is 0 based!!!
	 * @param param    The new parameter value.
	 */
	public void addStringParameter(int position, String param) {
		bindParameterTypes[position] = Types.VARCHAR;
		bindParameterValues[position] = param;
	}

	/**
	 * Adds a long parameter to this statement.
	 *
	 * @param position The position of the parameter replacement (?) in the sql statement. Is 0 based!!!
	 * @param param    The new parameter value.
	 */
	public void addLongParameter(int position, long param) {
		bindParameterTypes[position] = Types.NUMERIC;
		bindParameterValues[position] = param;
	}

	/**
	 * Adds an integer parameter to this statement.
	 *
	 * @param position The position of the parameter replacement (?) in the sql statement. Is 0 based!!!
	 * @param param    The new parameter value.
	 */
	public void addIntegerParameter(int position, int param) {
		bindParameterTypes[position] = Types.NUMERIC;
		bindParameterValues[position] = param;
	}

	/**
	 * Adds a timestamp parameter to this statement.
	 *
	 * @param position    The position of the parameter replacement (?) in the sql statement. Is 0 based!!!
	 * @param timestampMS The new parameter value.
	 */
	public void addTimeStampParameter(int position, long timestampMS) {
		// The Calendar carries the default time zone; toString later uses only its epoch millis.
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(timestampMS);
		bindParameterTypes[position] = Types.TIMESTAMP;
		bindParameterValues[position] = cal;
	}

	public void addParameter(int position, Pair<Object, Integer> parameterEntry) {
		// The type comes from the right side of the pair and the value from the left; the type
		// should be a java.sql.Types constant for toString to render it.
		bindParameterTypes[position] = parameterEntry.getRight();
		bindParameterValues[position] = parameterEntry.getLeft();
	}

	/**
	 * Returns an String representation of this object.
	 */
	@Override
	public String toString() {
		// Builds a readable, display-only version of the statement with bind values inlined; a
		// value that itself contains a quote is not escaped, so the text is for logs, not for
		// execution.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The trailing ";" makes sure a statement ending in "?" still yields a final segment after
		// splitting.
		String ret = sql + ";";
		if (numParameters > 0) {
			StringBuilder sb = new StringBuilder();

			try {
				List<String> splits =
						splitString(ret, "?"); // split the statement into segments so that we can replace ?'s with the bind values

				for (int i = 0; i < numParameters; i++) {
					String replacement = "";

					// Types other than TIMESTAMP, VARCHAR and NUMERIC, or an unset slot (type 0),
					// leave replacement empty, so the "?" simply vanishes from the output.
					if (bindParameterTypes[i] == Types.TIMESTAMP) {
						// Recast calendar => Date => String.
						java.util.Date d = new java.util.Date(((Calendar) bindParameterValues[i]).getTimeInMillis());
						if (databaseType != null &&
								(databaseType == DatabaseType.SQLSERVER || databaseType == DatabaseType.AZURESQLDB || databaseType == DatabaseType.AZURESQLMI)) {
							replacement = "CONVERT(DATETIME, '" + df.format(d) + "', 121)";
						} else if (databaseType != null && (databaseType == DatabaseType.MYSQL || databaseType == DatabaseType.MARIADB)) {
							replacement = "str_to_date('" + df.format(d) + "','%Y-%m-%d %H:%i:%s')";
						} else {
							// Any database type not matched above, including null, gets Oracle
							// syntax.
							replacement = "to_date('" + df.format(d) + "','" + ORACLE_DATE_FORMAT_STRING + "')";
						}
					} else if (bindParameterTypes[i] == Types.VARCHAR) {
						replacement = "'" + bindParameterValues[i] + "'";
					} else if (bindParameterTypes[i] == Types.NUMERIC) {
						replacement = String.valueOf(bindParameterValues[i]);
					}

					sb.append(splits.get(i));       // concat a segment        ex: "SELECT THING WHERE DATE > "
					if (!replacement.isEmpty()) {
						sb.append(replacement);     // concat a replacement    ex: "to_date('2012-01-01 00:00:00','yyyy-mm-dd hh24:mi:ss')
					}
				}

				// Relies on the split giving numParameters + 1 segments; fewer segments throw and
				// are caught below, leaving the raw SQL plus ";".
				sb.append(splits.get(splits.size() - 1)); // last segment
				ret = sb.toString();
			} catch (Exception e) {
				// Errors are swallowed so that printing a statement never throws.
				System.out.println("SQLObject.toString() Error: " + e);
			}
		}

		return ret;
	}

	/**
	 * Splits a string on the specified character and return the list of objects.
	 *
	 * @param s   The string to split.
	 * @param tok The character to use to split s.
	 * @return List of String objects with one for each token.  If s does not contain tok, the returned list will only
	 * contain a single element.
	 */
	private static List<String> splitString(String s, String tok) {
		// Returns null when either argument is null.
		List<String> l = null;
		// Can't continue without all required parameters.
		if (s == null || tok == null) {
			return l;
		}
		l = new ArrayList<String>();
		// StringTokenizer treats each character of tok as a delimiter and drops empty tokens, so
		// "??" or a leading "?" yields fewer segments than placeholders.
		StringTokenizer st = new StringTokenizer(s, tok);
		if (st.countTokens() == 0) {
			// No tokens, so use the string as is.
			l.add(s);
		} else {
			// Tokens found, so add each token as a separate element.
			while (st.hasMoreElements()) {
				l.add(st.nextToken());
			}
		}
		return l;
	}

	public boolean isBatch() {
		return false;
	}
}
