package com.zaltadex.iwc.alerts.tasks.results;

import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.exceptions.InvalidAlertResultValueException;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Implementation of an AlertResultValue that holds a double.  This is used for Alert results that
 * are of the numeric AlertResultType.
 *
 */
public class NumericAlertResultValue extends AlertResultValue {
    /**
     * Fixed to the US locale so the output keeps the same decimal and grouping separators on any
     * server; the instance is per value, so the digit setting below affects only this value.
     */
    private NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
    public double result;

    /**
     * Take the Object returned from an AlertTask result and create a NumericAlertResultValue object from it.
     *
     * @param result The Object returned from the database.  The Object's actual type must be a Number.
     * @param description The optional Description of the alert result.
     * @param decimalPlaces The number of fraction decimal places.
     * @return The NumericAlertResultValue object created from the Object.
     * @throws InvalidAlertResultValueException Thrown if the Object passed in is not a Number type.
     */
    public static NumericAlertResultValue getResultValueFromObject(Object result, String description, int decimalPlaces) {
        NumericAlertResultValue alertResultValue = null;

        // The converted value is cast to Double, so the NUMBER type must hand back a Double and
        // not some other Number.
        Object resultValue = AlertResultType.NUMBER.getResultValueObject(result);
        if (resultValue != null) {
            Double value = (Double)resultValue;
            alertResultValue = new NumericAlertResultValue(value, description, decimalPlaces);
        } else {
            throw new InvalidAlertResultValueException(AlertResultType.NUMBER, result);
        }

        return alertResultValue;
    }

    /**
     * Constructor.
     *
     * @param result The double result value.
     * @param decimalPlaces The number of fraction decimal places.
     */
    public NumericAlertResultValue(double result, int decimalPlaces) {
        this(result, null, decimalPlaces);
    }

    /**
     * Constructor.
     *
     * @param result The double result value.
     * @param description The description of the value.
     * @param decimalPlaces The number of fraction decimal places.
     */
    public NumericAlertResultValue(double result, String description, int decimalPlaces) {
        this.result = result;
        setDescription(description);

        // Digits are clamped to the range 0 to 5; for example 7 becomes 5 and -2 becomes 0.
        if (decimalPlaces < 0) {
            nf.setMaximumFractionDigits(0);
        } else if (decimalPlaces > 5) {
            nf.setMaximumFractionDigits(5);
        } else {
            nf.setMaximumFractionDigits(decimalPlaces);
        }
    }
    
    @Override
    public AlertResultType getResultType() {
        return AlertResultType.NUMBER;
    }
    
    /**
     * Retrieve the value as a double.
     * 
     * @return The double value.
     */
    public double getValue() {
        return this.result;
    }

    /**
     * Retrieve the result of the numeric alert result as an Object.
     *
     * @return The Object retrieved from the database.  This will be returned as a Double object.
     */
    @Override
    public Object getValueAsObject() {
        return result;
    }
    
    /**
     * Retrieve the value as a String.
     * 
     * @return The double value's String representation.  If the value is 0, it is reported to be "0" and not
     * the typical "0.0".
     */
    @Override
    public String getValueAsString() {
        String valueString;

        // Zero is special-cased; -0.0 also equals 0.0 and so prints "0". Other values use the US
        // formatter, so 1234.56789 with 2 digits gives "1,234.57".
        if (result == 0.0) {
            valueString = "0";
        } else {
            valueString = nf.format(result);
        }

        return valueString;
    }
}
