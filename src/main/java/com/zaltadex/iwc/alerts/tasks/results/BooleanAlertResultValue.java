package com.zaltadex.iwc.alerts.tasks.results;

import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.exceptions.InvalidAlertResultValueException;

/**
 * Implementation of an AlertResultValue that holds a boolean.  This is used for Alert results that
 * are of the Boolean AlertResultType.
 *
 */
public class BooleanAlertResultValue extends AlertResultValue {
    private boolean result;

    /**
     * Take the Object returned from an AlertTask result and create a BooleanAlertResultValue object from it.
     *
     * @param result The Object returned from the database.  The Object's actual type must be a Boolean.
     * @param description The optional Description of the alert result.
     * @return The BooleanAlertResultValue object created from the Object.
     * @throws InvalidAlertResultValueException Thrown if the Object passed in is not a Boolean type.
     */
    public static BooleanAlertResultValue getResultValueFromObject(Object result, String description) {
        BooleanAlertResultValue alertResultValue;

        // The type converts the raw object; a null return means it could not be read as a boolean
        // and leads to the exception.
        Object resultValue = AlertResultType.BOOLEAN.getResultValueObject(result);
        if (resultValue != null) {
            // Unboxing is safe here because the null case is handled in the other branch.
            boolean value = (boolean) resultValue;
            alertResultValue = new BooleanAlertResultValue(value, description);
        } else {
            throw new InvalidAlertResultValueException(AlertResultType.BOOLEAN, result);
        }

        return alertResultValue;
    }

    /**
     * Constructor.
     * 
     * @param result The boolean result value.
     */
    public BooleanAlertResultValue(boolean result) {
        this(result, null);
    }

    /**
     * Constructor.
     * 
     * @param result The boolean result value.
     * @param description The description of the value.
     */
    public BooleanAlertResultValue(boolean result, String description) {
        this.result = result;
        setDescription(description);
    }

    @Override
    public AlertResultType getResultType() {
        return AlertResultType.BOOLEAN;
    }

    /**
     * Retrieve the value as a boolean.
     * 
     * @return The boolean value.
     */
    public boolean getValue() {
        return this.result;
    }

    /**
     * Retrieve the result of the boolean alert result as an Object.
     * 
     * @return The Object retrieved from the database.  This will be returned as a Boolean object.
     */
    @Override
    public Object getValueAsObject() {
        return result;
    }
    
    /**
     * Retrieve the value as a String.
     * 
     * @return The boolean's String representation.
     */
    @Override
    public String getValueAsString() {
        // Uppercase text is used instead of Boolean.toString, which gives lowercase.
        return (result ? "TRUE" : "FALSE");
    }
}
