package com.telletix.dpa.swis.dataprovider.trenddatadimension;

import com.zaltadex.iwc.data.NormalizedDataDimension;
import com.telletix.dpa.swis.dataprovider.BaseQueryParamsWithDatabaseIds;
import com.telletix.dpa.swis.dataprovider.utils.TimeUnit;

import java.time.ZonedDateTime;

/**
 * Representative object of the request parameters when making query requests to the TrendDataDimensionDataProvider.
 */
public class TrendDataDimensionQueryParams extends BaseQueryParamsWithDatabaseIds
{
    private NormalizedDataDimension dataDimension;
    private ZonedDateTime startTime;
    private ZonedDateTime endTime;
    private TimeUnit timeUnit;
    private Integer maxInstances;

    /**
     * Getter
     *
     * @return the NormalizedDataDimension from the request.
     */
    public NormalizedDataDimension getDataDimension()
    {
        return dataDimension;
    }

    /**
     * Setter - must not already have been set.
     *
     * @param dataDimension The received request field NormalizedDataDimension object.
     * @return true if this field can be set and it has been set, false otherwise.
     */
    public boolean setDataDimension(NormalizedDataDimension dataDimension)
    {
        // This is first-write-wins: a later comparison on the same field is rejected and stays in
        // the filter. Setting null leaves the field unset.
        if (!hasDataDimension())
        {
            this.dataDimension = dataDimension;
            return true;
        }
        return false;
    }

    /**
     * Check to see if the received request object field NormalizedDataDimension was set from the request.
     * @return True if the NormalizedDataDimension was set from the request object.
     */
    public boolean hasDataDimension()
    {
        return dataDimension != null;
    }

    /**
     * Getter
     *
     * @return the start time of the received request.
     */
    public ZonedDateTime getStartTime()
    {
        return startTime;
    }

    /**
     * Setter - must not already have been set.
     *
     * @param startTime The start time field value to be used to set the member field startTime.
     * @return true if the start time hasn't previously been set to the request object and otherwise successfully set.
     */
    public boolean setStartTime(ZonedDateTime startTime)
    {
        // Because setting is only allowed while unset, defaults applied after parsing can never
        // override a request value.
        if (!hasStartTime())
        {
            this.startTime = startTime;
            return true;
        }
        return false;
    }

    /**
     * Whether or not the start time field of the request has been set.
     *
     * @return True if the startTime of the request object has been set from the request.
     */
    public boolean hasStartTime()
    {
        return startTime != null;
    }

    /**
     * Getter
     *
     * @return the received request's end time.
     */
    public ZonedDateTime getEndTime()
    {
        return endTime;
    }

    /**
     * Setter - must not already have been set.
     *
     * @param endTime The received request's end time
     * @return True if the request object has been successfully set from the received request.
     */
    public boolean setEndTime(ZonedDateTime endTime)
    {
        if (!hasEndTime())
        {
            this.endTime = endTime;
            return true;
        }
        return false;
    }

    /**
     * True if the request object endTime field is set the from the received request.
     *
     * @return True if the request object was set from the from the received request.
     */
    public boolean hasEndTime()
    {
        return endTime != null;
    }

    /**
     * Getter
     *
     * @return The received request's maxInstances parameter value.
     */
    public Integer getMaxInstances()
    {
        return maxInstances;
    }

    /**
     * Setter - must not already have been set.
     *
     * @param maxInstances the received request's maxInstances parameter value.
     * @return True if set successfully false otherwise.
     */
    public boolean setMaxInstances(Integer maxInstances)
    {
        if (!hasMaxInstances())
        {
            this.maxInstances = maxInstances;
            return true;
        }
        return false;
    }

    /**
     * True if the maxInstances request parameter has been set to the request object from the received request.
     *
     * @return True if the request object has been set with the maxInstances parameter.
     */
    public boolean hasMaxInstances()
    {
        return maxInstances != null;
    }

    /**
     * The time unit type as given from the received request.
     *
     * @return The time unit.
     */
    public TimeUnit getTimeUnit()
    {
        return timeUnit;
    }

    /**
     * Setter - must not already have been set.
     *
     * @param timeUnit The received time unit parameter from the request.
     * @return True if the time unit parameter has been successfully set, false otherwise.
     */
    public boolean setTimeUnit(TimeUnit timeUnit)
    {
        if (!hasTimeUnit())
        {
            this.timeUnit = timeUnit;
            return true;
        }
        return false;
    }

    /**
     * Whether or not the received request's timeUnit parameter value was set from the request.
     *
     * @return True if the request was set with the parameter.
     */
    public boolean hasTimeUnit()
    {
        return timeUnit != null;
    }

}
