package com.zaltadex.iwc.alerts.tasks.results;

import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.AlertStatus;
import com.zaltadex.iwc.alerts.exceptions.InvalidAlertResultValueException;

/**
 * Implementation of an AlertResultValue that holds an AlertStatus object.  This is used for Alert results that
 * are of the Status AlertResultType.
 *
 */
public class StatusAlertResultValue extends AlertResultValue {
    private AlertStatus alertStatus;

    /**
     * Take the Object returned from an AlertTask result and create a StatusAlertResultValue object from it.
     *
     * @param result The Object returned from the database.  The Object's actual type must be a AlertStatus.
     * @param description The optional Description of the alert result.
     * @return The StatusAlertResultValue object created from the Object.
     * @throws InvalidAlertResultValueException Thrown if the Object passed in is not a AlertStatus type.
     */
    public static StatusAlertResultValue getResultValueFromObject(Object result, String description) {
        StatusAlertResultValue alertValue;

        // A null return means the object could not be read as an AlertStatus and leads to the
        // exception.
        Object resultValue = AlertResultType.STATUS.getResultValueObject(result);
        if (resultValue != null) {
            alertValue = new StatusAlertResultValue((AlertStatus)resultValue, description);
        } else {
            throw new InvalidAlertResultValueException(AlertResultType.STATUS, result);
        }

        return alertValue;
    }

    /**
     * Constructor.
     *
     * @param alertStatus The AlertStatus for this AlertResultValue.
     */
    public StatusAlertResultValue(AlertStatus alertStatus) {
        this(alertStatus, null);
    }

    /**
     * Constructor.
     *
     * @param alertStatus The AlertStatus for this AlertResultValue.
     * @param description The description of the status value.
     */
    public StatusAlertResultValue(AlertStatus alertStatus, String description) {
        // Unlike the factory, the constructors take a null status without checking it.
        this.alertStatus = alertStatus;
        setDescription(description);
    }
    
    @Override
    public AlertResultType getResultType() {
        return AlertResultType.STATUS;
    }

    /**
     * Retrieve the result of the Status alert result as an Object.
     *
     * @return The Object retrieved from the database.  This will be returned as a AlertStatus object.
     */
    @Override
    public Object getValueAsObject() {
        return alertStatus;
    }

    /**
     * Retrieve the value as a AlertStatus object.
     *
     * @return The Status object.
     */
    public AlertStatus getValue() {
        return this.alertStatus;
    }
    
    /**
     * Retrieve the value as a String.
     * 
     * @return The Status's String representation.
     */
    @Override
    public String getValueAsString() {
        // Throws NullPointerException if this was built with a null status.
        return alertStatus.toString();
    }
}
