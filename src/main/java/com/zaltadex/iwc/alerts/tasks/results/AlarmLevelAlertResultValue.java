package com.zaltadex.iwc.alerts.tasks.results;

import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.exceptions.InvalidAlertResultValueException;

/**
 * Implementation of an AlertResultValue that holds an AlarmLevel object.  This is used for Alert results that
 * are of the AlarmLevel AlertResultType.
 *
 */
public class AlarmLevelAlertResultValue extends AlertResultValue {
    private AlarmLevel alarmLevel;

    /**
     * Constructor.
     *
     * @param alarmLevel The AlarmLevel object.
     */
    public AlarmLevelAlertResultValue(AlarmLevel alarmLevel) {
        this(alarmLevel, null);
    }

    /**
     * Constructor.
     *
     * @param alarmLevel The AlarmLevel object.
     * @param description The description of the value.
     */
    public AlarmLevelAlertResultValue(AlarmLevel alarmLevel, String description) {
        // Only these four levels are accepted; any other level, including null, throws.
        if ((alarmLevel == AlarmLevel.CRITICAL) || (alarmLevel == AlarmLevel.WARNING) ||
                (alarmLevel == AlarmLevel.NORMAL) || (alarmLevel == AlarmLevel.UNKNOWN)) {
            this.alarmLevel = alarmLevel;
        } else {
            throw new InvalidAlertResultValueException(AlertResultType.ALARMLEVEL, alarmLevel);
        }

        setDescription(description);
    }

    @Override
    public AlertResultType getResultType() {
        return AlertResultType.ALARMLEVEL;
    }

    /**
     * Retrieve the result of the AlarmLevel alert result as an Object.
     *
     * @return The Object retrieved from the database.  This will be returned as a AlarmLevel object.
     */
    @Override
    public Object getValueAsObject() {
        return alarmLevel;
    }

    /**
     * Retrieve the value as a String.
     *
     * @return The AlarmLevel's String representation.
     */
    @Override
    public String getValueAsString() {
        // Cannot fail on null, since the constructor rejects a null level.
        return alarmLevel.toString();
    }

    /**
     * Retrieve the value as a AlarmLevel object.
     *
     * @return The AlarmLevel object.
     */
    public AlarmLevel getValue() {
        return this.alarmLevel;
    }
}
