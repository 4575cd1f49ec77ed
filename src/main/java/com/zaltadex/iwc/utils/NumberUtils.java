package com.zaltadex.iwc.utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Utilities around numbers.
 */
public final class NumberUtils {
    /**
     * DecimalFormat is not thread-safe and its settings change per call, so every user is
     * synchronized on the class.
     */
    private static final NumberFormat DECIMAL_FORMAT = new DecimalFormat();
    
    private NumberUtils () {
        // empty
    }

	/**
	 * Also leaves whatever grouping setting the previous call chose.
	 */
	public static synchronized String formatNumber(double num, int maxDecimalDigits) {
		DECIMAL_FORMAT.setMaximumFractionDigits(maxDecimalDigits);
		return DECIMAL_FORMAT.format(num);
	}

	/**
	 * Restrict decimal digits to 0 to 4 digits depending on values (wide ranging, inaccurate but efficient).
	 */
	public static int getSignificantFractionalDigits( double val) {
		// Example: 150 gives 0 digits, 12.3 gives 1, 0.5 gives 3, 0.0005 gives 4. Negative values
		// always give 4.
		if (val >= 100) return 0;
		else if (val>=10) return 1;
		else if (val >= 1) return 2;
		else if (val < 0.001 ) return 4;
		return 3;
	}
	
	/**
	 * Prevent NumberFormat from using scientific notation, but restrict decimal digits to 0 to 4 digits depending on values (wide ranging, inaccurate but efficient).
	 */
	public static synchronized String formatNumber(double d) {
	    return formatNumber(d, true);
	}
    public static synchronized String formatNumber(double d, boolean groupingUsed) {
        int curDigits = getSignificantFractionalDigits(d);
        DECIMAL_FORMAT.setMaximumFractionDigits(curDigits);
        DECIMAL_FORMAT.setGroupingUsed(groupingUsed);
        return DECIMAL_FORMAT.format(d);
    }
	
	
	/**
	 * A null argument yields the other one; when both are null the result is null.
	 */
	public static <T extends Comparable> T max(T nbr1, T nbr2) {
		if (nbr1 == null) return nbr2;
		if (nbr2 == null) return nbr1;
		return (nbr1.compareTo(nbr2) > 0) ? nbr1 : nbr2;
	}
	
	public static Integer tryParseInt(String value) {
	    try {
	        // Null, blank or non-numeric input gives null instead of an exception.
	        return Integer.valueOf(value.trim());
	    } catch (Exception ex) {
	        return null;
	    }
	}
	
	public static Long tryParseLong(String value) {
	    try {
	        return Long.valueOf(value.trim());
	    } catch (Exception ex) {
	        return null;
	    }
	}
    
}
