/*
 * Holds one parameter as its text plus a data type tag, and for dates a parsed Date as well.
 * Values are built either from typed Java values, which are formatted to text, or from text
 * through the createXxxValue factories, which check that the text parses for the type and throw
 * IllegalParameterValueException if it does not. The getters read the stored text back as a
 * requested type: number and STRING values may be parsed as numbers, STRING text may be read as a
 * date or boolean, and any other pairing throws ParameterDataTypeMismatchException. Every date is
 * formatted and parsed with DATE_PARAM_FORMAT_PATTERN.
 */
package com.zaltadex.ignite.common.parameters.domain;

import com.zaltadex.ignite.common.parameters.IllegalParameterValueException;
import com.zaltadex.ignite.common.parameters.ParameterDataTypeMismatchException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class ParameterValue {

	/**
	 * Known text values; the isXxx checks below match several of them exactly, and the boolean
	 * handling uses TRUE and FALSE ignoring case.
	 */
	public static final String ON = "ON";
	public static final String OFF = "OFF";
	public static final String AUTO = "AUTO";
	public static final String MANUAL = "MANUAL";
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	public static final String STARTED = "STARTED";
	public static final String STOPPED = "STOPPED";
	public static final String COMPLETED = "COMPLETED";
	
	public static final String DETAIL = "DETAIL";
	public static final String HOURLY = "HOURLY";
	public static final String DAILY = "DAILY";
	public static final String NOT_SET = "NOT_SET";
	public static final String INCLUDE = "INCLUDE";
	public static final String EXCLUDE = "EXCLUDE";
	
	/**
	 * Shared BOOLEAN values holding the text "true" and "false".
	 */
	public static final ParameterValue TRUE_VALUE = new ParameterValue(true);
	public static final ParameterValue FALSE_VALUE = new ParameterValue(false);

	/**
	 * A new SimpleDateFormat is built from this pattern at each use instead of a shared one.
	 */
	public static final String DATE_PARAM_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss";
	private ParameterDataType dataType;
	private String value;
	/**
	 * Parsed form of a DATE value; for a STRING value getDate fills it in once the text parses,
	 * and otherwise it stays null.
	 */
	private Date date;
	
	private ParameterValue(ParameterDataType dataType, String value) {
		this.dataType = dataType;
		this.value = value;
	}
	
	/**
	 * Keeps the caller's original text as value instead of reformatting the date, so
	 * createDateValue preserves its input string.
	 */
	private ParameterValue(Date date, String value) {
		this(ParameterDataType.DATE, value);
		this.date = date;
	}
	
	public ParameterValue(String value) {
		this(ParameterDataType.STRING, value);
	}
	
	/**
	 * Formats the date so getValue returns it in DATE_PARAM_FORMAT_PATTERN; a null date gives a
	 * DATE value with null text.
	 */
	public ParameterValue(Date value) {
		dataType = ParameterDataType.DATE;
		if (value != null) {
			DateFormat df = new SimpleDateFormat(DATE_PARAM_FORMAT_PATTERN);
			this.value = df.format(value);
		} else {
			this.value = null;
		}
		this.date = value;
	}
	
	public ParameterValue(int value) {
		this(ParameterDataType.INTEGER, String.valueOf(value));
	}
	
	public ParameterValue(long value) {
		this(ParameterDataType.LONG, String.valueOf(value));
	}
	
	public ParameterValue(double value) {
		this(ParameterDataType.DOUBLE, String.valueOf(value));
	}
	
	public ParameterValue(boolean value) {
		this(ParameterDataType.BOOLEAN, String.valueOf(value));
	}

	public static ParameterValue createStringValue(String value) {
		return new ParameterValue(value);
	}
	
	/**
	 * Parses only to validate and stores the input unchanged, so "007" is kept as "007", not "7";
	 * null fails parsing and is reported like any other bad text.
	 */
	public static ParameterValue createIntValue(String value) {
		try {
			Integer.parseInt(value);
			return new ParameterValue(ParameterDataType.INTEGER, value);
		} catch (Exception nfEx) {
			throw new IllegalParameterValueException(value, "integer", new String[] { "1024", "-42" } );
		}
	}

	/**
	 * Same check as createIntValue over the long range, so "3000000000" passes here but fails
	 * there.
	 */
	public static ParameterValue createLongValue(String value) {
		try {
			Long.parseLong(value);
			return new ParameterValue(ParameterDataType.LONG, value);
		} catch (Exception nfEx) {
			throw new IllegalParameterValueException(value, "long", new String[] { "1024", "-42" } );
		}
	}

	/**
	 * Double.parseDouble also accepts forms such as "1e3", "NaN" and text with surrounding spaces,
	 * and these are stored as given; null throws NullPointerException, which the broad catch turns
	 * into the same exception.
	 */
	public static ParameterValue createDoubleValue(String value) {
		try {
			Double.parseDouble(value);
			return new ParameterValue(ParameterDataType.DOUBLE, value);
		} catch (Exception nfEx) {
			throw new IllegalParameterValueException(value, "number", new String[] { "1024", "-42", "3.14" } );
		}
	}
	
	/**
	 * Accepts only true or false in any letter case and keeps the case given, so "TRUE" is stored
	 * as "TRUE"; getBoolean still reads it as true.
	 */
	public static ParameterValue createBooleanValue(String value) {
		if (value != null && (TRUE.equalsIgnoreCase(value) || FALSE.equalsIgnoreCase(value))) {
			return new ParameterValue(ParameterDataType.BOOLEAN, value);
		}
		throw new IllegalParameterValueException(value, "boolean");
	}
	
	public static ParameterValue createDateValue(String value) {
		// Null or blank text yields a DATE value with null text and null date instead of an error.
		if (StringUtils.isNotBlank(value)) {
			DateFormat df = new SimpleDateFormat(DATE_PARAM_FORMAT_PATTERN);
			try {
				// SimpleDateFormat is lenient by default and parse reads only a leading match, so
				// out-of-range fields roll over and trailing text is ignored.
				Date d = df.parse(value);
				return new ParameterValue(d, value);
			} catch (ParseException dateParseEx) {
				throw new IllegalParameterValueException(value, "date", DATE_PARAM_FORMAT_PATTERN);
			}
		} else {
			return new ParameterValue((Date)null, null);
		}
	}
	
	/**
	 * A STRING value with null text; isEmpty is true for it and getDate returns null.
	 */
	public static ParameterValue createEmptyValue() {
		return new ParameterValue(ParameterDataType.STRING, null);
	}
	
	/**
	 * A null dataType throws NullPointerException from the switch before any case is tried.
	 */
	public static ParameterValue createValue(ParameterDataType dataType, String value) throws IllegalParameterValueException {
		switch (dataType) {
			case STRING : return createStringValue(value);
			case BOOLEAN : return createBooleanValue(value);
			case DATE : return createDateValue(value);
			case INTEGER : return createIntValue(value);
			case LONG : return createLongValue(value);
			case DOUBLE : return createDoubleValue(value);
			default : throw new IllegalArgumentException("Unknown ParameterDataType: " + dataType);
		}
	}
	
	public ParameterDataType getDataType() {
		return dataType;
	}
	
	/**
	 * Whitespace-only text also counts as empty.
	 */
	public boolean isEmpty() {
		return StringUtils.isBlank(value);
	}

	public String getValue() {
		return value;
	}

	public String getString() {
		return value;
	}

	/**
	 * DATE values return their stored Date, which may be null; STRING text is parsed on demand;
	 * every other type throws.
	 */
	public Date getDate() throws ParameterDataTypeMismatchException {
		// If there is already a Date object assigned to the value, just return it
		if (date != null || dataType == ParameterDataType.DATE) {
			return date;
		}
		// If the data type is for a string, try parsing the value to a date
		else if (dataType == ParameterDataType.STRING) {
			if (StringUtils.isNotBlank(value)) {
				DateFormat df = new SimpleDateFormat(DATE_PARAM_FORMAT_PATTERN);
				try {
					// Caches the result so later calls take the first branch without parsing
					// again.
					date = df.parse(value);
					return date;
				} catch (ParseException dateParseEx) {
					// Ignore the exception and fall down to the mismatch exception below...
				}
			} else {
				// The value is blank, so return null...
				return null;
			}
		}
		// Reached for BOOLEAN and number types, and for STRING text that does not match the
		// pattern.
		throw new ParameterDataTypeMismatchException(value, ParameterDataType.DATE, dataType);
	}
	
	/**
	 * Number and STRING values are parsed from their text, while BOOLEAN and DATE always throw; a
	 * DOUBLE such as "3.14" fails Integer.parseInt and is reported with the NumberFormatException
	 * as cause, as is null text.
	 */
	public int getInteger() throws ParameterDataTypeMismatchException {
		if (dataType.isNumberType() || dataType == ParameterDataType.STRING) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException nfe) {
				throw new ParameterDataTypeMismatchException(value, ParameterDataType.INTEGER, dataType, nfe);
			}
		}
		throw new ParameterDataTypeMismatchException(value, ParameterDataType.INTEGER, dataType);
	}

	/**
	 * Same rules as getInteger over the long range, so a LONG holding "3000000000" reads here but
	 * not through getInteger.
	 */
	public long getLong() throws ParameterDataTypeMismatchException {
		if (dataType.isNumberType() || dataType == ParameterDataType.STRING) {
			try {
				return Long.parseLong(value);
			} catch (NumberFormatException nfe) {
				throw new ParameterDataTypeMismatchException(value, ParameterDataType.LONG, dataType, nfe);
			}
		}
		throw new ParameterDataTypeMismatchException(value, ParameterDataType.LONG, dataType);
	}
	
	/**
	 * An INTEGER or LONG value such as "42" reads as 42.0 here.
	 */
	public double getDouble() throws ParameterDataTypeMismatchException {
		if (dataType.isNumberType() || dataType == ParameterDataType.STRING) {
			try {
				// Double.parseDouble throws NullPointerException on null, which is reported as a
				// mismatch too.
				return Double.parseDouble(value);
			} catch (NumberFormatException nfe) {
				throw new ParameterDataTypeMismatchException(value, ParameterDataType.DOUBLE, dataType, nfe);
			} catch (NullPointerException npe) {
				throw new ParameterDataTypeMismatchException(value, ParameterDataType.DOUBLE, dataType);
			}
		}
		throw new ParameterDataTypeMismatchException(value, ParameterDataType.DOUBLE, dataType);
	}
	
	/**
	 * STRING text is accepted only as true or false ignoring case, so "yes" throws instead of
	 * reading as false.
	 */
	public boolean getBoolean() throws ParameterDataTypeMismatchException {
		if (dataType == ParameterDataType.BOOLEAN || 
				(dataType == ParameterDataType.STRING && (TRUE.equalsIgnoreCase(value) || FALSE.equalsIgnoreCase(value)))) {
			return Boolean.parseBoolean(value);
		}
		throw new ParameterDataTypeMismatchException(value, ParameterDataType.BOOLEAN, dataType);
	}

	/**
	 * These checks compare the exact text case-sensitively, so "auto" is not AUTO, and null text
	 * gives false.
	 */
	public boolean isAuto() {
		return AUTO.equals(value);
	}
	
	public boolean isManual() {
		return MANUAL.equals(value);
	}
	
	public boolean isOn() {
		return ON.equals(value);
	}
	
	public boolean isOff() {
		return OFF.equals(value);
	}
	
	public boolean isStarted() {
		return STARTED.equals(value);
	}
	
	public boolean isStopped() {
		return STOPPED.equals(value);
	}
	
	public boolean isCompleted() {
		return COMPLETED.equals(value);
	}
	
	@Override
	public String toString() {
		return getString();
	}
}
