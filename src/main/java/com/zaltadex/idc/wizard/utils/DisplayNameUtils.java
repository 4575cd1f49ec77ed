package com.zaltadex.idc.wizard.utils;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.rest.common.DataValidationUtils;
import com.zaltadex.iwc.utils.ServerInfoUtils;

import org.springframework.validation.Errors;

/**
 * Static utilities for single byte and double byte display names
 * 
 */
public final class DisplayNameUtils {

	/* official pattern for valid display names */
	private static final String VALID_DISPLAY_NAME_CHARACTERS = "\\.\\(\\)\\|@a-zA-Z0-9: \\\\_-";

	/**
	 * Drops the a-z range so the class admits only upper case letters, digits and the listed
	 * punctuation.
	 */
	private static final String VALID_DISPLAY_NAME_CHARACTERS_UPPER_CASE =
			VALID_DISPLAY_NAME_CHARACTERS.replace("a-z", "");

	/* official min length for valid display names */
	private static final int MIN_DISPLAY_NAME_LENGTH = 5;
	/* official max length for valid display names */
	private static final int MAX_DISPLAY_NAME_LENGTH = 400;
	
	/* message to be used when encountering an invalid display name if double byte characters are not allowed */
	public static final String INVALID_DISPLAY_NAME =
			"The display name is not valid.  It must be a unique name between "
					+ MIN_DISPLAY_NAME_LENGTH + " and " + MAX_DISPLAY_NAME_LENGTH
					+ " alphanumeric characters with no whitespace.  Hyphen, underscore, colon, backslash, at sign, dot "
					+ "and pipe characters are allowed.";
    /* message to be used when encountering an invalid display name if double byte characters are allowed */
    public static final String INVALID_MULTI_BYTE_DISPLAY_NAME =
		"The display name is not valid.  It must be a unique name of at most "
		+MAX_DISPLAY_NAME_LENGTH+" characters with no whitespace."
		+"  It should not contain HTML elements";

	/**
	 * Static helpers only.
	 */
	private DisplayNameUtils() {
		//prevent instantiation
	}
	
	/**
	 * Checks that the display name contains from 5 to 400 characters that include
	 * letters (case insensitive), numbers (0-9), '-', '_', '.', '|', '(', ')', '@', ':', '\' and space
	 * @param displayName name to check
	 * @return <code>true</code> if the name is valid, <code>false</code> otherwise
	 */
	public static boolean isDisplayNameValid(String displayName) {
		return isDisplayNameValid(displayName, false);
	}

	/**
	 * Checks that the display name contains from 5 to 400 characters that include
	 * uppercase letters, numbers (0-9), '-', '_', '.', '|', '(', ')', '@', ':', '\' and space
	 *  
	 * @param displayName name to check
	 * @return <code>true</code> if the name is valid, <code>false</code> otherwise
	 */
	public static boolean isDisplayNameValidUpperCase(String displayName) {
		// Upper-case only applies in single byte mode; in double byte mode both variants behave
		// the same.
		return isDisplayNameValid(displayName, true);
	}

	/**
	 * Double byte mode checks only the maximum length and HTML, so it has no minimum length and no
	 * character set.
	 */
	private static boolean isDisplayNameValid(String displayName, boolean upperCase) {
		// Null and empty names are always invalid, whatever the mode.
		if (StringUtils.isEmpty(displayName)) {
			return false;
		}
		if (ServerInfoUtils.isUsingDoubleByteCharacters()) {
			return (displayName.length() <= MAX_DISPLAY_NAME_LENGTH
								&& !DataValidationUtils.isHtmlPresent(displayName));
		} else {
			if (upperCase) {
				// The whole name must match, so one character outside the class fails it. For
				// example "MYDB-01" passes while "mydb-01" fails here.
				return displayName.matches("^[" + VALID_DISPLAY_NAME_CHARACTERS_UPPER_CASE + "]{"+
				 	MIN_DISPLAY_NAME_LENGTH+","+MAX_DISPLAY_NAME_LENGTH+"}$");
			} else {
				// Space is inside the class, so "my db" (5 characters) passes despite the message
				// saying no whitespace.
				return displayName.matches("^[" + VALID_DISPLAY_NAME_CHARACTERS + "]{"+
					MIN_DISPLAY_NAME_LENGTH+","+MAX_DISPLAY_NAME_LENGTH+"}$");
			}
		}
	}
	
