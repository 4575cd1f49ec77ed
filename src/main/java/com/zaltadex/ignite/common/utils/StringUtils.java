package com.zaltadex.ignite.common.utils;

import java.io.IOException;
import java.io.Reader;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * String helpers of the product. The Spring helpers (hasText, hasLength, trimWhitespace,
 * capitalize, ...) are inherited; the rest are added here.
 */
public class StringUtils extends org.springframework.util.StringUtils {

    private static final String LINE_FEED = "\n";
    private static final String CARRIAGE_RETURN_LINE_FEED = "\r\n";
    private static final String ELLIPSIS = "...";
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    /**
     * An underscore followed by digits at the very end of the text, as in "_12".
     */
    private static final Pattern TRAILING_ID = Pattern.compile("_\\d+$");
    /**
     * A backslash, a "u" and exactly four hex digits of either case; group 1 captures the hex.
     */
    private static final Pattern UNICODE_ESCAPE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

    public static String getLineFeed() {
        return LINE_FEED;
    }

    public static String getCarriageReturnLineFeed() {
        return CARRIAGE_RETURN_LINE_FEED;
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * Null-safe: two nulls are equal, and a null and a string are not.
     */
    public static boolean equals(String str1, String str2) {
        return org.apache.commons.lang3.StringUtils.equals(str1, str2);
    }

    public static boolean equalsIgnoreCase(String str1, String str2) {
        return org.apache.commons.lang3.StringUtils.equalsIgnoreCase(str1, str2);
    }

    /**
     * Null-safe contains; false when either argument is null.
     */
    public static boolean stringContains(String str, String searchStr) {
        return str != null && searchStr != null && str.contains(searchStr);
    }

    public static boolean stringExistInList(String str, Collection<String> list) {
        return list != null && list.contains(str);
    }

    public static String leftPad(String str, int size) {
        return org.apache.commons.lang3.StringUtils.leftPad(str, size);
    }

    public static String leftPad(String str, int size, String padStr) {
        return org.apache.commons.lang3.StringUtils.leftPad(str, size, padStr);
    }

    public static String rightPad(String str, int size) {
        return org.apache.commons.lang3.StringUtils.rightPad(str, size);
    }

    /**
     * The value, or the default when it is null, cut to maxLength characters.
     */
    public static String ifNull(String value, String defaultValue, int maxLength) {
        // A null default gives null; the default is cut to maxLength as well.
        return safeSubString(value == null ? defaultValue : value, maxLength);
    }

    /**
     * The first maxLength characters; null stays null.
     */
    public static String safeSubString(String str, int maxLength) {
        if (str == null || str.length() <= maxLength) {
            return str;
        }
        // Math.max keeps a negative maxLength away from substring, and any string then becomes "".
        return str.substring(0, Math.max(maxLength, 0));
    }

    /**
     * A string longer than maxLength is cut to maxLength characters and "..." is appended, so the
     * result can be up to three characters longer than maxLength.
     */
    public static String ellipsis(String str, int maxLength) {
        if (str == null || str.length() <= maxLength) {
            return str;
        }
        // As with safeSubString, a negative maxLength gives just "...".
        return str.substring(0, Math.max(maxLength, 0)) + ELLIPSIS;
    }

    /**
     * Replaces every occurrence of the literal text (no regular expression).
     */
    public static String replaceAll(String str, String searchString, String replacement) {
        return org.apache.commons.lang3.StringUtils.replace(str, searchString, replacement);
    }

    /**
     * Makes '$' and '\' literal when the result is used as a Matcher or String.replaceAll
     * replacement.
     */
    public static String quoteReplacement(String str) {
        return str == null ? null : Matcher.quoteReplacement(str);
    }

    public static int stringToInt(String str) {
        return stringToInt(str, 0);
    }

    /**
     * The trimmed string parsed as an int, or the default when it is null or not an int.
     */
    public static int stringToInt(String str, int defaultValue) {
        if (str == null) {
            return defaultValue;
        }
        try {
            // Surrounding whitespace is trimmed, so " 42 " gives 42; a value outside the int
            // range, such as "3000000000", gives the default.
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long stringToLong(String str) {
        return stringToLong(str, 0L);
    }

    public static long stringToLong(String str, long defaultValue) {
        if (str == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(str.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean stringToBoolean(String str) {
        return stringToBoolean(str, false);
    }

    /**
     * "true", "y", "yes" and "1" give true, "false", "n", "no" and "0" give false (ignoring case);
     * anything else gives the default.
     */
    public static boolean stringToBoolean(String str, boolean defaultValue) {
        if (str == null) {
            return defaultValue;
        }
        String value = str.trim();
        // The digit forms are compared exactly and the words ignoring case; " Yes " is true after
        // trimming.
        if ("true".equalsIgnoreCase(value) || "y".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "1".equals(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value) || "n".equalsIgnoreCase(value) || "no".equalsIgnoreCase(value) || "0".equals(value)) {
            return false;
        }
        return defaultValue;
    }

    /**
     * "Y" or "N", as flag columns of the repository store booleans.
     */
    public static String booleanToCharString(boolean value) {
        return value ? "Y" : "N";
    }

    public static boolean booleanFromCharString(String value) {
        // Any case of "Y" is true; null, "N" and anything else are false.
        return "Y".equalsIgnoreCase(value);
    }

    public static boolean isInteger(String str) {
        if (str == null) {
            return false;
        }
        try {
            Integer.parseInt(str.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isLong(String str) {
        if (str == null) {
            return false;
        }
        try {
            Long.parseLong(str.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * True for any text Double.valueOf accepts.
     */
    public static boolean isNumber(String str) {
        if (str == null) {
            return false;
        }
        try {
            // Double.valueOf also accepts "NaN", "Infinity", exponents such as "1e3" and a
            // trailing 'd' or 'f', so these count as numbers too.
            Double.valueOf(str.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * True for a non-empty string made only of '0' characters.
     */
    public static boolean isAllZeros(String str) {
        if (isEmpty(str)) {
            return false;
        }
        // The empty string was already rejected, so a string reaching this loop needs at least one
        // '0' to be true.
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) != '0') {
                return false;
            }
        }
        return true;
    }

    public static boolean isAscii(String str) {
        // A new encoder per call, as a CharsetEncoder holds state; the empty string counts as
        // ASCII.
        return str != null && StandardCharsets.US_ASCII.newEncoder().canEncode(str);
    }

    /**
     * The number with at most the given fraction digits, rounded half up, with grouping.
     */
    public static String formatNumber(double number, int maxFractionDigits) {
        // Grouping and the decimal separator follow the default locale; in English, 1234.5 with 0
        // fraction digits gives "1,235". NumberFormat instances must not be shared between
        // threads, so one is made per call.
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(maxFractionDigits);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(number);
    }

    /**
     * Formats the string when it is a number; any other text is returned as it is.
     */
    public static String formatNumber(String number, int maxFractionDigits) {
        if (!isNumber(number)) {
            return number;
        }
        // Trimmed as in isNumber, so the text parsed is the text that passed the check.
        return formatNumber(Double.parseDouble(number.trim()), maxFractionDigits);
    }

    /**
     * A 64-bit polynomial hash of the text (31 as multiplier, as String.hashCode, on a long);
     * 0 for null. The value is stored in the repository, so it must never change.
     */
    public static long hashCode64(String text) {
        if (text == null) {
            return 0L;
        }
        // Overflow wraps silently and is part of the stored value; the empty string hashes to this
        // starting value. Characters are UTF-16 units, not code points.
        long hash = 1125899906842597L;
        for (int i = 0; i < text.length(); i++) {
            hash = 31 * hash + text.charAt(i);
        }
        return hash;
    }

    public static String toHexString(byte[] bytes) {
        return toHexString(bytes, "");
    }

    /**
     * Upper-case hex digits, two per byte, with the separator between bytes; null for null.
     */
    public static String toHexString(byte[] bytes, String separator) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * (2 + separator.length()));
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            // The mask drops the sign bits a negative byte carries into the shift: (byte) 0xAB is
            // -85, -85 >> 4 is -6, and -6 & 0x0F is 10, giving 'A'. With ":" as separator, {0x0A,
            // 0xFF} gives "0A:FF".
            sb.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0F]).append(HEX_DIGITS[bytes[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * The bytes of a hex string as toHexString writes it (case ignored); null for null.
     */
    public static byte[] toByteArray(String hex) {
        if (hex == null) {
            return null;
        }
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Hex string must have an even length: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit gives -1 for a non-hex character, which the check below rejects.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Invalid hex string: " + hex);
            }
            // The cast keeps the low eight bits, so "FF" gives 255 and is stored as -1. An empty
            // string gives an empty array.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /**
     * Splits on the delimiter, trims each part and drops empty parts; empty set for null.
     */
    public static Set<String> splitStringIntoSet(String str, String delimiter) {
        Set<String> set = new LinkedHashSet<>();
        if (str != null) {
            // Pattern.quote makes a delimiter such as "|" or "." literal. The LinkedHashSet keeps
            // first-seen order and drops repeats: "a, b,,a" split on "," gives [a, b].
            for (String part : str.split(Pattern.quote(delimiter))) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) {
                    set.add(trimmed);
                }
            }
        }
        return set;
    }

    /**
     * Splits into pieces of at most chunkSize characters; an empty array for null or empty text.
     */
    public static String[] chunkString(String str, int chunkSize) {
        if (isEmpty(str)) {
            return new String[0];
        }
        // Ceiling division: 10 characters with chunkSize 4 give 3 chunks of 4, 4 and 2 characters.
        int count = (str.length() + chunkSize - 1) / chunkSize;
        String[] chunks = new String[count];
        for (int i = 0; i < count; i++) {
            chunks[i] = str.substring(i * chunkSize, Math.min(str.length(), (i + 1) * chunkSize));
        }
        return chunks;
    }

    /**
     * Wraps the text into lines of at most lineLength characters, breaking at spaces; a word
     * longer than a line stays whole on its own line.
     */
    public static String[] chunkStringBySpaces(String str, int lineLength) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Any run of whitespace, tabs and line breaks included, separates words. Blank text yields
        // an empty array, because its single empty word adds nothing to the line.
        for (String word : str.trim().split("\\s+")) {
            // The 1 counts the joining space. With lineLength 10, "aaaa bbbb cc" gives "aaaa bbbb"
            // (9 characters) and "cc".
            if (line.length() > 0 && line.length() + 1 + word.length() > lineLength) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return lines.toArray(new String[0]);
    }

    /**
     * Index of the first space at or after position n, or -1.
     */
    public static int findSpaceAfterNChars(String str, int n) {
        if (str == null) {
            return -1;
        }
        // indexOf treats a negative n as 0 and gives -1 for an n past the end.
        return str.indexOf(' ', n);
    }

    /**
     * Inserts a space into every run of more than x characters without whitespace, so the text
     * can wrap.
     */
    public static String insertSpacesEveryXChars(String str, int x) {
        if (str == null || x <= 0) {
            return str;
        }
        StringBuilder sb = new StringBuilder(str.length() + str.length() / x);
        // run counts non-whitespace characters since the last whitespace or inserted space; with x
        // at 3, "abcdefg" becomes "abc def g".
        int run = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (Character.isWhitespace(c)) {
                run = 0;
            } else if (run == x) {
                sb.append(' ');
                run = 0;
            }
            if (!Character.isWhitespace(c)) {
                run++;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Keeps the first maxLines lines and appends the suffix when lines were dropped.
     */
    public static String limitLineCount(String str, int maxLines, String suffix) {
        if (str == null) {
            return null;
        }
        // The -1 limit keeps trailing empty strings, so a final line break counts as one more,
        // empty line.
        String[] lines = str.split("\\r?\\n", -1);
        if (lines.length <= maxLines) {
            return str;
        }
        StringBuilder sb = new StringBuilder();
        // Kept lines are joined with the platform line separator, not with the breaks they had. A
        // maxLines of 0 or less leaves only the suffix.
        for (int i = 0; i < maxLines; i++) {
            if (i > 0) {
                sb.append(System.lineSeparator());
            }
            sb.append(lines[i]);
        }
        return sb.append(suffix).toString();
    }

    /**
     * Replaces control and other non-printable characters with the replacement.
     */
    public static String replaceNonDisplayableChars(String str, String replacement) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(str.length());
        // Works on UTF-16 units, so both halves of a character outside the Basic Multilingual
        // Plane have type SURROGATE and each is replaced: one emoji becomes two replacements.
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            int type = Character.getType(c);
            if (Character.isISOControl(c) || type == Character.UNASSIGNED || type == Character.FORMAT
                    || type == Character.PRIVATE_USE || type == Character.SURROGATE) {
                sb.append(replacement);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Removes the characters XML 1.0 does not allow.
     */
    public static String removeInvalidXMLCharacters(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(str.length());
        // Stepping by code point keeps a valid surrogate pair together in the 0x10000 to 0x10FFFF
        // range. A lone surrogate falls outside every range and is dropped, as are 0xFFFE and
        // 0xFFFF.
        for (int i = 0; i < str.length(); ) {
            int cp = str.codePointAt(i);
            if (cp == 0x9 || cp == 0xA || cp == 0xD || (cp >= 0x20 && cp <= 0xD7FF)
                    || (cp >= 0xE000 && cp <= 0xFFFD) || (cp >= 0x10000 && cp <= 0x10FFFF)) {
                sb.appendCodePoint(cp);
            }
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    /**
     * Replaces every non-ASCII character with '?'.
     */
    public static String convertUTF8ToQuestionMark(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); ) {
            // A character outside the Basic Multilingual Plane is one code point, so it becomes a
            // single '?', not two.
            int cp = str.codePointAt(i);
            sb.append(cp < 0x80 ? (char) cp : '?');
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    /**
     * Writes every non-ASCII character as a Java unicode escape (backslash, u, four hex digits).
     */
    public static String convertToUnicode(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(str.length());
        // Works on UTF-16 units, so a character outside the Basic Multilingual Plane becomes two
        // escapes, one per surrogate, which convertUnicodeToText joins back into the pair. The hex
        // digits are lower case: 'é' gives a backslash, "u" and "00e9".
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c < 0x80) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Turns Java unicode escapes back into characters; the reverse of convertToUnicode.
     */
    public static String convertUnicodeToText(String str) {
        if (str == null) {
            return null;
        }
        Matcher matcher = UNICODE_ESCAPE.matcher(str);
        StringBuffer sb = new StringBuffer(str.length());
        // Every such sequence is decoded, including one already in the text before
        // convertToUnicode, so the round trip is exact only for text without one.
        while (matcher.find()) {
            char c = (char) Integer.parseInt(matcher.group(1), 16);
            // quoteReplacement is needed because appendReplacement would otherwise read a decoded
            // '$' or '\' as a group reference or escape.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(c)));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    public static String escapeHTML(String str) {
        return StringEscapeUtils.escapeHtml4(str);
    }

    public static String escapeXML(String str) {
        return StringEscapeUtils.escapeXml10(str);
    }

    /**
     * Escapes a value for a tooltip: it goes into a single-quoted JavaScript string inside an
     * HTML attribute.
     */
    public static String escapeTooltipValue(String str) {
        if (str == null) {
            return null;
        }
        // '&' is replaced first so the entities added afterwards are not escaped again.
        // Backslashes and quotes are escaped for JavaScript before '"' becomes "&quot;": the
        // browser decodes the attribute first, which leaves an escaped quote in the script.
        return escapeBackslashAndQuotes(str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .replace("\"", "&quot;");
    }

    /**
     * Doubles every backslash.
     */
    public static String escapeBackslash(String str) {
        return str == null ? null : str.replace("\\", "\\\\");
    }

    /**
     * Puts a backslash before every backslash, apostrophe and quotation mark.
     */
    public static String escapeBackslashAndQuotes(String str) {
        if (str == null) {
            return null;
        }
        // Backslashes are doubled first; done later, the backslashes just added before quotes
        // would be doubled too.
        return str.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
    }

    /**
     * Turns a backslash-escaped apostrophe back into a plain one.
     */
    public static String unescapeApostrophe(String str) {
        // Only the apostrophe is restored; doubled backslashes and escaped quotation marks stay as
        // they are.
        return str == null ? null : str.replace("\\'", "'");
    }

    /**
     * Makes text safe for URLDecoder: a '%' that does not start a valid escape becomes "%25" and
     * '+' becomes "%2B", so both decode to themselves.
     */
    public static String escapeURLDecoder(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // URLDecoder reads '+' as a space and '%' as the start of an escape, so both are
            // encoded; a '%' already followed by two hex digits is left for the decoder.
            if (c == '%' && !isHexEscape(str, i)) {
                sb.append("%25");
            } else if (c == '+') {
                sb.append("%2B");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static boolean isHexEscape(String str, int i) {
        // Needs two characters after the '%': "%4" at the end of the text is not an escape, but
        // "%41" is.
        return i + 2 < str.length()
                && Character.digit(str.charAt(i + 1), 16) >= 0 && Character.digit(str.charAt(i + 2), 16) >= 0;
    }

    /**
     * SQL-style wildcard match of the whole string: '%' stands for any run of characters and '_'
     * for one character.
     */
    public static boolean wildCardMatch(String str, String pattern, boolean ignoreCase) {
        if (str == null || pattern == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // There is no escape character, so a '%' or '_' in the pattern is always a wildcard.
            if (c == '%' || c == '_') {
                if (literal.length() > 0) {
                    // Quoting each literal run keeps regex characters such as '.' or '*' literal;
                    // "a%b_" becomes a, any run, b, then one character.
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '%' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        // DOTALL lets '%' and '_' match line breaks, and UNICODE_CASE extends case folding beyond
        // ASCII. matches() requires the whole string to match, not just a part.
        int flags = Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
        return Pattern.compile(regex.toString(), flags).matcher(str).matches();
    }

    /**
     * The timing activity name for a table: its name without the trailing "_id" part, so all
     * databases report under one name (for example "CON_STATS_SUM_12" gives "CON_STATS_SUM").
     */
    public static String getTimingActivity(String tableName) {
        if (tableName == null) {
            return null;
        }
        // Only a final underscore-and-digits run is removed: "T_1_2" gives "T_1", and a name
        // without one comes back unchanged.
        return TRAILING_ID.matcher(tableName).replaceFirst("");
    }

    /**
     * Text of a JDBC value: a CLOB is read whole, bytes are read as UTF-8, anything else uses
     * toString; null for null.
     */
    public static String getStringValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Clob) {
            // try-with-resources closes the reader. SQLException and IOException are wrapped
            // unchecked, so callers need no throws clause.
            try (Reader reader = ((Clob) value).getCharacterStream()) {
                StringBuilder sb = new StringBuilder();
                char[] buffer = new char[4096];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    sb.append(buffer, 0, read);
                }
                return sb.toString();
            } catch (SQLException | IOException e) {
                throw new IllegalStateException("Unable to read CLOB value", e);
            }
        }
        if (value instanceof byte[]) {
            // Malformed UTF-8 sequences become the replacement character instead of throwing.
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return value.toString();
    }

    public static String getStackTrace(Throwable throwable) {
        return throwable == null ? null : ExceptionUtils.getStackTrace(throwable);
    }
}