	/**
	 * Check that the display name length is valid
	 *  (String not empty, at most 400 characters and at least 5 characters when double byte characters are NOT used)
	 * @param displayName name to check
	 * @return <code>true</code> if the length is valid, <code>false</code> otherwise
	 */
	public static boolean isDisplayNameLengthValid(String displayName) {
		// The mode is read on every call, so the result follows the current server setting.
		if (ServerInfoUtils.isUsingDoubleByteCharacters()) {
			return (StringUtils.isNotEmpty(displayName) 
							&& displayName.length() <= MAX_DISPLAY_NAME_LENGTH);
		} else {
			return (StringUtils.isNotEmpty(displayName) 
							&& (displayName.length() >= MIN_DISPLAY_NAME_LENGTH)
							&& displayName.length() <= MAX_DISPLAY_NAME_LENGTH);
		}
	}
	
	/**
	 * Checks the display name validity and rejects the value accordingly within errors
	 * @param displayName name to check
	 * @param field the required field
	 * @param errors Spring errors for validation
	 * @return <code>true</code> if the name is valid, <code>false</code> otherwise
	 */
	public static boolean isDisplayNameValidForField(String displayName, String field, Errors errors) {
		// Always uses the case insensitive check, never the upper case variant.
		boolean displayNameValid = isDisplayNameValid(displayName);
		if (!displayNameValid) {
			if (ServerInfoUtils.isUsingDoubleByteCharacters()) {
				errors.rejectValue(field, "errors.invalidMultiByteDisplayName", null, "The name cannot contain HTML elements");
			} else {
				errors.rejectValue(field, "errors.invalidDisplayName", null, "This field accepts only these characters: . _ - : \\ | ( ) @ A-Z 0-9");
			}
		}
		return displayNameValid;
	}
	
	/**
	 * Check that the display name length is valid
	 *  (String not empty, at most 400 characters and at least 5 characters when double byte characters are NOT used)
	 * <br>
	 * Adds the proper error message
	 * @param displayName name to check
	 * @param field the required field
	 * @param errors Spring errors for validation
	 * @return <code>true</code> if the length is valid, <code>false</code> otherwise
	 */
	public static boolean isDisplayNameLengthValidForField(String displayName, String field, Errors errors) {
		boolean displayNameLengthValid = isDisplayNameLengthValid(displayName);
		if (!displayNameLengthValid) {
			if (ServerInfoUtils.isUsingDoubleByteCharacters()) {
				// The Object[] supplies message arguments for the
				// errors.invalidDisplayNameLengthMultiByte key; the last string is the fallback
				// text.
				errors.rejectValue(field, "errors.invalidDisplayNameLengthMultiByte", new Object[] { MAX_DISPLAY_NAME_LENGTH }, "This value must be up to " + MAX_DISPLAY_NAME_LENGTH + " characters long.");	
			} else {
				// Arguments are min then max, matching the order the
				// errors.invalidDisplayNameLength message expects.
				errors.rejectValue(field, "errors.invalidDisplayNameLength", new Object[] { MIN_DISPLAY_NAME_LENGTH, MAX_DISPLAY_NAME_LENGTH }, "This value must be " + MIN_DISPLAY_NAME_LENGTH + " to " + MAX_DISPLAY_NAME_LENGTH + " characters long.");
			}
		}
		return displayNameLengthValid;
	}
	
	/**
	 * converts the string to upper case and replaces all invalid display name characters with '_'
	 * @param displayName the name to sanitize
	 * @return the sanitized name
	 */
	public static String sanitizeDisplayName(String displayName) {
		// Null or empty input is returned unchanged, so callers may still get null back.
		if (StringUtils.isNotEmpty(displayName)) {
			// Trims before upper-casing, then turns each disallowed character into '_'. For
			// example " my db! " becomes "MY DB_". The result is not checked for length, so short
			// input stays too short.
			if (!ServerInfoUtils.isUsingDoubleByteCharacters()) {
				// only displayNames with ascii chars
				return displayName
						.trim()
						.toUpperCase()
						.replaceAll(
								"[^"
										+ VALID_DISPLAY_NAME_CHARACTERS_UPPER_CASE
										+ "]", "_");
			}
			else {
				// The display names with double byte characters are sanitized by removing
				// the HTML tags ONLY (no upper case conversion)
				return DataValidationUtils.removeHtmlTags(displayName);
			}
		} else {
			return displayName;
		}
	}

}
